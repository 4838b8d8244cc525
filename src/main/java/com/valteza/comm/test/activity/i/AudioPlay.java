/*
 * Contract for an audio player keyed by URI. prepare loads a URI and reports load progress through
 * PrepareListener, and isPrepare tells when play may start. play starts playback with a
 * StopListener, while stop and getDuration act on the same URI.
 */
package com.valteza.comm.test.activity.i;

/**
 * 播放器操作，**播放是异步的，播放之前最好先进行加载**
 */
public interface AudioPlay {

    public static final String AUDIOPLAY_SERVICE = "audioplay_service";

    /**
     * 加载音频数据，准备播放，确保播放前已经成功执行了加载
     * @param uri 音频地址
     */
    public void prepare(String uri, PrepareListener prepareListener);

    /**是否已经加载完成，才可以启动播放*/
    public boolean isPrepare(String uri);

    /**
     * 播放，**需要先prepare,等prepare完成，再执行play
     */
    public void play(String uri, StopListener stopListener);


    /**
     * 停止
     */
    public void stop(String uri);

    /**
     * 获取时长
     */
    public long getDuration(String uri);

    public static interface PrepareListener {
        public void progress(String uri, int progress);
    }

    public static interface StopListener {
        public void stop();
    }

}
