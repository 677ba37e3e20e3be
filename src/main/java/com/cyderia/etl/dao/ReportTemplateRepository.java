/*
 * Persists report templates, report schedules and one report-settings document in three MongoDB
 * collections. Templates and schedules are saved with timestamps, listed, paged and removed.
 * generateScheduledReportsToProcessFromTemplates reads every template that has a schedule
 * frequency and writes one INCOMPLETE schedule entry for each template due that day. Settings are
 * replaced as a whole by dropping their collection before saving.
 */
package com.cyderia.etl.dao;

import com.cyderia.etl.model.DefaultSchedule;
import com.cyderia.etl.model.ReportTemplate;
import com.cyderia.etl.model.ScheduleReport;
import com.cyderia.rest.etl.responses.ReportResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service("reportTemplateRepository")
public class ReportTemplateRepository {
	public static final String REPORT_TEMPLATE_COLLECTION_NAME = "report_template";
	public static final String REPORT_SCHEDULE_COLLECTION_NAME = "report_schedule";
	public static final String REPORT_SETTINGS_COLLECTION_NAME = "report_settings";
	
	static final Logger logger = LoggerFactory.getLogger(ReportTemplateRepository.class);
	
	private @Autowired MongoTemplate mongo;

	/**
	 * createDate is set only when the template has no uuid yet, and modifyDate otherwise, so this
	 * relies on the uuid staying null until the first save.
	 */
	public ReportTemplate saveTemplate(ReportTemplate template){
		if(!collectionExists(REPORT_TEMPLATE_COLLECTION_NAME)) {
			mongo.createCollection(REPORT_TEMPLATE_COLLECTION_NAME);
		}
		if (template.getUuid() == null) {
			template.setCreateDate(new Date());
		} else {
			template.setModifyDate(new Date());
		}
		mongo.save(template, REPORT_TEMPLATE_COLLECTION_NAME);
		return template;
	}
	
