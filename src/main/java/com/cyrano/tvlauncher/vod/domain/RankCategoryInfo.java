/*
 * Gson-mapped, serializable holder for one ranking category: the JSON "list" array becomes
 * VodDataInfo entries, and "type_en" and "type_name" are kept as strings. Fields absent from the
 * JSON stay null.
 */
package com.cyrano.tvlauncher.vod.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RankCategoryInfo implements Serializable {

	@SerializedName("list")
	private List<VodDataInfo> list;
	@SerializedName("type_en")
	private String type_en;
	@SerializedName("type_name")
	private String type_name;

	public List<VodDataInfo> getList() {
		return list;
	}

	public String getType_en() {
		return type_en;
	}

	public String getType_name() {
		return type_name;
	}

	public void setList(List<VodDataInfo> list) {
		this.list = list;
	}

	public void setType_en(String type_en) {
		this.type_en = type_en;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}
}
