/*
 * Maps one SyncRecord row, pairing a local record id with a remote record id for a given table
 * name and associated id, with creation and update times.
 */
package com.valteza.comm.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 同步记录表
 */
@DatabaseTable(tableName = "SyncRecord")
public class SyncRecordBean {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public long id;

    /**
     * The four uniqueCombo fields together form one unique key, so the same four values cannot be
     * stored twice.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    public String tableName; // 表名

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    public long associatedId; //关联表对应的主键id

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    public long localId; //本地记录id

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    public long remoteId; //云端记录id

    @DatabaseField(canBeNull = false)
    public Date createDate;

    @DatabaseField (canBeNull = false)
    public Date updateDate;
}
