package com.cyderia.etl.model;

import com.mongodb.BasicDBList;
import java.util.Date;
import org.springframework.data.annotation.Id;

/**
 * An import of a CSV file into a crudhub module, with its progress.
 */
public class Job {

	@Id
	private String uuid;

	private String fileName;

	private String templateName;

	private String createdBy;

	private String userId;

	private Date createdDate;

	private String destination;

	private String status;

	private long recordCount;

	private int recordErrorsCount;

	private int completedPercentage;

	private boolean exceptions;

	private String exceptionsFile;

	private BasicDBList previewResults;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(long recordCount) {
		this.recordCount = recordCount;
	}

	public int getRecordErrorsCount() {
		return recordErrorsCount;
	}

	public void setRecordErrorsCount(int recordErrorsCount) {
		this.recordErrorsCount = recordErrorsCount;
	}

	public int getCompletedPercentage() {
		return completedPercentage;
	}

	public void setCompletedPercentage(int completedPercentage) {
		this.completedPercentage = completedPercentage;
	}

	public boolean isExceptions() {
		return exceptions;
	}

	public void setExceptions(boolean exceptions) {
		this.exceptions = exceptions;
	}

	public String getExceptionsFile() {
		return exceptionsFile;
	}

	public void setExceptionsFile(String exceptionsFile) {
		this.exceptionsFile = exceptionsFile;
	}

	public BasicDBList getPreviewResults() {
		return previewResults;
	}

	public void setPreviewResults(BasicDBList previewResults) {
		this.previewResults = previewResults;
	}
}
