/*
 * Sets up shared services for the app. init creates a Config backed by the context's string
 * resources, with no database directory, and then calls initImageLoader. That method builds the
 * default image options, constructs the object cache, skin manager, async helper and HTTP helper,
 * and initializes the ImageLoader singleton that BitmapCacheImp displays through.
 */
package com.valteza.comm.test;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.valteza.comm.cache.imp.SimpleDiscCache;
import com.valteza.comm.config.Config;
import com.valteza.comm.net.imp.ReplaceIPHttpHelper;
import com.valteza.comm.net.imp.SimpleAsyncHelper;
import com.valteza.comm.skin.imp.SimpleSkinManager;
import com.valteza.comm.test.activity.i.imp.ObjectCacheImp;

public class BaseCommInit {

    public void init(final Context context) {
        new Config() {
            @Override
            public String getString(int resId) {
                return context.getString(resId);
            }

            @Override
            public String getDatabaseDir() {
                return null;
            }
        };

        initImageLoader(context);

    }

    public static void initImageLoader(Context context) {


        // The app icon serves as the loading, empty-URI and failure placeholder. Images are cached
        // in memory and on disc, EXIF orientation is honored, and images are stretched to the
        // exact target size.
        DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(context.getApplicationInfo().icon)
                .showImageForEmptyUri(context.getApplicationInfo().icon)
                .showImageOnFail(context.getApplicationInfo().icon)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        // None of these created objects is kept here.
        new ObjectCacheImp(context);
        new SimpleSkinManager(context);
        new SimpleAsyncHelper();
        new ReplaceIPHttpHelper(new SimpleDiscCache(context.getCacheDir()), context);

        // Loader threads run two steps below normal priority and keep one size per image in
        // memory. Disc files are named by an MD5 of the URI, and the newest queued task runs first
        // (LIFO).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultDisplayImageOptions)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }
}
