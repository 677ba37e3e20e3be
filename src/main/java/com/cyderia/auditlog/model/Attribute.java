package com.cyderia.auditlog.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An attribute of a module's model metadata, in the JSON shape crudhub sends.
 */
public class Attribute {

	private String uuid;

	private String name;

	private String formType;

	private Boolean encrypted;

	private Boolean orphanRemoval;

	private ModelMetadata.Descriptions descriptions;

	// The other fields crudhub sends, kept as they are
	private Map<String, Object> properties = new LinkedHashMap<>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean getOrphanRemoval() {
		return orphanRemoval;
	}

	public void setOrphanRemoval(Boolean orphanRemoval) {
		this.orphanRemoval = orphanRemoval;
	}

	public ModelMetadata.Descriptions getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(ModelMetadata.Descriptions descriptions) {
		this.descriptions = descriptions;
	}

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Attribute a && Objects.equals(uuid, a.uuid) && Objects.equals(name, a.name)
				&& Objects.equals(formType, a.formType) && Objects.equals(encrypted, a.encrypted)
				&& Objects.equals(orphanRemoval, a.orphanRemoval) && Objects.equals(descriptions, a.descriptions)
				&& Objects.equals(properties, a.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, name);
	}
}
