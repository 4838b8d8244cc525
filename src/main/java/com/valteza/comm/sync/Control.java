package com.valteza.comm.sync;

/**
 * 任务控制接口: 停止与删除
 */
public interface Control {

    /**
     * 停止任务
     */
    void stop();

    /**
     * 删除任务及其产生的数据
     */
    void delete();
}
