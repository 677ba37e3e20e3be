/*
 * Exposes HTTP endpoints under /etl/template to list, fetch, delete and save templates through the
 * injected repository, and to read header names from an uploaded CSV file with a template through
 * the CSV service. Each handler logs on entry and exit, delegates to one collaborator, and wraps
 * the result in a response object with a status string that Spring writes as the response body.
 * Handlers share only the logger and the two injected beans, so no call order is needed between
 * requests.
 */
package com.cyderia.rest.etl.controllers;

import com.cyderia.etl.dao.TemplateRepository;
import com.cyderia.etl.model.Template;
import com.cyderia.etl.service.CSVService;
import com.cyderia.rest.etl.responses.BasicResponse;
import com.cyderia.rest.etl.responses.CSVParserResponse;
import com.cyderia.rest.etl.responses.MultipleTemplateResponse;
import com.cyderia.rest.etl.responses.SingleTemplateResponse;

import java.util.List;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/etl/template")
public class TemplateController {
	
	private static final Logger logger = LoggerFactory.getLogger(TemplateController.class);
	
	/**
	 * Injected by Spring, so it is null if the class is built by hand outside the container.
	 */
	@Autowired
	public TemplateRepository templateRepository;
	@Autowired
    private CSVService csvService;
	
	/**
	 * GET on the base path; the repository's list goes back unchanged with status "Success".
	 */
	@RequestMapping(method = RequestMethod.GET)
    public @ResponseBody MultipleTemplateResponse getAllTemplates() {
		logger.info("getAllTemplates()...");
		List<Template> templates = templateRepository.getAllTemplates();
		MultipleTemplateResponse resp = new MultipleTemplateResponse("Success", templates);
		logger.info("...getAllTemplates()");
		return resp;
    }
    
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public @ResponseBody SingleTemplateResponse getTemplateById(@PathVariable("id") String _id) {
    	logger.info("getTemplateByName()...");
    	Template myTemplate = templateRepository.getTemplateById(_id);
    	
    	if(myTemplate!=null) {
    		logger.info("returned: "+myTemplate.toString());
    	}else {
    		// The id comes straight from the request path and is HTML-encoded before it reaches
    		// the log.
    		logger.info(ESAPI.encoder().encodeForHTML("id: "+_id+", NOT FOUND!"));
    	}
    	SingleTemplateResponse resp = new SingleTemplateResponse("Success", myTemplate);
    	
    	logger.info("...getTemplateByName()");
    	return resp;
    }
    
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public @ResponseBody SingleTemplateResponse deleteTemplateById(@PathVariable("id") String _id) {
    	logger.info("deleteTemplateById()...");
    	
    	// The repository returns the removed template, or null when the id matched nothing; null
    	// leads to a "Failed" response with a null template.
    	Template template = templateRepository.deleteTemplate(_id);
    	SingleTemplateResponse resp;
    	if(template!=null) {
    		logger.info("deleted: "+template.toString());
    		resp = new SingleTemplateResponse("Success", template);

    	}else {
    		logger.info(ESAPI.encoder().encodeForHTML("id: "+_id+", NOT FOUND!"));
    		resp = new SingleTemplateResponse("Failed", template);

    	}	
    	logger.info("...deleteTemplateById()");
    	return resp;
    }
    
 
    /**
     * PUT and POST run the same code, so both go through one save call.
     */
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST})
    public @ResponseBody SingleTemplateResponse saveTemplate(@RequestBody Template template) {
    	logger.info("saveOrUpdateTemplate()...");
    	SingleTemplateResponse resp;
    	// Only the name is checked: null or "" is rejected without saving, but " " passes because
    	// its length is 1.
    	if(template.getName()!=null && template.getName().length()>0) {
    		logger.info("adding: "+template.toString());
    		templateRepository.saveTemplate(template);
    		// The response echoes the request object as it stands after the save call.
    		resp = new SingleTemplateResponse("Success", template);

    	}else {
    		logger.info("Failed to insert...");
    		resp = new SingleTemplateResponse("Failed", template);
    	}
    	logger.info("..saveOrUpdateTemplate()");
        return resp;
    }
    
    @RequestMapping(value = "/parse", method = {RequestMethod.POST, RequestMethod.PUT})
    public @ResponseBody BasicResponse parseHeaderInfo(@RequestPart("file") MultipartFile file, @RequestPart("template") Template template) {
    	logger.info("parse()...");
        // Any exception thrown while parsing escapes this handler, so the "Success" status is only
        // reached when parsing returns.
        String[] headers = csvService.parse(template, file);
        CSVParserResponse resp = new CSVParserResponse("Success", headers);
        logger.info("...parse()");
        return resp;
    }
    
}
