/*
 * Paged list of notice summaries, where each entry carries id, title, creation time and an onTop
 * value.
 */
package com.valteza.gansu.bean;

import java.util.List;

public class NoticeListResult extends ListResult {

    public List<Data> data;

    public static class Data {
        public int id;
        public String title;
        public String createTime;
        public int onTop;
    }
}
