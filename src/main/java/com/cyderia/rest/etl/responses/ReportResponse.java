package com.cyderia.rest.etl.responses;

/**
 * Report templates, schedules or settings, paged where a list is asked for.
 */
public class ReportResponse extends PaginationResponse {

	public ReportResponse(String status, Object data) {
		super(status, data);
	}
}
