package com.cyderia.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyderia.GatewayTestSupport;
import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.dao.ModelMetadataRepository;
import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.auditlog.service.ModelMetadataService;

class StartupTest extends GatewayTestSupport {

	@Autowired
	AuditLogRepository auditLogRepository;

	@Autowired
	ModelMetadataRepository modelMetadataRepository;

	@Autowired
	AuditLogService auditLogService;

	@Test
	void startupLoadsFixturesAndAuditsDefaultModelMetadataOnce() {
		assertTrue(ModelMetadataService.SYSTEM_FIXTURES.contains("people"));
		assertEquals(2, modelMetadataRepository.count());
		long schemaLogs = auditLogRepository.findAll().stream()
				.filter(log -> "Schema [Alert] created".equals(log.getTitle())).count();
		assertEquals(1, schemaLogs);

		// a second start finds the snapshot and audits nothing again
		assertTrue(auditLogService.defaultModelMetadataAudited());
	}
}
