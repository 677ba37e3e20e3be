package com.cyderia.etl.model;

/**
 * A condition of a crudhub query, such as the picklist name of a picklist attribute's data source.
 */
public class Filter {

	private String field;

	private String operator;

	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
