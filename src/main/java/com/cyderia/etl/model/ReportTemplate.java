package com.cyderia.etl.model;

import java.util.Date;
import org.springframework.data.annotation.Id;

public class ReportTemplate {

	@Id
	private String uuid;

	private String name;

	private String format;

	private Object template;

	private DefaultSchedule schedule;

	private Date createDate;

	private Date modifyDate;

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

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Object getTemplate() {
		return template;
	}

	public void setTemplate(Object template) {
		this.template = template;
	}

	public DefaultSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(DefaultSchedule schedule) {
		this.schedule = schedule;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
