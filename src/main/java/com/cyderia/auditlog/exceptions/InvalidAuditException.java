/*
 * Unchecked exception carrying a Consts.FailureCode and optional details. Its message is rebuilt
 * from these fields in getMessage, so the text passed to super is not what callers see.
 */
package com.cyderia.auditlog.exceptions;

import com.cyderia.auditlog.util.Consts;

public class InvalidAuditException extends RuntimeException {

    private static final long serialVersionUID = 2570830560221701011L;
	private Consts.FailureCode failureCode;
	private String details;
	
	public InvalidAuditException(Consts.FailureCode failure) {
		super(failure.name());
		this.failureCode = failure;
	}
	
	public InvalidAuditException(Consts.FailureCode failure, String details) {
		super(failure.name());
		this.failureCode = failure;
		this.details = details;
	}

	public Consts.FailureCode getFailureCode() {
		return failureCode;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	@Override
	public String getMessage() {
		String message = failureCode.name() +  " : " + failureCode;
		if (details != null) {
			message = message +  " Details: " + details;
		}
		return message;
	}
}
