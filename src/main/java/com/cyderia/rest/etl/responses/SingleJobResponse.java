/*
 * Response wrapper holding a status string, passed to BasicResponse, and one job for
 * serialization.
 */
package com.cyderia.rest.etl.responses;

import com.cyderia.etl.model.Job;

public class SingleJobResponse extends BasicResponse {

	private Job job;
	
	public SingleJobResponse(String status, Job job) {
		super(status);
		this.job = job;
	}
	
	/**
	 * Leaves the job null until a setter fills it.
	 */
	public SingleJobResponse() {
		
	}

	public Job getJobs() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}
	
	
}
