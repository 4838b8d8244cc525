/*
 * Lets the signed-in user change their password from three password fields, a show-password
 * checkbox and a submit button. Submit is enabled only while all three fields are non-empty.
 * onCreate subscribes to the current-user query so mUser is filled before any submit. ButterKnife
 * binds the views in onCreateView and unbinds them in onDestroyView. On submit, Click checks that
 * the two new passwords match and are 6 to 20 characters, then resetUserPassWord sends MD5 hashes
 * of the old and new passwords with the session id; on result code 0 it updates the local user row
 * and finishes the activity.
 */
package com.valteza.gansu.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.gansu.R;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.Result;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.MD5Util;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ResetPasswordFragment extends Fragment {
    @BindView(R.id.et_old_password)
    EditText et_old_password;
    @BindView(R.id.et_new_password)
    EditText et_new_password;
    @BindView(R.id.et_ensure_password)
    EditText et_ensure_password;
    @BindView(R.id.tv_error)
    TextView tv_error;
    @BindView(R.id.btn_submit)
    Button btn_submit;
    /**
     * Root view inflated in onCreateView; ButterKnife binds the annotated fields against it.
     */
    private View mContentView;
    /**
     * Created once in onCreate and shown while an update request runs; onCompleted or onError
     * dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private BriteDatabase mBriteDatabase;
    /**
     * Latest user emitted by the current-user query; while it is still null the update request
     * sends user id -1.
     */
    private User mUser;
    /**
     * Opened in onCreate and cancelled in onDestroyView.
     */
    private Subscription QueryCurrentUserSubscription;
    private Subscription mUpdatePwdSubscription;
    /**
     * Returned by ButterKnife.bind; onDestroyView uses it to null the bound view fields and drop
     * the click listener.
     */
    Unbinder mBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = AppHelper.getProgressDialog(getActivity(), false);
        mBriteDatabase = MySQLiteManager.getInstance().getBriteDatabase();
        // Observed on the main thread, so mUser is written on the same thread that reads it in
        // resetUserPassWord.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(mBriteDatabase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_resetpassword, container, false);
        mBinder = ButterKnife.bind(this, mContentView);
        // The checkbox is not a bound field; checking it switches all three fields between visible
        // and masked input together.
        CheckBox checkBox = (CheckBox) mContentView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeVisible(et_old_password, isChecked);
                changeVisible(et_new_password, isChecked);
                changeVisible(et_ensure_password, isChecked);
            }
        });
        // All three fields are empty when the view is created, so submit starts disabled; the
        // watchers below recompute the state after every edit.
        setCanClickSubmitButton(false);
        // Only afterTextChanged does work, so EditTextChanged reads each field's text after the
        // edit has been applied.
        et_old_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextChanged();
            }
        });
        et_new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextChanged();
            }
        });
        et_ensure_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextChanged();
            }
        });


        return mContentView;
    }


    /**
     * Visible mode sets only the visible-password variation, while masked mode combines the text
     * class with the password variation; the cursor is then moved to the end of the existing text.
     */
    private void changeVisible(EditText editText, boolean isChecked) {
        //显示密码
        editText.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //设置光标位置
        Editable text = editText.getText();
        Selection.setSelection(text, text.length());
    }

    /**
     * Clickability and selected state are always set together, so the button's selected look
     * matches whether a tap is accepted.
     */
    private void setCanClickSubmitButton(boolean canClick) {
        btn_submit.setClickable(canClick);
        btn_submit.setSelected(canClick);
    }

    /**
     * Checks only that each field has at least one character: old "abc", new "" and confirm "x"
     * keep submit disabled. Matching and length are checked later in Click.
     */
    private void EditTextChanged() {
        String oldPassword = getOldPassword();
        String newPassword = getNewPassword();
        String ensurePassword = getEnsurePassword();
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(ensurePassword)) {
            setCanClickSubmitButton(true);
        } else {
            setCanClickSubmitButton(false);
        }
    }

    /**
     * Each getter returns the empty string when its field is null, as after unbind, instead of
     * dereferencing it.
     */
    private String getEnsurePassword() {
        return et_ensure_password == null ? "" : et_ensure_password.getText().toString();
    }

    private String getNewPassword() {
        return et_new_password == null ? "" : et_new_password.getText().toString();
    }

    private String getOldPassword() {
        return et_old_password == null ? "" : et_old_password.getText().toString();
    }


    /**
     * Reached through the debouncing listener set up by the generated view binding; btn_submit is
     * the only id routed here.
     */
    @OnClick({R.id.btn_submit})
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.btn_submit://提交
                String password = getNewPassword();
                String ensurePassword = getEnsurePassword();

                // Mismatch is tested before length, so "abc" against "abd" gets the mismatch
                // message, while "abcde" typed twice passes this test and fails the 6 to 20 length
                // check. Only these failures write tv_error; a passing submit leaves the old error
                // text until the server answers.
                if (password != null && !password.equals(ensurePassword)) {
                    tv_error.setText("两次新密码不一致");
                } else if (password != null && (password.length() < 6 || password.length() > 20)) {
                    tv_error.setText("新密码长度错误，不是6-20位");
                } else {
                    resetUserPassWord();
                }
                break;
        }
    }


    /**
     * Runs the request on the io scheduler and delivers callbacks on the main thread. The old and
     * new passwords are MD5-hashed before sending, and mUser.userId() is narrowed to int.
     */
    private void resetUserPassWord() {
        mProgressDialog.setMessage("修改中...");
        mProgressDialog.show();
        mUpdatePwdSubscription = ClientApiProvider.getInstance().getClientApi().updatePwd(mUser == null ? -1 : (int)mUser.userId(), GlobalSession.getSessionId(), MD5Util.getMD5String(getOldPassword()), MD5Util.getMD5String(getNewPassword()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        // A call ends with either onCompleted or onError, so one of the two
                        // dismisses the dialog.
                        mProgressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), getString(R.string.networkErr),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        if (result != null) {
                            String msg;
                            // Code 0 is success: the local row is updated and the host activity
                            // finished. Code 12 gets its own old-password message, and every other
                            // code gets the generic failure message.
                            if (result.resultCode == 0) {
                                msg = "修改密码成功";
                                ContentValues cv = new ContentValues();
                                cv.put("passWord", getNewPassword());
                                // The local row is selected by mUser.id(), while the request used
                                // mUser.userId().
                                User.updateUser(mBriteDatabase, cv, mUser.id());
                                getActivity().finish();
                            } else if (12 == result.resultCode) {
                                msg = "旧密码错误";
                            } else {
                                msg = "修改失败";
                            }
                            Toast.makeText(getActivity(), msg,Toast.LENGTH_SHORT).show();
                            // Success clears tv_error; a failure shows the same message as a toast
                            // and in tv_error. A null result changes nothing.
                            tv_error.setText(result.resultCode == 0 ? "" : msg);
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Cancelling both subscriptions before unbinding stops late callbacks from reaching views
        // whose fields are about to be nulled, and it drops an update still in flight.
        if(QueryCurrentUserSubscription != null && !QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        if(mUpdatePwdSubscription != null && !mUpdatePwdSubscription.isUnsubscribed()) {
            mUpdatePwdSubscription.unsubscribe();
        }
        mBinder.unbind();
        super.onDestroyView();
    }
}