	/**
	 * createDate is overwritten on every save, including resaves of an existing schedule.
	 */
	public ScheduleReport saveReportSchedule(ScheduleReport scheduleReport){
		if(!collectionExists(REPORT_SCHEDULE_COLLECTION_NAME)) {
			mongo.createCollection(REPORT_SCHEDULE_COLLECTION_NAME);
		}
		scheduleReport.setCreateDate(new Date());
		mongo.save(scheduleReport, REPORT_SCHEDULE_COLLECTION_NAME);
		return scheduleReport;
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map saveReportSettings(Map settings){
		mongo.dropCollection(REPORT_SETTINGS_COLLECTION_NAME);
		mongo.save(settings, REPORT_SETTINGS_COLLECTION_NAME);
		return settings;
	}
	public boolean collectionExists(String collectionName){
		Set<String> collectionNames = mongo.getCollectionNames();
		for(String name : collectionNames){
			if(name.equalsIgnoreCase(collectionName)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Wraps the single lookup in a list; when no template matches, the list holds one null element
	 * instead of being empty.
	 */
	public List<ReportTemplate> getTemplateById(String uuid){
		List<ReportTemplate> reportList = new ArrayList<ReportTemplate>();
		
		ReportTemplate report = getTemplateByUid(uuid);
		reportList.add(report);
		return reportList;
	}
	/**
	 * Matches schedules whose field called name equals value, where name is a field path supplied
	 * by the caller.
	 */
	public List<ScheduleReport> getScheduledReportsById(String name, String value){
		return getScheduleReportsById(name, value);
	}	
	@SuppressWarnings("rawtypes")
	public Map getReportSettings(){
		@SuppressWarnings("unchecked")
		Map template = mongo.findOne(new Query(), Map.class, REPORT_SETTINGS_COLLECTION_NAME);
		return template;
	}

	private ReportTemplate getTemplateByUid(String uuid){
		return mongo.findOne(Query.query(Criteria.where("_id").is(uuid)), ReportTemplate.class, REPORT_TEMPLATE_COLLECTION_NAME);
	}
	
	private List<ScheduleReport> getScheduleReportsById(String name, String value){
		return mongo.find(Query.query(Criteria.where(name).is(value)), ScheduleReport.class, REPORT_SCHEDULE_COLLECTION_NAME);
	}	
	private List<ScheduleReport> getScheduledTemplatesById(String name, String value){
		return mongo.find(Query.query(Criteria.where(name).is(value).andOperator(Criteria.where("type").is("template"))), ScheduleReport.class, REPORT_SCHEDULE_COLLECTION_NAME);
	}
	/**
	 * The two flags say whether today starts a week and a month: Weekly templates are skipped
	 * unless firstDayOfWeek is set and Monthly ones unless firstDayOfMonth is set, while any other
	 * frequency, such as Daily, gets an entry on every call. Returns all templates with a
	 * frequency, skipped ones included.
	 */
	public List<ReportTemplate> generateScheduledReportsToProcessFromTemplates(boolean firstDayOfWeek, boolean firstDayOfMonth) {
		Query query = new Query();
		Sort.Direction direction = Sort.Direction.ASC;
		query.with(Sort.by(direction, new String[] { "createDate" }));
		query.addCriteria(Criteria.where("schedule.frequency").exists(true));
		
		List<ReportTemplate> templates = mongo.find(query, ReportTemplate.class, REPORT_TEMPLATE_COLLECTION_NAME);
		for(ReportTemplate template:templates) {
			// Assumes getSchedule() is non-null for each matched template, since the query only
			// required schedule.frequency to exist.
			System.out.println(" templates_obj freequency :  " + template.getSchedule().getFrequency());
			DefaultSchedule ds = template.getSchedule();
			if (("Weekly".equalsIgnoreCase(ds.getFrequency()) && !firstDayOfWeek) || ("Monthly".equalsIgnoreCase(ds.getFrequency()) && !firstDayOfMonth))
				continue;
			// The new entry copies the schedule's date range and from/to values, is linked to the
			// template by templateid and starts as INCOMPLETE.
			ScheduleReport sr = new ScheduleReport();
			sr.setDateFrom(ds.getDateFrom());
			sr.setDateTo(ds.getDateTo());
			sr.setFrequency(ds.getFrequency());
			sr.setFrom(ds.getFrom());
			sr.setTo(ds.getTo());
			sr.setTemplateid(template.getUuid());
			sr.setType("schedule");
			sr.setStatus("INCOMPLETE");
			saveReportSchedule(sr);
		}		
		return templates;
	}		
	/**
	 * page is zero-based: page 2 with limit 10 skips 20. The count comes from a separate full find
	 * with the same filter, run before skip and limit are set, so totalItems covers all matches.
	 */
	public ReportResponse getAllReportTemplates(int page, int limit, String orderby,String search) {
		Query query = new Query();
		Sort.Direction direction = Sort.Direction.ASC;
		if((search != null) && (search.length() > 0))
			query.addCriteria(Criteria.where("name").regex(".*" + Pattern.quote(search) + ".*", "i"));
		int count = mongo.find(query, ReportTemplate.class, REPORT_TEMPLATE_COLLECTION_NAME).size();
		int skip = page*limit;
		logger.info( " skip  : " + skip);
		query.skip(skip);
		query.limit(limit);
		// A leading minus sorts descending, so "-name" sorts on name DESC; without orderby no sort
		// is applied.
		if((orderby != null) && (orderby.length() > 0)) {
			if(orderby.startsWith("-")) {
				orderby = orderby.substring(1,orderby.length());
				direction = Sort.Direction.DESC;
			}
			query.with(Sort.by(direction, new String[] { orderby }));
		}
		List<ReportTemplate> templates = mongo.find(query, ReportTemplate.class, REPORT_TEMPLATE_COLLECTION_NAME);
		logger.info( " templates size : " + templates.size());
		ReportResponse response = new ReportResponse("Success",templates);
		response.setTotalItems(count);
		response.setItemsPerPage(limit);
		// nextPage is always page+1, even past the last page; previousPage is set only from page 1
		// on.
		response.setNextPage(page+1);
		if(page > 0)
			response.setPreviousPage(page-1);
		return response;
	}	
	public List<ReportTemplate> getTemplates(){
		return mongo.findAll(ReportTemplate.class, REPORT_TEMPLATE_COLLECTION_NAME);
	}

	/**
	 * Like getTemplateById, returns a one-element list, holding null when nothing was found.
	 */
	public List<ReportTemplate> deleteTemplate(String uuid){
		ReportTemplate template = getTemplateByUid(uuid);
		if (template != null) {
			mongo.remove(template, REPORT_TEMPLATE_COLLECTION_NAME);
		}
		List<ReportTemplate> reportList = new ArrayList<ReportTemplate>();
		
		reportList.add(template);
		return reportList;
	}
	/**
	 * Removes every schedule entry whose templateid is uuid; the template itself stays, and the
	 * result is Success even when nothing matched.
	 */
	public String deleteScheduleReport(String uuid){
		getTemplateByUid(uuid);
		mongo.remove(Query.query(Criteria.where("templateid").is(uuid)),  REPORT_SCHEDULE_COLLECTION_NAME);
		return "Success";
	}
}
