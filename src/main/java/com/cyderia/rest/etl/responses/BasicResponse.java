package com.cyderia.rest.etl.responses;

public class BasicResponse {

	private String status;

	private String errorMessage;

	public BasicResponse() {
	}

	public BasicResponse(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
