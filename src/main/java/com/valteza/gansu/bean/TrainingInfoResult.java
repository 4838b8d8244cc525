/*
 * Details of one training class: name, required and completed periods, term, category, and a paged
 * list of its courses with schedule and courseware counts.
 */
package com.valteza.gansu.bean;

import java.util.List;

public class TrainingInfoResult extends ListResult{


    public String className;
    public float standardPeriod;
    public float completePeriod;
    public String classTermTimeDate;
    public String category;

    public List<Data> data;

    public int classId;

    public static class Data {
        public int id;
        public String name;
        public int CourseSchedule;
        public int coursewareCounts;
    }
}
