/*
 * Platform video view with one optional listener, told of each start() and pause() call on this
 * view once the platform call has returned.
 */
package com.valteza.comm.lowlevel.videoviewcompat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * VideoView that tells its PlayPauseListener about every start() and pause(), including those
 * from the MediaController.
 */
public class VideoView extends android.widget.VideoView {

    /**
     * Null means no listener; start and pause then act exactly like the platform view.
     */
    private PlayPauseListener playPauseListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener playPauseListener) {
        this.playPauseListener = playPauseListener;
    }

    @Override
    public void start() {
        super.start();
        // The listener is called after the platform call, on the thread that called start().
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPause();
        }
    }

    /**
     * A single listener per view; setting a new one replaces the old.
     */
    public static interface PlayPauseListener {
        public void onVideoPlay();

        public void onVideoPause();
    }
}
