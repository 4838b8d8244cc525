/*
 * Holds one course's catalogue: course and class identity, the paged counts inherited from
 * ListResult, and a list of video groups, each of which may hold item entries linked back to their
 * group.
 */
package com.valteza.gansu.bean;

import android.util.SparseArray;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

public class CourseCatalogueResult extends ListResult {

    // 课程名
    public String courseName;
    // 课程id
    public int courseId;
    // 培训班id
    public int classId;
    // 培训班名
    public String className;

    public List<Group> data;

    /**
     * SparseArray keys by primitive int, which avoids boxing the keys.
     */
    public SparseArray<SyncTaskInfo> syncTaskInfoSparseArray;

    public static class Item {
        public int Mid;//课件mid
        public String Mname;//课件名字
        public long MfileSize;
        public String MplayUrl;
        public Group group;//课程组所有视频包含mid ,mname
    }

    public static class Group {
        public int cwareId;//视频id
        public String cwareName;//视频名字
        public long fileSize;//视频大小
        public String cwareGUID;//视频guid
        public String playUrl;//视频url
        public int timeLength;//视频总时长
        public int studyTime;//累计学习时长

        /**
         * Items for this video; each Item's group field can point back here, forming a two-way
         * link.
         */
        public List<Item> CourseWareMList;
    }
}
