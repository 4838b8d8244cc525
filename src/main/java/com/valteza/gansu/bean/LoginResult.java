/*
 * Login reply; ProxyHandler reads resultCode 0 and sessionId from it to refresh the stored
 * session.
 */
package com.valteza.gansu.bean;

public class LoginResult extends Result {

    public String sessionId;
    public String userId;
    public String userAcct;
    public String realName;
    public int totalCourses;
    public int totalStudiedCourse;
    public int totalStudingCourse;
    public String picUrl;
}
