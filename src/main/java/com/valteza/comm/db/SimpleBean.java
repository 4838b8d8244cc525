package com.valteza.comm.db;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Common columns of the SimpleDB tables; SimpleDB fills in the dates.
 */
public class SimpleBean {

    /**
     * The database assigns _id on create; until then it stays 0.
     */
    @DatabaseField(generatedId = true)
    public int _id;

    @DatabaseField
    public Date createDate;

    @DatabaseField
    public Date updateDate;
}
