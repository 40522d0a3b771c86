package com.selvara.rest2.resourceprocessor.parser;

/**
 * The result of the parser stage: the parsed data (a JSON value or an XML Document) and the
 * content type it was fetched with, which picks the decoder.
 */
public class ParsedDocument {

	private String contentType = null;
	private Object data = null;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
