/*
 * Integer codes for task kinds; the fields are static but not final.
 */
package com.valteza.gansu.ParamBean;

public class MyTaskType {
    public static  int TYPE_UNKNOWN = -1;
    public static  int TYPE_APP = 0;//新版本

    public static  int TYPE_COURSEWARE = 1;//离线课程
    public static  int TYPE_COURSEWARE_MINI = 2;//现在课程

    public static  int TYPE_STUDY_RECORD = 3;//学习记录
}
