/*
 * JPA entity recording a RecordLog that failed, with when it failed and a failure code kept as
 * plain text. The record itself is stored whole as JSON.
 */
package com.cyderia.auditlog.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class FailedRecordLog {
	
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

	Date failDate;
	/**
	 * Hibernate writes the RecordLog as JSON into a jsonb column, so its fields are not separate
	 * columns.
	 */
	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	RecordLog recordLog;
	String failureCode;
	
	/**
	 * No-argument constructor that JPA uses to create instances when loading rows.
	 */
	public FailedRecordLog() {
		
	}
	public FailedRecordLog(Date failDate, RecordLog recordLog, String failureCode) {
		this.failDate = failDate;
		this.recordLog = recordLog;
		this.failureCode = failureCode;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Date getFailDate() {
		return failDate;
	}
	public void setFailDate(Date failDate) {
		this.failDate = failDate;
	}
	public RecordLog getRecordLog() {
		return recordLog;
	}
	public void setRecordLog(RecordLog recordLog) {
		this.recordLog = recordLog;
	}
	public String getFailureCode() {
		return failureCode;
	}
	public void setFailureCode(String failureCode) {
		this.failureCode = failureCode;
	}
	
}
