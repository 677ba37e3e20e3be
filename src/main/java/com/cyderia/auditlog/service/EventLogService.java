/*
 * Registers an empty Spring service bean named eventLogService.
 */
package com.cyderia.auditlog.service;

import org.springframework.stereotype.Service;

@Service("eventLogService")
public class EventLogService {
}
