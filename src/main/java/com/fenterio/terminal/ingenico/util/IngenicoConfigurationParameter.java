/*
 * Plain mutable holder of three strings, group, index and data, with no validation or parsing.
 */
package com.fenterio.terminal.ingenico.util;

/**
 * Used to define customer data group entries within manifest file.
 */
public class IngenicoConfigurationParameter {

	private String group;
	private String index;
	private String data;

	public IngenicoConfigurationParameter() {
	}

	/**
	 * Routes through the setters, whereas the no-argument constructor leaves all three fields
	 * null.
	 */
	public IngenicoConfigurationParameter(String group, String index, String data) {
		setGroup(group);
		setIndex(index);
		setData(data);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
