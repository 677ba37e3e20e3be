/*
 * Runs two cron-driven jobs whose expressions come from the report.schedule.cron and
 * report.run.cron properties. runScheduledReports passes the repository two flags: whether today
 * is the first day of the week and whether it is the first day of the month. runReports loads
 * every schedule whose status is INCOMPLETE and builds a createDate date-range filter for its
 * Daily, Weekly or Monthly frequency. It exports the template through ExportService, then saves
 * the schedule as COMPLETE with the file name, or as ERROR with the exception message. Date ranges
 * are computed from the JVM default calendar and locale at the moment each run starts.
 */
package com.cyderia.etl.service;

import com.cyderia.etl.dao.ReportTemplateRepository;
import com.cyderia.etl.model.ReportTemplate;
import com.cyderia.etl.model.ScheduleReport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("reportSchedulerService")
public class ReportSchedulerService  {
  
  Logger logger = LoggerFactory.getLogger(getClass());
  @Autowired
  public ReportTemplateRepository templateRepository;
  
  @Autowired
  private ExportService exportService;
  
  /**
   * Returns the pair [now minus one day, now], and both values keep the current time of day.
   * runReports formats them as MM/dd/yyyy, so a run at 02:00 on the 15th yields the bounds gte the
   * 14th and lt the 15th.
   */
  private Date[] yesterday() {
    Date[] dates = new Date[2];
    Calendar aCalendar = Calendar.getInstance();
    dates[1] = aCalendar.getTime();
    // add -1 day to current date    
    aCalendar.add(Calendar.DATE, -1);
    dates[0] = aCalendar.getTime(); 
    return dates;
  }
  
  /**
   * Sets the day to the 1st and steps back one day to reach the last day of the previous month,
   * which is the end bound. It then sets the day to the 1st again to get the start bound. A run in
   * mid-March gives the last day of February and the first of February; the year is carried back
   * when run in January.
   */
  private Date[] lastMonth() {
    Date[] dates = new Date[2];
    Calendar aCalendar = Calendar.getInstance();
    aCalendar.set(Calendar.DATE, 1);
    aCalendar.add(Calendar.DATE, -1);
    dates[1] = aCalendar.getTime();
    aCalendar.set(Calendar.DATE, 1);
    dates[0] = aCalendar.getTime();
    
    return dates;
  }
  
  /**
   * Used by runScheduledReports as its month flag; it is true only when today's day of the month
   * is 1.
   */
  public boolean isFirstDayofMonth(){
     
    int date = Calendar.getInstance().get(Calendar.DATE);
    return date == 1 ? true:false;
  }
  
 
  /**
   * Returns [first day of the previous week, last day of the previous week], where the first day
   * of the week follows the default locale. Each helper clones its calendar, so separate instances
   * are used only for clarity.
   */
  public Date[] lastweek() { 
    Date[] dates = new Date[2];
    Calendar firstDayCalendar = Calendar.getInstance();
    
    Calendar lastDayCalendar = Calendar.getInstance();
    
    dates[0] = firstDayOfLastWeek(firstDayCalendar);
    dates[1] = lastDayOfLastWeek(lastDayCalendar);
    return dates;
 }
 
  /**
   * Works on a clone so the caller's calendar is unchanged. With Sunday as the first day, a
   * Wednesday run goes back to the previous Wednesday and then to the Sunday of that week.
   */
  public Date firstDayOfLastWeek(Calendar c) {
 
      c = (Calendar) c.clone();
 
      /* Setting WeekOfYear back by one week */
      c.add(Calendar.WEEK_OF_YEAR, -1);
       
      /* Setting 'DayOfWeek' to be 'the first day of the week' */
      c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
 
      return c.getTime();
  }
 
  /**
   * Moves to the first day of the current week and then subtracts one day. With Sunday as the
   * first day, a Wednesday run yields the Saturday just past, which is the inclusive end of the
   * previous week.
   */
  public Date lastDayOfLastWeek(Calendar c) {
 
      c = (Calendar) c.clone();
 
      c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
      c.add(Calendar.DAY_OF_MONTH, -1);
 
      return c.getTime();
  }

