/*
 * Download-history reply nested four levels deep: classes, then their courses, then courseware,
 * then courseware items.
 */
package com.valteza.gansu.bean.history;

import com.valteza.gansu.bean.Result;

import java.util.List;

public class DownloadHistoryListResult extends Result {

    public List<Data> data;

    /**
     * Declared as inner (non-static) classes, so each instance holds a reference to an enclosing
     * DownloadHistoryListResult.
     */
    public class Data {

        public int classId;
        public String className;
        public List<CourseList> courseList;
    }

    public class CourseList {
        public int courseId;
        public String courseName;
        public List<CourseWareList> cwareList;
    }

    /**
     * A courseware entry carries its own GUID, URL and size, plus an optional list of sub-items
     * with the same kind of fields.
     */
    public class CourseWareList {
        public int cwareId;
        public String cwareName;
        public String cwareGUID;
        public String playUrl;
        public String cwareSize;
        public List<CwaremList> cwaremList;
    }

    public class CwaremList {
        public int cwaremId;
        public String cwaremName;
        public String cwaremGuid;
        public String cwaremSize;
        public String MplayUrl;
    }
}
