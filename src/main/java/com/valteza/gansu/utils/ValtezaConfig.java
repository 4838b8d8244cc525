/*
 * Extends Config with abstract getters for the host and storage paths. getInstance casts the
 * shared Config instance, so it throws ClassCastException if that instance is not a ValtezaConfig.
 */
package com.valteza.gansu.utils;

import com.valteza.comm.config.Config;

public abstract class ValtezaConfig extends Config {

    public static ValtezaConfig getInstance(){
        return (ValtezaConfig)config;
    }

    //取主域名
    public abstract String getHost();
    //取下载资源目录
    public abstract String getDownloadPath();
    public abstract String getCoursewareDownloadPath();
    public abstract String getResourceDownloadPath();
    public abstract String getBookDownloadPath();
    public abstract String getAttachmentPath();
    public abstract String getHomePath();
    public abstract String getCachePath();

}
