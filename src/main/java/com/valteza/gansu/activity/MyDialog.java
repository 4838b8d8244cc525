/*
 * Shows a dialog with an optional title, text content, and either a positive/negative button pair
 * or a single neutral button. Callers chain the setters, which only store values, and then show
 * the fragment. onCreateView reads the stored values to fill the views and show or hide them, so a
 * setter called after the view exists does not change what is displayed. Each button click runs
 * its listener, if one is set, and then dismisses the dialog.
 */
package com.valteza.gansu.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.R;

public class MyDialog extends DialogFragment implements View.OnClickListener{
    private String mTitleString;
    private String mContentString;
    private String mPositiveString;
    private String mNegativeString;
    private String mNeutralString;

    private TextView mTitle,mContent;
    private Button mPositive,mNegative,mNeutral;

    private View mContentView;
    private OnClickPositiveListener mPositiveListener;
    private OnClickNegativeListener mNegativeListener;
    private OnClickNeutralListener mNeutralListener;


    /**
     * Each setter returns this so calls can be chained before the dialog is shown.
     */
    public MyDialog setTitle(String title){
        mTitleString = title;
        return this;
    }

    public MyDialog setContent(String content){
        mContentString = content;
        return this;
    }

    public MyDialog setPositive(String positive,OnClickPositiveListener listener){
        mPositiveListener = listener;
        mPositiveString = positive;
        return this;
    }

    public MyDialog setNegative(String negative,OnClickNegativeListener listener){
        mNegativeString = negative;
        mNegativeListener = listener;
        return this;
    }

    /**
     * 设置dialog的第三个button
     * @param neutral
     * @param listener
     * @return
     */
    public MyDialog setNeutral(String neutral,OnClickNeutralListener listener){
        mNeutralString = neutral;
        mNeutralListener = listener;
        return this;
    }

    /**
     * Wraps DialogFragment.setCancelable so it can be chained; false stops the back key and
     * outside taps from closing the dialog.
     */
    public MyDialog setCancelEnable(boolean isCancelable){
        setCancelable(isCancelable);
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is dropped and the window background made transparent, so only the
        // inflated layout's own background is visible. This is done before the fragment's view is
        // attached to the dialog, because window features must be requested before content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mContentView = inflater.inflate(R.layout.layout_my_dialog,container,false);
        mTitle = (TextView) mContentView.findViewById(R.id.dialog_title);
        mContent = (TextView) mContentView.findViewById(R.id.dialog_content);
        mPositive = (Button) mContentView.findViewById(R.id.dialog_positive);
        mNegative = (Button) mContentView.findViewById(R.id.dialog_negative);
        mNeutral = (Button) mContentView.findViewById(R.id.dialog_neutral);
        mTitle.setText(mTitleString == null ? "" : mTitleString);
        if (!StringUtils.isEmpty(mContentString)) {
            // Content containing a closing tag ("</") or a self-closing tag ("/>") is rendered as
            // HTML; anything else is shown as plain text.
            if (mContentString.indexOf("</") > -1 || mContentString.indexOf("/>") > -1) {
                mContent.setText(Html.fromHtml(mContentString));
            } else {
                mContent.setText(mContentString);
            }
        } else {
            // Empty content shows a placeholder, but the content row is hidden below in that case
            // anyway.
            mContent.setText("未知");
        }
        // Button texts may be null; unused buttons are hidden by the checks below.
        mPositive.setText(mPositiveString);
        mNegative.setText(mNegativeString);
        mNeutral.setText(mNeutralString);
        // The title and content rows collapse when their text is null or empty, which also hides
        // the placeholder set above.
        mContentView.findViewById(R.id.llty_dialog_title).setVisibility((StringUtils.isEmpty(mTitleString)) ? View.GONE : View.VISIBLE);
        mContentView.findViewById(R.id.llty_dialog_content).setVisibility((StringUtils.isEmpty(mContentString)) ? View.GONE : View.VISIBLE);

        // With no neutral text, the positive/negative row is shown and only those two buttons get
        // listeners. With neutral text, that row is hidden and only the neutral button is wired,
        // so the two modes never appear together.
        if (StringUtils.isEmpty(mNeutralString)){
            mNeutral.setVisibility(View.GONE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.VISIBLE);
            mPositive.setOnClickListener(this);
            mNegative.setOnClickListener(this);
        }else{
            mNeutral.setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.GONE);
            mNeutral.setOnClickListener(this);
        }



        return mContentView;
    }

    @Override
    public void onClick(View view) {
        // Every handled button calls its optional listener before dismiss(), so the listener runs
        // while the dialog is still attached.
        switch (view.getId()) {
            case R.id.dialog_positive:
                if (null != mPositiveListener) mPositiveListener.onClickPositive();
                dismiss();
                break;
            case R.id.dialog_negative:
                if (null != mNegativeListener) mNegativeListener.onClickNegative();
                dismiss();
                break;
            case R.id.dialog_neutral:
                if (null != mNeutralListener) mNeutralListener.onClickNeutral();
                dismiss();
                break;
        }

    }

    public interface OnClickPositiveListener{
        void onClickPositive();
    }

    public interface OnClickNegativeListener{
        void onClickNegative();
    }

    /**
     * 给第三个button设置的监听
     */
    public interface OnClickNeutralListener{
        void onClickNeutral();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
