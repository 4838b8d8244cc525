/*
 * Adds page and item counts to Result for paged replies.
 */
package com.valteza.gansu.bean;

import com.google.gson.annotations.SerializedName;

public class ListResult extends Result {
    private static final long serialVersionUID = 1L;

    /**
     * Gson accepts either JSON name when reading; value is the name used when writing.
     */
    @SerializedName(alternate = "pageCount", value = "pagerCount")
    public int pagerCount;
    @SerializedName(alternate = "count", value = "dataCount")
    public int dataCount;

}
