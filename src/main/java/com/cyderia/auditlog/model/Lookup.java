package com.cyderia.auditlog.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class Lookup {

	@Id
	private String iri;

	@Column(columnDefinition = "text")
	private String displayName;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Set<String> teamIris;

	@Column(columnDefinition = "jsonb")
	@JdbcTypeCode(SqlTypes.JSON)
	private Set<String> userOwnerIris;

	public String getIri() {
		return iri;
	}

	public void setIri(String iri) {
		this.iri = iri;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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
}
