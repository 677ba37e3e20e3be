package com.cyderia.rest.etl.responses;

import com.cyderia.etl.model.Job;
import java.util.List;

public class MultipleJobResponse extends BasicResponse {

	private List<Job> jobs;

	public MultipleJobResponse(String status, List<Job> jobs) {
		super(status);
		this.jobs = jobs;
	}

	public List<Job> getJobs() {
		return jobs;
	}

	public void setJobs(List<Job> jobs) {
		this.jobs = jobs;
	}
}
