/*
 * Runs a fixed sequence of startup tasks once the Spring Boot application is ready: loading system
 * type fixtures, auditing the default model metadata when that has not yet been done, loading the
 * syslog audit filter map, and reprocessing record logs that failed earlier.
 */
package com.cyderia.application;

import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.auditlog.service.ModelMetadataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements
		ApplicationListener<ApplicationReadyEvent> {

	@Autowired
	AuditLogService auditLogService;

	@Autowired
	ModelMetadataService modelMetadataService;
	
	static final Logger logger = LoggerFactory.getLogger(ApplicationStartup.class);

	@Override
	public void onApplicationEvent(final ApplicationReadyEvent event) {
		
		//Load the system type fixtures.
		try {
			modelMetadataService.loadSystemTypes();
		} catch(Exception e) {
			// The failure is swallowed and logged at debug level without the exception, so the
			// later steps still run.
			logger.debug("Attempt to load system fixtures on startup failed");
		}
		
		// Audit the default model metadata if it has not been audited yet.
		if(!auditLogService.defaultModelMetadataAudited()) {
			auditLogService.auditDefaultModelMetadata();
		}		
		// Unlike the fixture load above, this call and the next are not wrapped in a try, so their
		// exceptions leave the listener.
		auditLogService.updateSyslogAuditFiltersMap(null, null, "LoadMap");
		
		auditLogService.processFailedRecordLogs();		
	}

}
