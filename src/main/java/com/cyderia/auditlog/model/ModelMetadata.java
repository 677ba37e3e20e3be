package com.cyderia.auditlog.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The model metadata of a crudhub module, in the JSON shape crudhub sends;
 * the last published snapshot is kept in PostgreSQL.
 */
@Entity
public class ModelMetadata {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@JsonIgnore
	private Integer id;

	private String uuid;

	private String type;

	@Column(columnDefinition = "text")
	private String displayName;

	private Boolean ownable;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Descriptions descriptions;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private List<Attribute> attributes;

	// The other fields crudhub sends, kept as they are
	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Map<String, Object> properties = new LinkedHashMap<>();

	@Transient
	@JsonIgnore
	private Map<String, Attribute> attributesMap;

	public static class Descriptions {
		private String singular;
		private String plural;

		public String getSingular() {
			return singular;
		}

		public void setSingular(String singular) {
			this.singular = singular;
		}

		public String getPlural() {
			return plural;
		}

		public void setPlural(String plural) {
			this.plural = plural;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Descriptions d && Objects.equals(singular, d.singular) && Objects.equals(plural, d.plural);
		}

		@Override
		public int hashCode() {
			return Objects.hash(singular, plural);
		}
	}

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Boolean getOwnable() {
		return ownable;
	}

	public void setOwnable(Boolean ownable) {
		this.ownable = ownable;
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

	@JsonAnyGetter
	public Map<String, Object> getProperties() {
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Attribute> getAttributesMap() {
		return attributesMap;
	}

	public void setAttributesMap(Map<String, Attribute> attributesMap) {
		this.attributesMap = attributesMap;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelMetadata m && Objects.equals(uuid, m.uuid) && Objects.equals(type, m.type)
				&& Objects.equals(displayName, m.displayName) && Objects.equals(ownable, m.ownable)
				&& Objects.equals(descriptions, m.descriptions) && Objects.equals(attributes, m.attributes)
				&& Objects.equals(properties, m.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, type);
	}
}
