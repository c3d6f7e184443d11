package com.cyrano.tvlauncher.vod.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the search or category-list answer: its videos, the page number and the page count,
 * and for a category its filter classes.
 */
public class VodListInfo implements Serializable {

	@SerializedName("page")
	private int page;
	@SerializedName("pagecount")
	private int pagecount;
	@SerializedName("list")
	private List<VodDataInfo> list;
	@SerializedName("filters")
	private List<String> filters;

	public int getPage() {
		return page;
	}

	public int getPagecount() {
		return pagecount;
	}

	public List<VodDataInfo> getList() {
		return list;
	}

	public List<String> getFilters() {
		return filters;
	}
}
