/*
 * Gson-mapped, serializable response envelope that pairs a numeric "code" and "msg" text with a
 * "data" array of RankCategoryInfo categories. Keys missing from the JSON leave code at 0 and the
 * references null.
 */
package com.cyrano.tvlauncher.vod.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RankTypeInfo implements Serializable {

	@SerializedName("code")
	private int code;
	@SerializedName("msg")
	private String msg;
	@SerializedName("data")
	private List<RankCategoryInfo> data;

	public int getCode() {
		return code;
	}

	public List<RankCategoryInfo> getData() {
		return data;
	}

	public String getMsg() {
		return msg;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(List<RankCategoryInfo> data) {
		this.data = data;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
