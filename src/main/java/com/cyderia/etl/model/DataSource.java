package com.cyderia.etl.model;

/**
 * Describes where an attribute's values come from. getField takes the first filter value of this
 * query as the picklist name.
 */
public class DataSource {

	private String model;
	
	private Query query;

	
	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the query
	 */
	public Query getQuery() {
		return query;
	}

	/**
	 * @param query the query to set
	 */
	public void setQuery(Query query) {
		this.query = query;
	}
	
	
	
	
}
