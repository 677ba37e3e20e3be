package com.cyderia.auditlog.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class RecordLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String component;
	private String subComponent;
	private String operation;
	@Column(columnDefinition = "text")
	private String title;
	@Column(name = "\"user\"")
	private String user;
	private String userId;
	private String source;
	private String entityType;
	private String entityUuid;
	private String entitySingularName;
	@Column(columnDefinition = "text")
	private String displayName;
	private String playbookName;
	private String playbookIri;
	private Long transactionDate;
	private Boolean legacy;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Map<String, Object> data;

	// The data as it was received, before a processor replaced it
	@Transient
	@JsonIgnore
	private Map<String, Object> rawData;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Map<String, String> linkEntityDetails;

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> teamIris;

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> userOwnerIris;

	public RecordLog createCopy() {
		RecordLog copy = new RecordLog();
		copy.component = component;
		copy.subComponent = subComponent;
		copy.operation = operation;
		copy.title = title;
		copy.user = user;
		copy.userId = userId;
		copy.source = source;
		copy.entityType = entityType;
		copy.entityUuid = entityUuid;
		copy.entitySingularName = entitySingularName;
		copy.displayName = displayName;
		copy.playbookName = playbookName;
		copy.playbookIri = playbookIri;
		copy.transactionDate = transactionDate;
		copy.legacy = legacy;
		copy.data = data == null ? null : new HashMap<>(data);
		copy.rawData = rawData;
		copy.linkEntityDetails = linkEntityDetails == null ? null : new HashMap<>(linkEntityDetails);
		copy.teamIris = teamIris == null ? null : new HashSet<>(teamIris);
		copy.userOwnerIris = userOwnerIris == null ? null : new HashSet<>(userOwnerIris);
		return copy;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getSubComponent() {
		return subComponent;
	}

	public void setSubComponent(String subComponent) {
		this.subComponent = subComponent;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getEntityUuid() {
		return entityUuid;
	}

	public void setEntityUuid(String entityUuid) {
		this.entityUuid = entityUuid;
	}

	public String getEntitySingularName() {
		return entitySingularName;
	}

	public void setEntitySingularName(String entitySingularName) {
		this.entitySingularName = entitySingularName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPlaybookName() {
		return playbookName;
	}

	public void setPlaybookName(String playbookName) {
		this.playbookName = playbookName;
	}

	public String getPlaybookIri() {
		return playbookIri;
	}

	public void setPlaybookIri(String playbookIri) {
		this.playbookIri = playbookIri;
	}

	public Long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Long transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Boolean getLegacy() {
		return legacy;
	}

	public void setLegacy(Boolean legacy) {
		this.legacy = legacy;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		if (rawData == null) {
			rawData = data;
		}
		this.data = data;
	}

	public Map<String, Object> getRawData() {
		return rawData;
	}

	public Map<String, String> getLinkEntityDetails() {
		return linkEntityDetails;
	}

	public void setLinkEntityDetails(Map<String, String> linkEntityDetails) {
		this.linkEntityDetails = linkEntityDetails;
	}

	public Set<String> getTeamIris() {
		return teamIris;
	}

	public void setTeamIris(Set<String> teamIris) {
		this.teamIris = teamIris;
	}

	public Set<String> getUserOwnerIris() {
		return userOwnerIris;
	}

	public void setUserOwnerIris(Set<String> userOwnerIris) {
		this.userOwnerIris = userOwnerIris;
	}

	@Override
	public String toString() {
		return "RecordLog [component=" + component + ", operation=" + operation + ", entityType=" + entityType
				+ ", entityUuid=" + entityUuid + ", title=" + title + "]";
	}
}
