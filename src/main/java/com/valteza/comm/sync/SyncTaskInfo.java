/*
 * Holds one row of the SyncTaskInfo table, mapped through ORMLite annotations, and carries the
 * same fields between components as a Parcelable. A task's parameters are stored as a class name
 * plus a string form, set together by setParamBean, so readers can choose the bean class and parse
 * param. Equality prefers the generated _id and falls back to the id string.
 */
package com.valteza.comm.sync;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valteza.comm.sync.imp.synctask.ParamBean;

/**
 * 对应数据库表 SyncTaskInfo
 */
@DatabaseTable(tableName = "SyncTaskInfo")
public class SyncTaskInfo implements Parcelable, Cloneable {
  /**
   * 任务数据库
   */
  public static final String AUTHORITY = "com.valteza.comm";
  public static final Uri CONTENT_URI = Uri.parse("content://" + SyncTaskInfo.AUTHORITY + "/syncTaskInfos");



  /**
   * 表格字段比较多  这里设计成 类
   */
  @DatabaseField(generatedId = true)
  public int _id;//主键Id
  @DatabaseField
  public String id;//唯一标示
  @DatabaseField
  public String name;//同步任务的名字
  @DatabaseField
  public int state = 0;//下载状态 1 .开始  2 暂停 3停止  4 错误 -1 表示删除
  @DatabaseField
  public int progress = 0;//任务完成的进度 0--- 100
  @DatabaseField
  public String className;//参数Bean的类名
  @DatabaseField
  public String param;//参数Bean的字符串形式
  @DatabaseField
  public long createTime;//创建时间
  @DatabaseField
  public long updateTime;//修改时间

  /**
   * 设置组件的 类名和参数解析的方式
   */
  public void setParamBean(ParamBean paramBean) {
    // The runtime class is stored, so a subclass is recorded under its own name;
    // NotificationService compares className with DownloadParamBean's name and feeds param to its
    // parse.
    className = paramBean.getClass().getName();
    param = paramBean.toString();
  }

  @Override
  public String toString() {
    return String.format("SyncTaskInfo[_id=%s,id=%s,name=%s,state=%s,progress=%s,className=%s,param=%s,createTime=%s,updateTime=%s]",
        _id, id, name, state, progress, className, param, createTime, updateTime);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof SyncTaskInfo))
      return false;
    SyncTaskInfo syncTaskInfo = (SyncTaskInfo) o;
    // _id counts as identity only when it is positive, since unsaved rows keep the default 0;
    // otherwise, or when the _ids differ, the id strings decide, and two null ids are equal.
    if (_id > 0 && syncTaskInfo._id == _id)
      return true;
    if (id == null)
      return syncTaskInfo.id == null;
    return id.equals(syncTaskInfo.id);
  }

  @Override
  public int hashCode() {
    // equals may match on _id alone, whatever the id, so every info shares one hash.
    return 0;
  }


  @Override
  public Object clone() {
    // Object.clone gives a shallow copy, which is enough here because every field is a primitive
    // or a String.
    Object target = this;
    try {
      target = super.clone();
    } catch (CloneNotSupportedException e) {
      // 无法克隆时返回自身
    }
    return target;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in CREATOR.createFromParcel exactly; a new field
    // has to go at the same position in both, or every later field is read from the wrong slot.
    dest.writeInt(this._id);
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeInt(this.state);
    dest.writeInt(this.progress);
    dest.writeString(this.className);
    dest.writeString(this.param);
    dest.writeLong(this.createTime);
    dest.writeLong(this.updateTime);
  }

  public static final Creator<SyncTaskInfo> CREATOR = new Creator<SyncTaskInfo>() {
    @Override
    public SyncTaskInfo createFromParcel(Parcel source) {
      SyncTaskInfo syncTaskInfo = new SyncTaskInfo();
      syncTaskInfo._id = source.readInt();
      syncTaskInfo.id = source.readString();
      syncTaskInfo.name = source.readString();
      syncTaskInfo.state = source.readInt();
      syncTaskInfo.progress= source.readInt();
      syncTaskInfo.className = source.readString();
      syncTaskInfo.param = source.readString();
      syncTaskInfo.createTime = source.readLong();
      syncTaskInfo.updateTime = source.readLong();
      return syncTaskInfo;
    }

    @Override
    public SyncTaskInfo[] newArray(int size) {
      return new SyncTaskInfo[size];
    }
  };
}
