/*
 * Holds a parsed app-version reply: a result code plus a list of version entries, each with type,
 * code, name, upgrade notes, download path and a force-update value.
 */
package com.valteza.gansu.bean;

import java.io.Serializable;
import java.util.List;

public class AppVersionResult {
    private static final long serialVersionUID = 1L;

    public int resultCode;
    public List<Details> result;

    public static class Details implements Serializable {
        private static final long serialVersionUID = 1L;

        public String type;
        public String verionCode;
        public String verionName;
        public String remark; // 升级说明
        public String downloadPath;
        public int forceUpdate;
    }
}
