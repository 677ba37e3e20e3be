package com.cyderia.rest.etl.responses;

import com.cyderia.etl.model.Template;

public class SingleTemplateResponse extends BasicResponse {

	private Template template;

	public SingleTemplateResponse(String status, Template template) {
		super(status);
		this.template = template;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
}
