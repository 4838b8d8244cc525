/*
 * One notice's full content, with the paged counts inherited from ListResult.
 */
package com.valteza.gansu.bean;

public class NoticeDetailResult extends ListResult {

    public int id;
    public String title;
    public String createTime;
    public String body;
    public String author;
}
