package com.cyderia.etl.model;

/**
 * A transformation of a field: every match of the regular expression key is replaced by value.
 */
public class Pair {

	private String key;

	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
