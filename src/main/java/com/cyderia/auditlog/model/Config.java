/*
 * Persisted setting addressed by section and key, whose value exists in two forms: the transient
 * value object used in memory and in JSON, and valueAsString, its JSON text, which is the stored
 * column. convertValueToString and convertStringToValue copy between the two forms. getParsedValue
 * reads the text back into the Java type named by dataType, and validateDataType checks value
 * against dataType before it is turned into text.
 */
package com.cyderia.auditlog.model;

import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * At most one row may exist for each pair of section and key.
 */
@Entity
@Table(name = "config", uniqueConstraints = @UniqueConstraint(columnNames = { "section", "key" }))
public class Config {

	static final Logger logger = LoggerFactory.getLogger(Config.class);

	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Integer id;

    @Column(nullable = false)
    private String section;
    @Column(nullable = false)
    private String key;
	// Not stored by JPA, so it is null after loading until convertStringToValue fills it;
	// @JsonInclude keeps it in JSON output.
	@JsonInclude
    @Transient
    private Object value;
    private String valueAsString;
    private boolean isPublic;
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private Consts.DataType dataType;

    public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public Consts.DataType getDataType() {
		return dataType;
	}

	public void setDataType(Consts.DataType dataType) {
		this.dataType = dataType;
	}
	
	public String getValueAsString() {
		return valueAsString;
	}

	public void setValueAsString(String valueAsString) {
		this.valueAsString = valueAsString;
	}

	@SuppressWarnings("java:S1175")
	public boolean validateDataType() {
		boolean isValid = true;
		ObjectMapper objectMapper = new ObjectMapper();
		switch(getDataType()) {
		case STRING:
			Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(String.class, getValue(), key);
			break;
		case INTEGER:
			Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Integer.class, getValue(), key);
			break;
		case BOOLEAN:
			Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Boolean.class, getValue(), key);
			break;
		case FILTER:
			// The converted object is discarded; only whether the conversion throws matters.
			objectMapper.convertValue(getValue(), Filter.class);
			break;
		case AUDIT_FILTER_SETTING:
			objectMapper.convertValue(getValue(), AuditFilterSetting.class);
			break;
		}
		return isValid;
	}
	
	// Must run before saving so the stored text matches value: the string abc becomes the text
	// "abc" with JSON quotes, and 5 becomes 5. On failure, the old text stays and only a log line
	// is written.
	public void convertValueToString() {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			valueAsString = objectMapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			logger.error("Converting value " + value.toString() + " to string failed", e);
		}		
	}
	
	// Reads into plain Object, so FILTER and AUDIT_FILTER_SETTING values come back as maps rather
	// than their model classes; getParsedValue gives the typed object. On failure, value is left
	// unchanged.
	public void convertStringToValue() {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			value = objectMapper.readValue(valueAsString, Object.class);
		} catch (IOException e) {
			logger.error("Converting string " + valueAsString + " to type " + getDataType() + " failed", e);
		}				
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Object> T getParsedValue() {
		// No stored text means no value, so null is returned without parsing.
		if (valueAsString == null || valueAsString == "") {
			return null;
		}
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Reads the text as the class for dataType; for example, INTEGER with text 5 gives
			// Integer 5. The cast to T is unchecked, so a caller expecting another type fails at
			// its own assignment.
			switch(getDataType()) {
			case STRING:
				return (T) objectMapper.readValue(valueAsString, String.class);
			case INTEGER:
				return (T) objectMapper.readValue(valueAsString, Integer.class);
			case BOOLEAN:
				return (T) objectMapper.readValue(valueAsString, Boolean.class);
			case FILTER:
				return (T) objectMapper.readValue(valueAsString, Filter.class);
			case AUDIT_FILTER_SETTING:
				return (T) objectMapper.readValue(valueAsString, AuditFilterSetting.class);
			}
		} catch (IOException e) {
			// Parse failures fall through to null, so callers cannot tell bad text from a missing
			// value.
			logger.error("Parsing value " + valueAsString + " to type " + getDataType() + " failed", e);
		}
		return null;
	}
}
