package com.cyderia.rest.etl.responses;

/**
 * A page of a list, such as a job's rejected rows.
 */
public class PaginationResponse extends BasicResponse {

	private Object data;

	private int totalItems;

	private int itemsPerPage;

	private Integer nextPage;

	private Integer previousPage;

	public PaginationResponse(String status, Object data) {
		super(status);
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public Integer getNextPage() {
		return nextPage;
	}

	public void setNextPage(Integer nextPage) {
		this.nextPage = nextPage;
	}

	public Integer getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(Integer previousPage) {
		this.previousPage = previousPage;
	}
}
