package com.valteza.comm.test.activity.i;

import android.widget.ImageView;

/**
 * 图片加载与缓存
 */
public interface BitmapCache {

    /**
     * 显示图片，三个资源id都大于0时使用它们作为加载中、空地址、失败时的图片
     */
    public void displayImage(String uri, ImageView imageView, int loadingResource, int emptyUriResource, int failResource);
}
