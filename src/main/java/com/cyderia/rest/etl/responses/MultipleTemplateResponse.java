package com.cyderia.rest.etl.responses;

import com.cyderia.etl.model.Template;
import java.util.List;

public class MultipleTemplateResponse extends BasicResponse {

	private List<Template> templates;

	public MultipleTemplateResponse(String status, List<Template> templates) {
		super(status);
		this.templates = templates;
	}

	public List<Template> getTemplates() {
		return templates;
	}

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}
}
