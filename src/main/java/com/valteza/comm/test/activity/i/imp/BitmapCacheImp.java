/*
 * Lazily created singleton that displays images through the shared ImageLoader. It reuses one
 * DisplayImageOptions for each combination of loading, empty-URI and failure placeholder
 * resources. When any of the three resource ids is 0 or negative, it falls back to the loader's
 * default options.
 */
package com.valteza.comm.test.activity.i.imp;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.comm.test.activity.i.BitmapCache;

import java.util.HashMap;
import java.util.Map;

public class BitmapCacheImp implements BitmapCache {

    private BitmapCacheImp() {}

    private static  BitmapCacheImp bitmapCacheImp;
    public static BitmapCacheImp getInstance() {
        if(bitmapCacheImp == null) {
            bitmapCacheImp = new BitmapCacheImp();
        }
        return bitmapCacheImp;
    }

    /**
     * ImageLoader.getInstance returns the library's singleton, the same one BaseCommInit
     * initializes.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    Map<String, DisplayImageOptions> displayImageOptionsMap = new HashMap<String, DisplayImageOptions>();

    @Override
    public void displayImage(String uri, ImageView imageView, int loadingResource, int emptyUriResource, int failResource) {
        if(loadingResource > 0 && emptyUriResource > 0 && failResource > 0) {
            DisplayImageOptions displayImageOptions;
            // The key joins the three ids, so 10, 20 and 30 give "10_20_30". Each distinct
            // combination builds its options once, and later calls reuse them.
            String key = getKey(loadingResource, emptyUriResource, failResource);
            if(displayImageOptionsMap.containsKey(key)) {
                displayImageOptions = displayImageOptionsMap.get(key);
            } else {
                displayImageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(loadingResource)
                        .showImageForEmptyUri(emptyUriResource)
                        .showImageOnFail(failResource)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .considerExifParams(true)
                        .build();
                displayImageOptionsMap.put(key, displayImageOptions);
            }
            imageLoader.displayImage(uri, imageView, displayImageOptions);
        } else {
            imageLoader.displayImage(uri, imageView);
        }
    }

    /**
     * The underscores keep combinations apart, so 1, 23, 4 gives "1_23_4" and 12, 3, 4 gives
     * "12_3_4".
     */
    private String getKey(int loadingResource, int emptyUriResource, int failResource) {
        return loadingResource + "_" + emptyUriResource + "_" + failResource;
    }
}
