/*
 * Keeps the current server session id in a static field backed by private SharedPreferences, so it
 * survives restarts.
 */
package com.valteza.gansu.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.valteza.gansu.MyApplication;

public class GlobalSession {

    private static final String SESSION_ID = "sessionId";
    public static final String TAG = "GlobalSession";

    private static String sessionId = null;

    /**
     * Updates memory and disk together; commit writes synchronously before returning.
     */
    public synchronized static void updateSessionId(String sessionId){
        GlobalSession.sessionId = sessionId;
        SharedPreferences mSharedPreferences = MyApplication.application.getSharedPreferences(TAG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SESSION_ID, sessionId);
        editor.commit();
    }

    /**
     * Reads preferences only while the field is null, then serves the cached value.
     */
    public static String getSessionId(){
        if( sessionId == null ) {
            SharedPreferences mSharedPreferences = MyApplication.application.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            sessionId = mSharedPreferences.getString(SESSION_ID,"");
        }
        return sessionId;
    }
}
