/*
 * Profile reply for the user, giving account, names, identity number, region, picture, sex and
 * course totals.
 */
package com.valteza.gansu.bean;

public class PersonalInfoResult extends Result {

    public String acct;
    public int totalCourses;
    public String realName;
    public String idCardNo;
    public int totalStudingCourse;
    public int totalStudiedCourse;
    public String proAndCity;
    public String picUrl;
    public String sex;
}
