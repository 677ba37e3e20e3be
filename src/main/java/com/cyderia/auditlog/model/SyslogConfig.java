package com.cyderia.auditlog.model;

import com.cyderia.auditlog.util.Consts;

import java.util.List;

/**
 * A syslog forwarding config, as `csadm log forward show-config --json` prints it.
 */
public class SyslogConfig {

	private String uuid;

	private String config_name;

	private String server;

	private String port;

	private Consts.Protocol protocol;

	private Boolean tls = false;

	private String ca_cert;

	private String client_cert;

	private String client_key;

	private List<Consts.SyslogFilter> syslog_filters;

	private AuditFilterSetting audit_filter_setting;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getConfig_name() {
		return config_name;
	}

	public void setConfig_name(String config_name) {
		this.config_name = config_name;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public Consts.Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Consts.Protocol protocol) {
		this.protocol = protocol;
	}

	public Boolean getTls() {
		return tls;
	}

	public void setTls(Boolean tls) {
		this.tls = tls;
	}

	public String getCa_cert() {
		return ca_cert;
	}

	public void setCa_cert(String ca_cert) {
		this.ca_cert = ca_cert;
	}

	public String getClient_cert() {
		return client_cert;
	}

	public void setClient_cert(String client_cert) {
		this.client_cert = client_cert;
	}

	public String getClient_key() {
		return client_key;
	}

	public void setClient_key(String client_key) {
		this.client_key = client_key;
	}

	public List<Consts.SyslogFilter> getSyslog_filters() {
		return syslog_filters;
	}

	public void setSyslog_filters(List<Consts.SyslogFilter> syslog_filters) {
		this.syslog_filters = syslog_filters;
	}

	public AuditFilterSetting getAudit_filter_setting() {
		return audit_filter_setting;
	}

	public void setAudit_filter_setting(AuditFilterSetting audit_filter_setting) {
		this.audit_filter_setting = audit_filter_setting;
	}
}
