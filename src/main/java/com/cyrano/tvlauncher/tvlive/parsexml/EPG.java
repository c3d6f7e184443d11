/*
 * Holds one programme-guide entry as two strings, a start time and the programme content; both
 * stay null until their setters run.
 */
package com.cyrano.tvlauncher.tvlive.parsexml;

public class EPG {
	private String keyTime; // 节目开始时间
	private String valueContent; // 节目内容

	public String getKeyTime() {
		return keyTime;
	}

	public String getValueContent() {
		return valueContent;
	}

	public void setKeyTime(String keyTime) {
		this.keyTime = keyTime;
	}

	public void setValueContent(String valueContent) {
		this.valueContent = valueContent;
	}

}
