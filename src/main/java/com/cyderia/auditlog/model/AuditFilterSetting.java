/*
 * Bean that Config converts to and from JSON for the AUDIT_FILTER_SETTING data type. Both flags
 * start as false and the filter as null until a setter or the JSON supplies them.
 */
package com.cyderia.auditlog.model;

public class AuditFilterSetting {

	private Boolean isStandardCEF = false;

	private Boolean includeData = false;

	private Filter auditFilter = null;

	public Boolean getIsStandardCEF() {
		return isStandardCEF;
	}

	public void setIsStandardCEF(Boolean isStandardCEF) {
		this.isStandardCEF = isStandardCEF;
	}

	public Boolean getIncludeData() {
		return includeData;
	}

	public void setIncludeData(Boolean includeData) {
		this.includeData = includeData;
	}

	public Filter getAuditFilter() {
		return auditFilter;
	}

	public void setAuditFilter(Filter auditFilter) {
		this.auditFilter = auditFilter;
	}

}
