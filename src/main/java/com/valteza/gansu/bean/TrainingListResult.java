/*
 * Paged list of training classes, each with an id, a name, and required and completed periods.
 */
package com.valteza.gansu.bean;

import java.util.List;

public class TrainingListResult extends ListResult {

    public List<Data> data;

    public static class Data {
        public int id;
        public String name;
        public float standardPeriod; // 必修课
        public float completePeriod;

    }
}
