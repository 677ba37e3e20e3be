/*
 * Contract for turning one incoming audit record into finished records.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.RecordLog;

import java.util.List;

public interface RecordLogProcessor {
  List<RecordLog> processRecordLog(RecordLog recordLog);
}
