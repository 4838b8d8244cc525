/*
 * Hosts the main screen: a header title, a three-page ViewPager and a CommonTabLayout kept in sync
 * with it, so choosing a tab moves the pager and swiping the pager updates the tab and the title.
 * Titles, icon ids and tab entries are prepared in onCreate before any view exists, onViewCreated
 * wires the pager and tabs, and onActivityCreated runs an upgrade check against a separate
 * endpoint. When the server lists a newer Android build, a dialog offers to queue the APK for
 * background download.
 */
package com.valteza.gansu.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.BuildConfig;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.MyDialog;
import com.valteza.gansu.api.ClientApi;
import com.valteza.gansu.bean.AppVersionResult;
import com.valteza.gansu.utils.AppHelper;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainFragment extends Fragment {
    private CommonTabLayout mTabLayout;
    private String[] mTitles;
    private ViewPager mViewPager;
    private MyPagerAdapter mPagerAdapter;
    private TextView tv_title;

    /**
     * Indexed in step with mTitles: entry i of each array belongs to tab i, so all three arrays
     * must keep the same length and order.
     */
    private int[] mIconUnSelectIds = {R.mipmap.tab_course_unselect, R.mipmap.tab_notice_unselect, R.mipmap.tab_mine_unselect};
    private int[] mIconSelectIds = {R.mipmap.tab_course_select, R.mipmap.tab_notice_select, R.mipmap.tab_mine_select};
    /**
     * Filled in onCreate with one TabEntity per title and handed to the tab layout in
     * initTabLayout.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<CustomTabEntity>();

    SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (!MainFragment.this.isAdded())
                return;

        }
    };

    private SyncTaskHelper syncTaskHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService(SyncTaskHelper.SYNCTASK_SERVICE);

        // The titles drive the page count, the tab count and the header text.
        mTitles = new String[]{getString(R.string.my_course), getString(R.string.notice), getString(R.string.personal_center)};
        // Created before any view and attached in onViewCreated; it is given the activity's
        // support fragment manager rather than this fragment's child manager.
        mPagerAdapter = new MyPagerAdapter(getActivity().getSupportFragmentManager());

        // Loops over mTitles.length, so adding a title without matching icon ids would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnSelectIds[i]));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (CommonTabLayout) view.findViewById(R.id.main_tab);
        mViewPager = (ViewPager) view.findViewById(R.id.vp_main);
        tv_title = (TextView) view.findViewById(R.id.tv_title);

        // With three pages and a limit of three, every page stays created while swiping instead of
        // being rebuilt.
        mViewPager.setOffscreenPageLimit(mTitles.length);
        mViewPager.setAdapter(mPagerAdapter);
        initTabLayout();
    }

    /**
     * checkAppVersion needs getActivity() for the cookie store and the installed package info, so
     * it runs once the activity is created.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 检查版本信息，升级
        checkAppVersion();
    }

    /**
     * Links both directions: tab selection sets the pager item, and page selection sets the
     * current tab and the header title by the same index.
     */
    private void initTabLayout() {
        mTabLayout.setTabData(mTabEntities);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTabLayout.setCurrentTab(position);
                tv_title.setText(mTitles[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starts on the first page and sets the title directly so the header is filled without
        // waiting for a page-change callback.
        mViewPager.setCurrentItem(0);
        tv_title.setText(mTitles[mViewPager.getCurrentItem()]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for that
     * position yet, so each page is built on first need.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the notice page, 2 the personal page, and 0 or any other value falls
            // through to the course list.
            switch (position) {
                case 1:
                    return new NoticeFragment();
                case 2:
                    return new PersonalFragment();
            }
            return new MyCoursesFragment();
        }
    }

    /**
     * Built lazily on the first version check against the upgrade base URL and reused by later
     * checks on this fragment instance.
     */
    ClientApi clientApi = null;

    /**
     * Requests the version list on the io scheduler, then on the main thread picks the first
     * Android entry newer than the installed versionCode and shows a dialog whose download button
     * queues the APK through syncTaskHelper; request errors go to an empty handler and are
     * dropped.
     */
    private void checkAppVersion() {
        if (clientApi == null) {
            ClearableCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(MainFragment.this.getString(R.string.appUpgradeUrl))
                .client(new OkHttpClient.Builder().addNetworkInterceptor(httpLoggingInterceptor).cookieJar(cookieJar).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
            clientApi = retrofit.create(ClientApi.class);
        }

        clientApi.checkAppVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<AppVersionResult>() {
                @Override
                public void call(final AppVersionResult t) {
                    // Stops if the fragment was detached while waiting, since the rest needs the
                    // activity and the child fragment manager.
                    if (isDetached())
                        return;

                    if (t != null && t.resultCode == 0 && t.result != null) {
                        boolean hasNewVerion = false;
                        int verionCode = 0;
                        String verionName = "";
                        String remark = "";
                        String downloadPath = "";
                        // The type match ignores case, so "Android" counts; with installed code 20
                        // and listed codes 18 and 21, the loop skips 18 and breaks at 21, while an
                        // unparsable code is printed and skipped.
                        for (AppVersionResult.Details details : t.result) {
                            if ("android".equals(details.type.toLowerCase())) {
                                try {
                                    verionCode = Integer.parseInt(details.verionCode);
                                    if (verionCode > getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode) {
                                        hasNewVerion = true;
                                        verionName = details.verionName;
                                        remark = details.remark;
                                        downloadPath = details.downloadPath;
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (hasNewVerion) {
                            final String _verionCode = verionCode + "";
                            final String _verionName = verionName;
                            final String _remark = remark;
                            final String _downloadPath = downloadPath;
                            MyDialog myDialog = new MyDialog();
                            myDialog.setContent("发现新版本 " + _verionName + "\n更新内容：" + _remark)
                                .setPositive(getString(R.string.download), new MyDialog.OnClickPositiveListener() {
                                    @Override
                                    public void onClickPositive() {
                                        String appName = getActivity().getPackageName();
                                        // The file name is the last package segment plus the
                                        // version code, e.g. x.y.app with code 21 gives app21.apk
                                        // in the configured download directory.
                                        appName = appName.substring(appName.lastIndexOf(".") + 1);

                                        AppHelper.downloadAPP(syncTaskHelper, "下载“" + getString(R.string.app_name) + "”APP",
                                            _downloadPath, new File(new File(ValtezaConfig.getInstance().getDownloadPath()), appName + _verionCode + ".apk").getPath());
                                        Toast.makeText(getActivity(), "已添加后台下载", Toast.LENGTH_LONG).show();
                                    }
                                }).setNegative("取消", null)
                                .show(getChildFragmentManager(), "");
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
    }

    /**
     * Adapts one title and its selected and unselected icon resource ids to the CustomTabEntity
     * interface that CommonTabLayout reads.
     */
    class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }
}
