/*
 * Spring Data repository for RecordLog documents, adding one derived lookup by subComponent.
 */
package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.RecordLog;

public interface RecordLogRepository extends org.springframework.data.mongodb.repository.MongoRepository<RecordLog, String> {

    RecordLog findOneBySubComponent(String subComponent);
    
}
