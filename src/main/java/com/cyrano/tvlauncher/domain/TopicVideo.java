/*
 * Holds one topic-row video as strings named after its JSON keys, with getters only and no
 * setters; getPicSlide and getNextlink expose pic_slide and nextlink, and Serializable lets
 * instances be serialized.
 */
package com.cyrano.tvlauncher.domain;

import java.io.Serializable;

/** One video of a topic row (HomeTopic.videos). Field names are the JSON keys. */
public class TopicVideo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String state;
    private String score;
    private String pic;
    private String pic_slide;
    private String nextlink;

    public String getTitle() {
        return title;
    }

    public String getState() {
        return state;
    }

    public String getScore() {
        return score;
    }

    public String getPic() {
        return pic;
    }

    public String getPicSlide() {
        return pic_slide;
    }

    public String getNextlink() {
        return nextlink;
    }
}
