/*
 * Gson fills these fields from the server's JSON through the SerializedName keys, so a Java field
 * can be renamed as long as its key stays the same. There are only getters and no setters.
 * Serializable lets a whole video be put into an Intent or Bundle as one value.
 */
package com.cyrano.tvlauncher.vod.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One video as the rank, search and category-list answers give it. name and title, pic and
 * pic_url are the same video's two spellings; type is its genre and type_en its category.
 */
public class VodDataInfo implements Serializable {

	/**
	 * Kept as a String, even when the server sends a number.
	 */
	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("title")
	private String title;
	@SerializedName("type_name")
	private String typeName;
	@SerializedName("type_en")
	private String typeEn;
	@SerializedName("type")
	private String type;
	@SerializedName("year")
	private String year;
	@SerializedName("blurb")
	private String blurb;
	@SerializedName("pic")
	private String pic;
	@SerializedName("pic_url")
	private String picUrl;
	@SerializedName("state")
	private String state;
	@SerializedName("remarks")
	private String remarks;
	/**
	 * Kept as text as the server sends it; it is not parsed into a number.
	 */
	@SerializedName("score")
	private String score;
	/**
	 * Matches the Album nextLink field but has its own JSON key, "nextlink".
	 */
	@SerializedName("nextlink")
	private String nextlink;
	/**
	 * Counters keep Java's default 0 when the JSON leaves the key out.
	 */
	@SerializedName("hits")
	private int hits;
	@SerializedName("hits_day")
	private int hitsDay;
	@SerializedName("hits_week")
	private int hitsWeek;
	@SerializedName("hits_month")
	private int hitsMonth;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTypeEn() {
		return typeEn;
	}

	public String getType() {
		return type;
	}

	public String getYear() {
		return year;
	}

	public String getBlurb() {
		return blurb;
	}

	public String getPic() {
		return pic;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getState() {
		return state;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getScore() {
		return score;
	}

	public String getNextlink() {
		return nextlink;
	}

	public int getHits() {
		return hits;
	}

	public int getHitsDay() {
		return hitsDay;
	}

	public int getHitsWeek() {
		return hitsWeek;
	}

	public int getHitsMonth() {
		return hitsMonth;
	}
}
