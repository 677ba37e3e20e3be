package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.RecordLog;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface AuditLogRepository extends JpaRepository<RecordLog, Integer>, JpaSpecificationExecutor<RecordLog>, CustomRecordLogRepository {
    RecordLog findOneById(Integer id);

    @Query("SELECT rl from RecordLog rl where rl.entityUuid = ?1 and rl.component = 'crudhub' and rl.legacy is null order by rl.transactionDate desc")
    List<RecordLog> getLatestRecordLogByUuid(String uuid, Pageable pageable);

    public RecordLog findFirstByEntityUuidOrderByTransactionDateDesc(String entityUuid);

    public RecordLog findFirstByEntityUuidAndOperationAndTransactionDateGreaterThanOrderByTransactionDateDesc(String entityUuid, String operation, long transactionDate);
}
