/*
 * Adds Android Parcel support to the User value. writeToParcel writes the thirteen fields in
 * declaration order, and CREATOR reads them back in that same order into a new instance, so the
 * two lists must change together. The boolean activate travels as an int: 1 for true, 0 for false.
 */
package com.valteza.gansu.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_User extends $AutoValue_User {
  /**
   * The Android framework uses this to rebuild instances from a Parcel. Any int other than 1 in
   * the activate slot reads back as false.
   */
  public static final Parcelable.Creator<AutoValue_User> CREATOR = new Parcelable.Creator<AutoValue_User>() {
    @Override
    public AutoValue_User createFromParcel(Parcel in) {
      return new AutoValue_User(
          in.readLong(), 
          in.readLong(), 
          in.readString(), 
          in.readString(), 
          in.readString(), 
          in.readInt() == 1, 
          in.readString(), 
          in.readString(), 
          in.readInt(), 
          in.readInt(), 
          in.readInt(), 
          in.readLong(), 
          in.readLong());
    }

    @Override
    public AutoValue_User[] newArray(int size) {
      return new AutoValue_User[size];
    }
  };

  AutoValue_User(
      long id,
      long userId,
      String sessionId,
      String userName,
      String passWord,
      boolean activate,
      String picUrl,
      String name,
      int studiedCourse,
      int studyingCourse,
      int totalCourses,
      long create_date,
      long update_date) {
    super(id, userId, sessionId, userName, passWord, activate, picUrl, name, studiedCourse, studyingCourse, totalCourses, create_date, update_date);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id());
    dest.writeLong(userId());
    dest.writeString(sessionId());
    dest.writeString(userName());
    dest.writeString(passWord());
    dest.writeInt(activate() ? 1 : 0);
    dest.writeString(picUrl());
    dest.writeString(name());
    dest.writeInt(studiedCourse());
    dest.writeInt(studyingCourse());
    dest.writeInt(totalCourses());
    dest.writeLong(create_date());
    dest.writeLong(update_date());
  }

  /**
   * Returns 0 because no field is a file descriptor.
   */
  @Override
  public int describeContents() {
    return 0;
  }
}
