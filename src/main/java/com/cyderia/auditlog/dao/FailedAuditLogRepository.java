package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.FailedRecordLog;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface FailedAuditLogRepository extends JpaRepository<FailedRecordLog, Long> {

    Page<FailedRecordLog> findByFailDateLessThan(Date failDate, Pageable pageable);
}
