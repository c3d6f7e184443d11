package com.cyrano.tvlauncher.domain;

import java.io.Serializable;

/**
 * One recommended item of a category page (HomeCategoryResponse.data). Field names are the JSON
 * keys; is_fallback is "1" on the cards a page shows when it has nothing of its own.
 */
public class RecommendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String tjid;
    private String tjinfo;
    private String tjtype;
    private String tjpicur;
    private String tjurl;
    private String state;
    private String type_name;
    private String year;
    private String content;
    private String intro;
    private String score;
    private int hits;
    private String is_fallback;

    public String getId() {
        return id;
    }

    public String getTjid() {
        return tjid;
    }

    public String getTjinfo() {
        return tjinfo;
    }

    public String getTjtype() {
        return tjtype;
    }

    public String getTjpicur() {
        return tjpicur;
    }

    public String getTjurl() {
        return tjurl;
    }

    public String getState() {
        return state;
    }

    public String getTypeName() {
        return type_name;
    }

    public String getYear() {
        return year;
    }

    public String getContent() {
        return content;
    }

    public String getIntro() {
        return intro;
    }

    public String getScore() {
        return score;
    }

    public int getHits() {
        return hits;
    }

    public String getIsFallback() {
        return is_fallback;
    }
}
