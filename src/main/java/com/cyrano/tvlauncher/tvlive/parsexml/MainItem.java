/*
 * Pairs a programme name with its source string, one entry of a channel list; toString prints both
 * fields and shows null for any field never set.
 */
package com.cyrano.tvlauncher.tvlive.parsexml;

public class MainItem {
	private String list_name; // 节目名称
	private String list_src; // 节目url

	public String getList_name() {
		return list_name;
	}

	public String getList_src() {
		return list_src;
	}

	public void setList_name(String list_name) {
		this.list_name = list_name;
	}

	public void setList_src(String list_src) {
		this.list_src = list_src;
	}

	@Override
	public String toString() {
		return "MainItem [list_name=" + list_name + ", list_src=" + list_src
				+ "]";
	}

}
