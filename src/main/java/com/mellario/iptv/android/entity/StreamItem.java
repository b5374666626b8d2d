/*
 * Holds the data for one channel, filled in through setters with no checks; of its fields, only
 * the category text can be read back here.
 */
package com.mellario.iptv.android.entity;

/**
 * A default-constructed item has every field null; the tests count such items in a group without
 * setting anything.
 */
public class StreamItem {
    private String id;
    private String number;
    private String caption;
    private String icon_url;
    private String streaming_url;
    private String tv_categories;

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setStreaming_url(String streaming_url) {
        this.streaming_url = streaming_url;
    }

    public String getTv_categories() {
        return tv_categories;
    }

    public void setTv_categories(String tv_categories) {
        this.tv_categories = tv_categories;
    }
}
