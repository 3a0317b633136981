/*
 * Abstract base for the channel SDK adapters. It holds the state they share and declares the
 * lifecycle, account and store hooks each adapter implements. init must run first, since it stores
 * the activity and channel id the adapters build on. pay keeps the request in payInfo so the
 * purchase callback can read it later.
 */
package com.bribenix.asdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import org.json.JSONObject;

public abstract class PaySdk {
    public int channelId;
    /**
     * Set by the subclass once its store connection is ready; GooglePay returns it from inited().
     */
    public boolean inited = false;
    /**
     * Holds the most recent pay request and is replaced on each call.
     */
    public JSONObject payInfo;
    public Activity mainAct;
    public JSONObject user;
    public String currency;

    public static int UUT_ENTER_GAME = 0;
    public static int UUT_LEVEL_UP = 1;
    public static int UUT_CREATE_USER = 2;

    public abstract void onStart();

    public abstract void onRestart();

    public abstract void onPause();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onNewIntent(Intent intent);

    public abstract void onBackPressed();

    public abstract void onStop();

    public abstract void openAiHelp(JSONObject paras);

    public abstract void languageTranslation(JSONObject paras);

    public abstract void traceEvent(String paras);

    public abstract void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults);


    public abstract void userUpdate(JSONObject paras);

    public abstract void openDownLoad(final JSONObject paras);

    public abstract void closeDownLoad(JSONObject paras);

    public abstract void share(JSONObject paras);


    public abstract void login(String paras);


    /**
     * Optional hook whose default does nothing.
     */
    public void showAdvertisement(JSONObject paras) {
    }

    public abstract void logout(String paras);

    public abstract void showUserInfo(String paras);

    public abstract void openAccountCenter();

    public abstract void bindAccount(JSONObject bindData);

    public abstract void onDestroy();

    public void init(Activity main, int id) {
        channelId = id;
        mainAct = main;
    }

    public void pay(JSONObject obj) {
        payInfo = obj;
    }

    public abstract Boolean inited();

    /**
     * These default handlers only log; adapters override them when they need activity results.
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity-activity-restult", "--------------------");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity-onactivity-restult", "--------------------");
    }

    public abstract void onResume();

    public abstract boolean compareOrderId(String orderIdStr, String orderIdSdk);

    public abstract void getProductInfos(final JSONObject paras);
}
