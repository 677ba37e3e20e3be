package com.cyderia.etl.model;

/**
 * A CSV row that an import job could not store, with the reason.
 */
public class RejectedRecord {

	private int rowNumber;

	private String error;

	private String contents;

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}
}
