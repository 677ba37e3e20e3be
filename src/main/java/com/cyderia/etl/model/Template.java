package com.cyderia.etl.model;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;

/**
 * An import template: how a CSV file is read (src) and which of its columns go to which
 * attributes of the destination module (dest, the module's model metadata uuid).
 */
public class Template {

	@Id
	private String uuid;

	private String name;

	private String dest;

	private Source src;

	private List<Field> mapper;

	private Date createdDate;

	private Date updatedDate;

	/**
	 * How the CSV file is read.
	 */
	public static class Source {
		private String delimiter;
		private String textQualifier;
		private String encoding;
		private int startRow = 1;

		public String getDelimiter() {
			return delimiter;
		}

		public void setDelimiter(String delimiter) {
			this.delimiter = delimiter;
		}

		public String getTextQualifier() {
			return textQualifier;
		}

		public void setTextQualifier(String textQualifier) {
			this.textQualifier = textQualifier;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public int getStartRow() {
			return startRow;
		}

		public void setStartRow(int startRow) {
			this.startRow = startRow;
		}
	}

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

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public Source getSrc() {
		return src;
	}

	public void setSrc(Source src) {
		this.src = src;
	}

	public List<Field> getMapper() {
		return mapper;
	}

	public void setMapper(List<Field> mapper) {
		this.mapper = mapper;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	@Override
	public String toString() {
		return "Template [uuid=" + uuid + ", name=" + name + ", dest=" + dest + "]";
	}
}