  /**
   * Each schedule is handled independently and saved at the end of its iteration. A frequency
   * other than the three matched values builds no filter and leaves success true, so the schedule
   * is saved as COMPLETE without a file name being set.
   */
  @Scheduled(cron = "${report.run.cron}")
  protected void runReports()  {
    // The first argument is the field to match, so this fetches only schedules whose status is
    // INCOMPLETE.
    List<ScheduleReport> scheduleReports = templateRepository.getScheduledReportsById("status", "INCOMPLETE");
    
    // The filters carry only day-precision strings in this pattern, so the time of day on the
    // computed dates is dropped.
    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DateFormat dateFormat_sec = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    String message = "";
    boolean success = true;
    
    Calendar cal = Calendar.getInstance();
    String createDate = dateFormat_sec.format(cal.getTime());
    
    for (ScheduleReport schedule : scheduleReports) {
      // Reset for each schedule so that one failed export does not mark later schedules as ERROR.
      success = true;
      Document doc = new Document();
      List<ReportTemplate> template = templateRepository.getTemplateById(schedule.getTemplateid());
      if(schedule.getFrequency().equalsIgnoreCase("Daily")){
        Date[] dates = yesterday();
        // Filters are maps with field, operator and value keys, placed under the "filters" key of
        // the Document given to generateReport. Daily uses an exclusive lt bound on today's date.
        List<Map> filters = new ArrayList<>();
        Map map_from = new HashMap<>();
        map_from.put("field", "createDate");
        map_from.put("operator", "gte");
        map_from.put("value", dateFormat.format(dates[0]));
        filters.add(map_from);
        Map map_to = new HashMap<>();
        map_to.put("field", "createDate");
        map_to.put("operator", "lt");
        map_to.put("value", dateFormat.format(dates[1]));
        filters.add(map_to);
        doc.put("filters", filters);
        try{
         // Unlike the controller's download path, this call passes no response or request, passes
         // true and a filter document, and keeps the returned file name on the schedule.
         String filename =  exportService.generateReport(template,null,null,true,  doc);
         schedule.setFilename(filename);
        }
        catch(Exception e){
          success = false;
          message = e.getMessage();
        }
        
      }
      else if(schedule.getFrequency().equalsIgnoreCase("Monthly")){
        List<Map> filters = new ArrayList<>();
        Date[] dates = lastMonth();
        Map map_from = new HashMap<>();
        map_from.put("field", "createDate");
        map_from.put("operator", "gte");
        map_from.put("value", dateFormat.format(dates[0]));
        filters.add(map_from);
        Map map_to = new HashMap<>();
        map_to.put("field", "createDate");
        // lte makes the last day of the month inclusive, whereas the Daily branch uses lt.
        map_to.put("operator", "lte");
        map_to.put("value", dateFormat.format(dates[1]));
        filters.add(map_to);
        doc.put("filters", filters);
        try{
          String filename = exportService.generateReport(template,null,null,true,  doc);
          schedule.setFilename(filename);
        }
        catch(Exception e){
          success = false;
          message = e.getMessage();
        }
      }
      else if(schedule.getFrequency().equalsIgnoreCase("Weekly")){
        List<Map> filters = new ArrayList<>();
        Date[] dates = lastweek();
        Map map_from = new HashMap<>();
        map_from.put("field", "createDate");
        map_from.put("operator", "gte");
        map_from.put("value", dateFormat.format(dates[0]));
        filters.add(map_from);
        Map map_to = new HashMap<>();
        map_to.put("field", "createDate");
        map_to.put("operator", "lte");
        // lte makes the last day of the previous week inclusive.
        map_to.put("value", dateFormat.format(dates[1]));
        filters.add(map_to);
        doc.put("filters", filters);
        try{
          String filename = exportService.generateReport(template,null,null,true,  doc);
          schedule.setFilename(filename);
        }
        catch(Exception e){
          success = false;
          message = e.getMessage();
        }
      }
      // On success the message is set to empty, so text from an earlier failure does not remain on
      // the saved schedule.
      if(!success){
        schedule.setStatus("ERROR");
        schedule.setMessage(message);
      }
      else{
        schedule.setStatus("COMPLETE");
        schedule.setMessage("");
      }
      
      // The modify date is stamped and the schedule persisted on every iteration, whatever the
      // outcome.
      schedule.setModifyDate(new Date());
      templateRepository.saveReportSchedule(schedule);
    }
        
  }
  
  @Scheduled(cron = "${report.schedule.cron}")
  protected void runScheduledReports() {
    System.out.println("This is my runScheduledReports");
        
    
    Calendar today = Calendar.getInstance();
    // The first flag is true when today's day of the week equals the locale's first day of the
    // week; the second is true on the 1st of the month.
    templateRepository.generateScheduledReportsToProcessFromTemplates(today.get(Calendar.DAY_OF_WEEK) == today.getFirstDayOfWeek(), isFirstDayofMonth());
    
  }
  
  
}
