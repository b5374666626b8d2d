/*
 * Holds one named group of streams, such as a category, and HomeActivity shows its caption and its
 * stream count. The stream list is stored and returned as the same object, not copied.
 */
package com.mellario.iptv.android.entity;

import java.util.List;

public class ColumnRoot {
    private String id;
    private String caption;
    private List<StreamItem> streamItems;

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<StreamItem> getStreamItems() {
        return streamItems;
    }

    public void setStreamItems(List<StreamItem> streamItems) {
        this.streamItems = streamItems;
    }
}
