package com.cyderia.auditlog.model;

import java.util.List;

/**
 * Audit filter: either an "and"/"or" operator over nested filters, or a
 * condition (key, operator, value) on a field of RecordLog.
 */
public class Filter {

	private String key;

	private String operator;

	private Object value;

	private List<Filter> filters;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
}
