/*
 * Exposes REST endpoints under /report, backed by ReportTemplateRepository, for report templates,
 * their schedules and report settings. It offers paged template listing, lookup, save and delete;
 * schedule lookup by template, save and delete; settings save; and an export that streams a
 * template's report into the HTTP response through ExportService. Most handlers return normally
 * with a ReportResponse whose status is Success or Failed, so a Failed result still goes out with
 * HTTP 200.
 */
package com.cyderia.rest.etl.controllers;

import com.cyderia.etl.dao.ReportTemplateRepository;
import com.cyderia.etl.model.ReportTemplate;
import com.cyderia.etl.model.ScheduleReport;
import com.cyderia.etl.service.ExportService;
import com.cyderia.rest.etl.responses.ReportResponse;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/report")
public class ReportController {

  private static final Logger logger = LoggerFactory.getLogger(ReportController.class);

  @Autowired
  public ReportTemplateRepository templateRepository;

  @Autowired
  private ExportService exportService;

  
  @RequestMapping(method = RequestMethod.GET, value=("/template"))
  @ResponseBody
  public ReportResponse getAllReportTemplates(
      @RequestParam(required = false, defaultValue = "0") int $pageno,
      @RequestParam(required = false, defaultValue = "") String $search,
      @RequestParam(required = false, defaultValue = "") String $orderby,
      @RequestParam(required = false, defaultValue = "30") int $limit
      ) {
    logger.info("getAllTemplates()...");
    // The repository takes its arguments in the order pageno, limit, orderby, search, which
    // differs from the declaration order here.
    return templateRepository.getAllReportTemplates($pageno, $limit, $orderby,$search );
  }

  @RequestMapping(method = RequestMethod.GET, value = ("/export/template/{id}"))
  @ResponseBody
  public ReportResponse getReportExport(
      @PathVariable(value = "id") String _id, HttpServletRequest request, HttpServletResponse response) {
    logger.info("getReportExport()...");
    try {
      List<ReportTemplate> template = templateRepository.getTemplateById(_id);
     
      exportService.generateReport(template,response,request, false,null);
    } catch (Exception e) {
      logger.error("error in getReportExport", e);
      ReportResponse resp = new ReportResponse("Failed", e.getStackTrace().toString());
      return resp;
    }
    return null;
  }

  @RequestMapping(value = "/template/{id}", method = RequestMethod.GET)
  @ResponseBody
  public ReportResponse getTemplateById(@PathVariable(value = "id") String _id) {
    logger.info("getTemplateByName()...");
    List<ReportTemplate> template = templateRepository.getTemplateById(_id);
    if (template != null) {
      logger.info("returned: " + template.toString());
    } else {
      logger.info(ESAPI.encoder().encodeForHTML(("id: " + _id + ", NOT FOUND!")));
    }

    ReportResponse resp = new ReportResponse("Success", template);
    logger.info("...getTemplateByName()");
    return resp;
  }
  
  @RequestMapping(value = "/schedule/{id}", method = RequestMethod.GET)
  @ResponseBody
  public ReportResponse getScheduledReportsByTemplateId(@PathVariable(value = "id") String templateid) {
    logger.info("begin getScheduledReportsByTemplateId()...");
    List<ScheduleReport> scheduleReports = templateRepository.getScheduledReportsById("templateid", templateid);
    if (scheduleReports != null) {
      logger.info(ESAPI.encoder().encodeForHTML(("returned: " + scheduleReports.toString())));
    } else {
      logger.info("templateid: " + templateid + ", NOT FOUND!");
    }

    ReportResponse resp = new ReportResponse("Success", scheduleReports);
    logger.info("...end getScheduledReportsByTemplateId()");
    return resp;
  }
  
  @RequestMapping(value = "/template/{id}", method = RequestMethod.DELETE)
  @ResponseBody
  public ReportResponse deleteTemplateById(@PathVariable(value = "id") String _id) {
    logger.info("deleteTemplateById()...");
    // A null result from the repository is treated as not found and answered with "Failed", still
    // as HTTP 200.
    List<ReportTemplate> template = templateRepository.deleteTemplate(_id);
    ReportResponse resp;
    if (template != null) {
      logger.info("deleted: " + template.toString());
      resp = new ReportResponse("Success", template);
    } else {
      logger.info(ESAPI.encoder().encodeForHTML(("id: " + _id + ", NOT FOUND!")));
      resp = new ReportResponse("Failed", template);
    }
    logger.info("...deleteTemplateById()");
    return resp;
  }
  
  
  
  @RequestMapping(value = "/schedule/{id}", method = RequestMethod.DELETE)
  @ResponseBody
  public ReportResponse deleteScheduleReportById(@PathVariable(value = "id") String _id) {
    logger.info("begin deleteScheduleReportById()...");
    // The repository reports the outcome as a string, and null means nothing was deleted.
    String status = templateRepository.deleteScheduleReport(_id);
    ReportResponse resp;
    if (status != null) {
      logger.info("deleted: " + status.toString());
      resp = new ReportResponse("Success", status);
    } else {
      logger.info(ESAPI.encoder().encodeForHTML(("id: " + _id + ", NOT FOUND!")));
      resp = new ReportResponse("Failed", status);
    }
    logger.info("... end deleteScheduleReportById()");
    return resp;
  }

  @RequestMapping(method = {
      RequestMethod.PUT, RequestMethod.POST
  }, value = "/template")
  @ResponseBody
  public ReportResponse saveReportTemplate(@RequestBody ReportTemplate template) {
    logger.info("saveOrUpdateTemplate()...");
    ReportResponse resp;
    if (template.getName() != null && template.getName().length() > 0) {

      logger.info("adding: " + template.toString());
      templateRepository.saveTemplate(template);
      resp = new ReportResponse("Success", template);
    } else {
      logger.info("Failed to insert...");
      resp = new ReportResponse("Failed", template);
    }
    logger.info("..saveOrUpdateTemplate()");
    return resp;// HTTP 200
  }
  
  @RequestMapping(method = {
      RequestMethod.PUT, RequestMethod.POST
  }, value = "/schedule")
  @ResponseBody
  public ReportResponse saveReportSchedule(@RequestBody ScheduleReport scheduleReport) {
    logger.info("saveReportSchedule()...");
    ReportResponse resp;
    if (scheduleReport != null && scheduleReport.getTo() != null) {

      logger.info("adding: " + scheduleReport.toString());
      
      templateRepository.saveReportSchedule(scheduleReport);
      resp = new ReportResponse("Success", scheduleReport);
    } else {
      logger.info("Failed to insert...");
      resp = new ReportResponse("Failed", scheduleReport);
    }
    logger.info("..saveReportSchedule()");
    return resp;// HTTP 200
  }
  
  @RequestMapping(method = {
     RequestMethod.POST
  }, value = "/settings")
  @ResponseBody
  public ReportResponse saveReportSettings(@RequestBody Map settings) {
    logger.info("saveReportSettings()...");
    ReportResponse resp;
    if (settings != null) {

      // The untyped settings map is logged in HTML-encoded form and passed unchanged to the
      // repository.
      logger.info(ESAPI.encoder().encodeForHTML("adding: " + settings.toString()));
      
      templateRepository.saveReportSettings(settings);
      resp = new ReportResponse("Success", settings);
    } else {
      logger.info("Failed to insert...");
      resp = new ReportResponse("Failed", settings);
    }
    
    logger.info("..saveReportSettings()");
    return resp;// HTTP 200
  }

  
}
