package com.cyderia.etl.model;

import java.util.List;
import java.util.Map;

/**
 * One template mapping from a source CSV column to a destination attribute. getField fills the
 * destination name, type, picklist and lookup fields on this same instance each time it is called.
 */
public class Field {
	private String srcColumn;
	
	private String srcColumnName;
	
	private String type;
	/**
	 * Applied in list order as regex replacements on text values, before the picklist lookup. Each
	 * entry sees the output of the one before it.
	 */
	private List<Pair> transformations;
	
	/**
	 * Holds the destination attribute's uuid and is used as the key into the attribute map. If it
	 * is null or empty, the column is skipped.
	 */
	private String destColumn;
	
	/**
	 * Holds the attribute name. For picklists in non-preview runs it holds the snake_case form of
	 * that name.
	 */
	private String destColumnName;
	
	private String destColumnType;
	
	/**
	 * Picklist name. When it is non-empty, text values must be translated through destpickListMap.
	 */
	private String destpickList;
	
	private String format;
	
	/**
	 * Maps source text to the stored picklist value. It is filled once per run, before any data
	 * rows are read.
	 */
	private Map<String, String> destpickListMap;
	
	private String destLookupModel;
	
	
	
	
	
	/**
	 * @return the destColumnType
	 */
	public String getDestColumnType() {
		return destColumnType;
	}

	/**
	 * @param destColumnType the destColumnType to set
	 */
	public void setDestColumnType(String destColumnType) {
		this.destColumnType = destColumnType;
	}

	/**
	 * @return the destLookupModel
	 */
	public String getDestLookupModel() {
		return destLookupModel;
	}

	/**
	 * @param destLookupModel the destLookupModel to set
	 */
	public void setDestLookupModel(String destLookupModel) {
		this.destLookupModel = destLookupModel;
	}

	/**
	 * @return the srcColumn
	 */
	public String getSrcColumn() {
		return srcColumn;
	}

	/**
	 * @param srcColumn the srcColumn to set
	 */
	public void setSrcColumn(String srcColumn) {
		this.srcColumn = srcColumn;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the transformations
	 */
	public List<Pair> getTransformations() {
		return transformations;
	}

	/**
	 * @param transformations the transformations to set
	 */
	public void setTransformations(List<Pair> transformations) {
		this.transformations = transformations;
	}

	/**
	 * @return the destColumn
	 */
	public String getDestColumn() {
		return destColumn;
	}

	/**
	 * @param destColumn the destColumn to set
	 */
	public void setDestColumn(String destColumn) {
		this.destColumn = destColumn;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return the destpickList
	 */
	public String getDestpickList() {
		return destpickList;
	}

	/**
	 * @param destpickList the destpickList to set
	 */
	public void setDestpickList(String destpickList) {
		this.destpickList = destpickList;
	}

	/**
	 * @return the destColumnName
	 */
	public String getDestColumnName() {
		return destColumnName;
	}

	/**
	 * @param destColumnName the destColumnName to set
	 */
	public void setDestColumnName(String destColumnName) {
		this.destColumnName = destColumnName;
	}

	/**
	 * @return the srcColumnName
	 */
	public String getSrcColumnName() {
		return srcColumnName;
	}

	/**
	 * @param srcColumnName the srcColumnName to set
	 */
	public void setSrcColumnName(String srcColumnName) {
		this.srcColumnName = srcColumnName;
	}

	/**
	 * @return the destpickListMap
	 */
	public Map<String, String> getDestpickListMap() {
		return destpickListMap;
	}

	/**
	 * @param destpickListMap the destpickListMap to set
	 */
	public void setDestpickListMap(Map<String, String> destpickListMap) {
		this.destpickListMap = destpickListMap;
	}

	
}
