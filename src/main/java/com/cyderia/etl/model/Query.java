package com.cyderia.etl.model;

import java.util.List;

/**
 * The crudhub query of an attribute's data source.
 */
public class Query {

	private String logic;

	private List<Filter> filters;

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
}
