package com.cyderia.etl.model;

import com.cyderia.auditlog.model.ModelMetadata.Descriptions;

import java.util.List;

/**
 * The model metadata of a crudhub module, as an import reads it: its table and attributes.
 */
public class ModelMetaData {

	private String uuid;

	private String type;

	private String tableName;

	private Descriptions descriptions;

	private List<Attribute> attributes;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Descriptions getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Descriptions descriptions) {
		this.descriptions = descriptions;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
}
