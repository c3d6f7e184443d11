/*
 * Serializable response for a category page: status fields, two strings, and three lists of
 * FilterButton, HomeTopic and RecommendInfo items. Every field starts null and changes only
 * through its setter. The list getters return the stored references, so a caller that edits a
 * returned list edits this object.
 */
package com.cyrano.tvlauncher.domain;

import java.io.Serializable;
import java.util.List;

public class HomeCategoryResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * code and status are strings here, unlike the int code in TypepicResponse, so checks against
     * them must be string comparisons.
     */
    private String code;
    private String status;
    private String msg;
    private String sort_title;
    private String type_pic;
    /**
     * Any of the three lists stays null until its setter runs, so callers must null-check before
     * iterating.
     */
    private List<FilterButton> filter_buttons;
    private List<HomeTopic> topics;
    private List<RecommendInfo> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSortTitle() {
        return sort_title;
    }

    public void setSortTitle(String sort_title) {
        this.sort_title = sort_title;
    }

    public String getTypePic() {
        return type_pic;
    }

    public void setTypePic(String type_pic) {
        this.type_pic = type_pic;
    }

    public List<FilterButton> getFilterButtons() {
        return filter_buttons;
    }

    public void setFilterButtons(List<FilterButton> filter_buttons) {
        this.filter_buttons = filter_buttons;
    }

    public List<HomeTopic> getTopics() {
        return topics;
    }

    public void setTopics(List<HomeTopic> topics) {
        this.topics = topics;
    }

    public List<RecommendInfo> getData() {
        return data;
    }

    public void setData(List<RecommendInfo> data) {
        this.data = data;
    }
}
