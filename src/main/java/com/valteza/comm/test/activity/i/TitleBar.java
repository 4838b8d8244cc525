/*
 * Holds only a nested contract for a title bar view: a title, three menu areas filled from view
 * collections, and the backing view.
 */
package com.valteza.comm.test.activity.i;

import android.view.View;

import java.util.Collection;

/**
 * 标题栏
 */
public interface TitleBar {

    public static interface TitleBarView<T extends View> {

        public void setTitle(CharSequence title);

        public void initLeftMenu(Collection<View> views);

        public void initRightMenu(Collection<View> views);

        public void initTitleMenu(Collection<View> views);

        public T getView();
    }
}
