package com.cyderia.etl.model;

import java.util.List;
import org.springframework.data.annotation.Id;

/**
 * The rejected rows of one import job.
 */
public class ValidationError {

	@Id
	private String uuid;

	private String jobId;

	private List<RejectedRecord> records;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public List<RejectedRecord> getRecords() {
		return records;
	}

	public void setRecords(List<RejectedRecord> records) {
		this.records = records;
	}
}
