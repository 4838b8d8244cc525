package com.valteza.comm.test.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a progress view until the content is shown. Subclasses inflate their content in
 * onCreateView, return super.onCreateView, and hand the content to setContentView in
 * onActivityCreated. The state survives view re-creation and may be changed before any view exists.
 */
public class ProgressFragment extends Fragment {

    private View progressView;
    private FrameLayout contentContainer;
    private TextView emptyView;

    private boolean contentShown = false;
    private boolean contentEmpty = false;
    private boolean networkError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(context);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentContainer = new FrameLayout(context);
        root.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        // Taps do nothing unless the network error text is shown.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkError) {
                    refresh();
                }
            }
        });
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies any state that was set before this view existed.
        updateViews();
        return root;
    }

    /**
     * Replaces the content; call it once onCreateView has run, e.g. in onActivityCreated.
     */
    public void setContentView(View view) {
        // Throws NullPointerException before onCreateView, because contentContainer is still null.
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    /**
     * false shows the progress view, true the content (or the empty view when the content is empty).
     */
    public void setContentShown(boolean shown) {
        contentShown = shown;
        updateViews();
    }

    public void setContentEmpty(boolean empty) {
        contentEmpty = empty;
        updateViews();
    }

    /**
     * true replaces progress and content by the empty view saying the network failed; a tap on it
     * calls refresh().
     */
    public void setNetworkError(boolean error) {
        networkError = error;
        updateViews();
    }

    /**
     * Reloads the data; subclasses override it and call super first, which clears the network
     * error.
     */
    public void refresh() {
        // Clearing the error shows the progress view again unless the content is already shown.
        setNetworkError(false);
    }

    private void updateViews() {
        // emptyView is created last, so a non-null emptyView means all three views exist. Before
        // that, only the flags change.
        if (emptyView == null) {
            return;
        }
        // networkError wins over both flags: shown true, empty false and error true show only the
        // empty view, with the error text.
        progressView.setVisibility(contentShown || networkError ? View.GONE : View.VISIBLE);
        contentContainer.setVisibility(contentShown && !contentEmpty && !networkError ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(networkError || (contentShown && contentEmpty) ? View.VISIBLE : View.GONE);
        emptyView.setText(networkError ? "网络连接失败，点击重试" : "暂无数据");
    }
}
