package com.cyderia.rest.etl.responses;

public class CSVParserResponse extends BasicResponse {

	private String[] headers;

	public CSVParserResponse(String status, String[] headers) {
		super(status);
		this.headers = headers;
	}

	public String[] getHeaders() {
		return headers;
	}

	public void setHeaders(String[] headers) {
		this.headers = headers;
	}
}
