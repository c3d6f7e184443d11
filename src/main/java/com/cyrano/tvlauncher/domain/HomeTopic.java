/*
 * Serializable description of one topic: five string attributes plus the list of TopicVideo
 * entries that belong to it. Getters and setters map camelCase names onto the snake_case fields.
 * The videos list is kept by reference, so changes made through the list returned by getVideos
 * also show up in this topic.
 */
package com.cyrano.tvlauncher.domain;

import java.io.Serializable;
import java.util.List;

public class HomeTopic implements Serializable {
    private static final long serialVersionUID = 1L;
    private String topic_id;
    private String topic_name;
    private String topic_keyword;
    private String topic_sub;
    /**
     * display_mode is a raw string, so whatever reads it must compare string values.
     */
    private String display_mode;
    private String topic_pic;
    /**
     * null until setVideos runs; an empty list and a null list are different states to a caller.
     */
    private List<TopicVideo> videos;

    public String getTopicId() {
        return topic_id;
    }

    public void setTopicId(String topic_id) {
        this.topic_id = topic_id;
    }

    public String getTopicName() {
        return topic_name;
    }

    public void setTopicName(String topic_name) {
        this.topic_name = topic_name;
    }

    public String getTopicKeyword() {
        return topic_keyword;
    }

    public void setTopicKeyword(String topic_keyword) {
        this.topic_keyword = topic_keyword;
    }

    public String getTopicSub() {
        return topic_sub;
    }

    public void setTopicSub(String topic_sub) {
        this.topic_sub = topic_sub;
    }

    public String getDisplayMode() {
        return display_mode;
    }

    public void setDisplayMode(String display_mode) {
        this.display_mode = display_mode;
    }

    public String getTopicPic() {
        return topic_pic;
    }

    public void setTopicPic(String topic_pic) {
        this.topic_pic = topic_pic;
    }

    public List<TopicVideo> getVideos() {
        return videos;
    }

    public void setVideos(List<TopicVideo> videos) {
        this.videos = videos;
    }
}
