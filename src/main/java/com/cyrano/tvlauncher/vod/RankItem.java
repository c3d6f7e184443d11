/*
 * A mutable holder for one ranking entry, filled through setters. RankAdapter reads its rank,
 * title, posterUrl, hits, typeName, score, state, year and blurb. The getters for typeName, year
 * and blurb return "" instead of null, so callers only have to test isEmpty; the other String
 * getters can return null.
 */
package com.cyrano.tvlauncher.vod;

/**
 * 排行榜项目数据类
 * 包含排名、标题、海报以及影片详情字段：id, hits(人气), score(评分), blurb(简介), type(分类), state(状态), year(年份)
 */
public class RankItem {
    /**
     * RankAdapter shows an image badge for ranks 1 to 10 and plain text for any other value,
     * including the default 0.
     */
    private int rank;           // 排名
    private String title;       // 标题
    private String subtitle;    // 副标题
    private String hotValue;    // 热度值（原始字符串）
    private String posterUrl;   // 海报图片URL
    
    // 电影详情字段
    private String id;          // 影片ID
    /**
     * formatHotValue scales this count into 千, 万 or 亿 text, and 0 or below shows as "0人气".
     */
    private int hits;           // 人气值（数字）
    private String type;        // 分类
    private String typeName;    // 分类名称
    /**
     * The default 0.0 means no score, so RankAdapter hides the score label.
     */
    private double score;       // 评分
    private String state;       // 更新状态
    private String year;        // 年份
    private String blurb;       // 简介
    private String nextLink;    // 后续数据链接
    
    // 其他人气字段
    private int hitsDay;        // 日人气
    private int hitsWeek;       // 周人气
    private int hitsMonth;      // 月人气

    public RankItem() {}

    /**
     * Fields this constructor does not take keep their defaults: null for posterUrl and the other
     * Strings, 0 for hits and rank counts, and 0.0 for score.
     */
    public RankItem(int rank, String title, String subtitle, String hotValue) {
        this.rank = rank;
        this.title = title;
        this.subtitle = subtitle;
        this.hotValue = hotValue;
    }

    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public String getHotValue() { return hotValue; }
    public void setHotValue(String hotValue) { this.hotValue = hotValue; }

    public String getPosterUrl() { return posterUrl; }
    public void setPosterUrl(String posterUrl) { this.posterUrl = posterUrl; }
    
    // 电影详情字段的 getter/setter
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public int getHits() { return hits; }
    public void setHits(int hits) { this.hits = hits; }
    
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    
    /**
     * Mapping null to "" here means a missing type name simply hides the label instead of reaching
     * setText as null.
     */
    public String getTypeName() { return typeName != null ? typeName : ""; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    
    public double getScore() { return score; }
    public void setScore(double score) { this.score = score; }
    
    /**
     * Unlike the typeName, year and blurb getters, this returns null when no state was set.
     */
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    
    public String getYear() { return year != null ? year : ""; }
    public void setYear(String year) { this.year = year; }
    
    public String getBlurb() { return blurb != null ? blurb : ""; }
    public void setBlurb(String blurb) { this.blurb = blurb; }
    
    public String getNextLink() { return nextLink; }
    public void setNextLink(String nextLink) { this.nextLink = nextLink; }
    
    // 其他人气字段的 getter/setter
    public int getHitsDay() { return hitsDay; }
    public void setHitsDay(int hitsDay) { this.hitsDay = hitsDay; }
    
    public int getHitsWeek() { return hitsWeek; }
    public void setHitsWeek(int hitsWeek) { this.hitsWeek = hitsWeek; }
    
    public int getHitsMonth() { return hitsMonth; }
    public void setHitsMonth(int hitsMonth) { this.hitsMonth = hitsMonth; }
}
