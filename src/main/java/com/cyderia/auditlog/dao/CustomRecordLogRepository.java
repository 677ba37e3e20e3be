package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.RecordLog;

import java.util.List;
import java.util.Map;

public interface CustomRecordLogRepository {
    public void filteredDelete(Map<String, Object> filters);
    public void bulkSave(List<RecordLog> logs);
}
