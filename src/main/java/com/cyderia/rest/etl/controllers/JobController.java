/*
 * Exposes REST endpoints under /etl/job for listing and fetching jobs and for accepting a
 * multipart CSV upload. CSVService processes each upload against a template, optionally as a
 * preview. The controller also serves generated files by plain name and pages or exports a job's
 * validation errors. Handlers delegate to repositories and CSVService. Thrown exceptions are
 * turned into HTTP errors by GlobalExceptionController.
 */
package com.cyderia.rest.etl.controllers;

import com.cyderia.etl.dao.JobRepository;
import com.cyderia.etl.dao.TemplateRepository;
import com.cyderia.etl.dao.ValidationErrorRepository;
import com.cyderia.etl.model.Job;
import com.cyderia.etl.service.CSVService;
import com.cyderia.rest.etl.responses.BasicResponse;
import com.cyderia.rest.etl.responses.MultipleJobResponse;
import com.cyderia.rest.etl.responses.PaginationResponse;
import com.cyderia.rest.etl.responses.SingleJobResponse;

import java.io.File;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/etl/job")
public class JobController {

  private static final Logger logger = LoggerFactory.getLogger(JobController.class);

  @Autowired
  public JobRepository jobRepository;

  @Autowired
  public TemplateRepository templateRepository;
  
  @Autowired
  public ValidationErrorRepository errorRepository;

  @Autowired
  private CSVService csvService;

  /**
   * Spring injects a proxy that resolves to the current request, so saveJob reads the header of
   * the request being handled.
   */
  @Autowired
  private HttpServletRequest request;

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public MultipleJobResponse getAllJobs() {
    logger.info("getAllJobs()...");
    List<Job> jobs = jobRepository.getAllJobs();
    MultipleJobResponse resp = new MultipleJobResponse("Success", jobs);
    logger.info("...getAllJobs()");
    return resp;
  }
  
  @RequestMapping(value="/{id}", method = RequestMethod.GET)
  @ResponseBody
  public SingleJobResponse getJobById(@PathVariable(value = "id") String _id) {
    logger.info("getJobById()...");
    Job myJob = jobRepository.getJobById(_id);
    if (myJob != null) {
      logger.info("returned: "+myJob.toString());
    }
    else {
      logger.info((ESAPI.encoder().encodeForHTML(("id: "+_id+", NOT FOUND!"))));
    }
    
    SingleJobResponse resp = new SingleJobResponse("Success", myJob);
    logger.info("...getJobById()");
    return resp;      
  }

  @RequestMapping(method = {
      RequestMethod.POST, RequestMethod.PUT
  })
  @ResponseBody
  public BasicResponse saveJob(@RequestPart("uuid") String templateId,
      @RequestPart("preview") String preview, @RequestPart("createdBy") String createdBy,
      @RequestPart("userId") String userId, @RequestPart("file") MultipartFile file) {
    logger.info("saveJob()...");
    boolean isPreview = Boolean.parseBoolean(preview);
    SingleJobResponse resp = csvService.process(request.getHeader("authorization"),
        templateRepository.getTemplateById(templateId), file, isPreview, createdBy,userId);
    logger.info("...saveJob()");
    return resp;

  }

  @RequestMapping(value = "/files/{file_name}", method = RequestMethod.GET, produces = "application/octet-stream")
  @ResponseBody
  public FileSystemResource getFile(@PathVariable("file_name") String fileName) {
    logger.info("getFile()...");
    if (!isPlainFileName(fileName)) {
      throw new IllegalArgumentException("Invalid file name");
    }
    return new FileSystemResource(csvService.getFile(fileName));
  }

  /**
   * Accepts only a single path segment. It rejects null, empty, "." and "..", any forward or
   * backward slash, and any name that File.getName would alter. For example, "errors.csv" passes,
   * while "../errors.csv" and "a/errors.csv" fail.
   */
  private static boolean isPlainFileName(String fileName) {
    return fileName != null && !fileName.isEmpty()
        && !".".equals(fileName) && !"..".equals(fileName)
        && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
        && new File(fileName).getName().equals(fileName);
  }
  
  @RequestMapping(value="/{id}/errors", method = RequestMethod.GET)
  @ResponseBody
  public PaginationResponse getJobErrors(
      @PathVariable(value = "id") String _id,
      @RequestParam(required = false, defaultValue = "0") int $pageno,
      @RequestParam(required = false, defaultValue = "") String $search,
      @RequestParam(required = false, defaultValue = "") String $orderby,
      @RequestParam(required = false, defaultValue = "30") int $limit
      
      ) {
    logger.info("getJobErrors()...");
    return errorRepository.getValidationErrorByJobId(_id,$pageno, $limit, $orderby, $search);
    
  }
  
  
  @RequestMapping(method = RequestMethod.GET, value = ("/{id}/errors/export"))
  @ResponseBody
  public PaginationResponse exportJobErrors(
      @PathVariable(value = "id") String _id, HttpServletRequest request, HttpServletResponse response) {
    logger.info("getReportExport()...");
    try {
      
       errorRepository.exportJobErrors(_id, response,request);
    } catch (Exception e) {
      logger.error("error in getReportExport", e);
      PaginationResponse resp = new PaginationResponse("Failed",  e.getStackTrace().toString());
      return resp;
    }
    return null;
  }

}
