/*
 * Acts as the single bridge between the game and one PaySdk instance (created as GooglePay by
 * initGooglePay), passing requests and activity lifecycle calls on to it. Results go back to Unity
 * as UnityMsg.sendMsg calls with an event name and a map of fields. It also keeps a per-user file
 * of paid orders, grouped by channel id: paySuccessed adds an entry, deleteRecords removes
 * matches, and both go through getOrderRecords then saveRecords. That order matters because
 * saveRecords checks the recordsUnread flag set by the last read. initGooglePay should run first,
 * since it sets the record path and most forwarding calls need mPaySdk.
 */
package com.bribenix.asdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {

        /**
         * Created by the first Instance() call and shared by all later callers.
         */
        private static SDKManager sInstance;

        /**
         * Set only by initGooglePay. It is separate from mPaySdk.inited(), which pay and the
         * guarded calls check, while exitGame checks this one.
         */
        private boolean mInited = false;

        /**
         * Stays null until initGooglePay runs; the paySuccessed, deleteRecords, login, logout and
         * traceEvent paths use it without a null check.
         */
        private PaySdk mPaySdk;

        public boolean HasSdk() {
        return mPaySdk != null;
        }

        public PaySdk PaySdk() {
        return mPaySdk;
        }

        public static SDKManager Instance() {
        if( null == sInstance ) {
        sInstance = new SDKManager();
        }
        return sInstance;
        }

        public void initGooglePay( int playerId, Activity mainAct )
        {
        // Moves the record prefix from external storage into the app's files dir. For uid 42 the
        // file becomes <filesDir>/order_records.42; a file under the old prefix is still read as a
        // fallback and removed on the next save.
        OrderRecordFp = mainAct.getFilesDir() + File.separator + "order_records.";
        mPaySdk = new GooglePay();
        mPaySdk.init( mainAct, playerId );
        mInited = true;
        }

        public void pay(JSONObject order)
        {
        // Answers a request made before init at once with order id "" and code -1, so Unity gets a
        // payFailed reply instead of no reply.
        if(null == mPaySdk || !mPaySdk.inited())
        {
        payFailed("",-1,"sdk not inited yet");
        }
        else
        {
        mPaySdk.pay( order );
        }
        }

        /**
         * Both activity-result entry points forward to different PaySdk methods and do nothing
         * when no sdk exists.
         */
        public void activityResult(int requestCode, int resultCode,Intent intent)
        {
        if ( null != mPaySdk ) {
        this.mPaySdk.activityResult(requestCode, resultCode, intent);
        }
        }

        public void onActivityResult( int requestCode, int resultCode, Intent data )
        {
            Log.d( "Unity", "sdk onActivityResult ------------------------" );
        if ( null != mPaySdk ) {
        mPaySdk.onActivityResult( requestCode, resultCode, data );
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void exitGame()
        {
        // With no sdk set up, nothing else can handle exit, so the process is killed here; after
        // init, Unity gets an empty "exitGame" event and decides what to do.
        if(!mInited)
        {
        android.os.Process.killProcess(android.os.Process.myPid());
        return;
        }
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg(data, "exitGame");
        }

        public void paySuccessed(String uuid, int code, long userid )
        {
        final HashMap<String, Object> paySucc = new HashMap<String, Object>();
        paySucc.put("order_id", uuid);
        paySucc.put( "uid",userid);
        paySucc.put("commodity_id", code);
        // The order is written to disk before Unity hears of it, so the record exists by the time
        // the game reacts; it stays until deleteRecords matches it.
        addOrderRecord( mPaySdk.channelId, uuid, code, userid );
        UnityMsg.Instance().sendMsg(paySucc, "paySuccessed");
        }


        public void loginSuccess( String user_id, String session, boolean isGuest )
        {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("user_id",user_id);
        data.put("session", session);
        data.put("is_guest", isGuest );
        try {
        // GAME_CHANNEL comes from the main activity's manifest metadata, and is "NONE" when there
        // is no metadata or key. If the lookup throws, game_channel is left out but loginSuccess
        // is still sent.
        ActivityInfo info = mPaySdk.mainAct
        .getPackageManager()
        .getActivityInfo(mPaySdk.mainAct.getComponentName(),
        PackageManager.GET_META_DATA);
        String game_channel = info.metaData == null ? "NONE" : info.metaData.getString("GAME_CHANNEL","NONE");
        data.put( "game_channel", game_channel );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UnityMsg.Instance().sendMsg(data, "loginSuccess");
        }

        public void logoutSuccess()
        {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg(data, "logoutSuccess");
        }

        public void payFailed( String uuid, int code, String reason )
        {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("order_id", uuid);
        data.put("code", code);
        data.put("reason", reason);
        UnityMsg.Instance().sendMsg(data, "payFailed");
        }

        /**
         * Rewrites the whole file as {"<channelId>": ["<order json>", ...]}, unless the last
         * getOrderRecords could not read it whole: that file is left as it is. Once the write
         * succeeds, a record file under the legacy prefix is deleted, so data moves to the new
         * path. Errors go to Unity, not to the caller.
         */
        void saveRecords(long uid, HashMap<String, ArrayList<String>> records) {
        // recordsUnread belongs to the manager, not to a uid, so a failed read for one user also
        // blocks saving for another until a later getOrderRecords succeeds.
        if(recordsUnread)
        {
        return;
        }
        try {
        File file = new File( OrderRecordFp + String.valueOf(uid) );
        JSONObject json = new JSONObject(records);
        // An existing file is replaced, and the full JSON text of all channels is then written.
        if(file.exists())
        {
        file.delete();
        file.createNewFile();
        }
        FileOutputStream stream = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        writer.write(json.toString());
        writer.close();
        // This is reached only after the write and close succeed, so a failed write leaves the
        // legacy copy in place. The equals check matters before initGooglePay, when both prefixes
        // are the same and the legacy path is the file just written.
        File legacy = new File( LEGACY_ORDER_RECORD_FP + String.valueOf(uid) );
        if(!legacy.equals(file) && legacy.exists())
        {
        legacy.delete();
        }
        } catch (Exception e) {
        e.printStackTrace();
        UnityMsg.Instance().sendException(e.toString());
        }
        }

        /**
         * The prefix under external storage; OrderRecordFp starts with this value until
         * initGooglePay replaces it.
         */
        private static final String LEGACY_ORDER_RECORD_FP = Environment.getExternalStorageDirectory()+File.separator+"order_records.";
        String OrderRecordFp = LEGACY_ORDER_RECORD_FP;
        /**
         * True when the last getOrderRecords call failed part way; saveRecords then refuses to
         * write so a partial map cannot overwrite the file.
         */
        private boolean recordsUnread;
        public void addOrderRecord( int channelId,String orderid ,int shopId, long uid)
        {
        // Each order is stored as a JSON string with commodity_id and order_id. For channel 3,
        // order "a1" and shop 7, the file holds {"3":["<that string>"]}.
        HashMap<String , Object> order = new HashMap<String, Object>();
        order.put("commodity_id",shopId);
        order.put("order_id",orderid);
        String orderStr = new JSONObject(order).toString();

        try {
        HashMap<String , ArrayList<String>> records = getOrderRecords( uid );
        if(!records.containsKey(String.valueOf(channelId)))
        {
        records.put(String.valueOf(channelId), new ArrayList<String>());
        }
        // Duplicates are found by exact string match, so recording the same order twice writes the
        // file only once.
        if(records.get(String.valueOf(channelId)).contains(orderStr))
        {
        return;
        }
        else
        {
        records.get(String.valueOf(channelId)).add(orderStr);
        saveRecords(uid, records);
        }
        } catch (Exception e) {
        e.printStackTrace();
        UnityMsg.Instance().sendException(e.toString());
        }
        }

        public void rewardSuccess()
        {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg(data, "rewardSuccess");
        }

        public void rewardFailed(String str)
        {

        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("code", str);
        UnityMsg.Instance().sendMsg(data, "rewardFailed");
        }

        public void showAdvertisement(JSONObject ob) {
        if (null == mPaySdk || !mPaySdk.inited()) {
        rewardFailed("showAdvertisement is error");
        return;
        }
        mPaySdk.showAdvertisement(ob);
        }

        /**
         * Stored strings are matched through mPaySdk.compareOrderId, and only the current sdk's
         * channel list is searched. If that channel has no key, nothing is saved; if it has one,
         * the file is rewritten even when nothing matched.
         */
        public void deleteRecords( Long userid , String orderId) {
        HashMap<String , ArrayList<String>> records = getOrderRecords( userid );
        if(records.containsKey(String.valueOf(mPaySdk.channelId)))
        {
        ArrayList<String> matched = new ArrayList<>();
        for (String order : records.get(String.valueOf(mPaySdk.channelId))) {
        if(mPaySdk.compareOrderId(order,orderId))
        {
        matched.add(order);
        }
        }
        // Removal happens after the scan because removing from the list inside the for-each loop
        // would throw ConcurrentModificationException.
        for (String order : matched) {
        records.get(String.valueOf(mPaySdk.channelId)).remove(order);
        }
        saveRecords(userid, records);
        }

        }


        /**
         * Reads the file at the current path, or the legacy one if only that exists. A missing
         * file gives an empty map, and so does an empty file. On a read or parse error, keys read
         * so far are kept, the exception is sent to Unity and saveRecords keeps the file.
         */
        public  HashMap<String, ArrayList<String>> getOrderRecords(long uid) {
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        // Cleared on each call so that a successful read lifts the save block left by an earlier
        // failure.
        recordsUnread = false;
        File file = new File( OrderRecordFp + String.valueOf(uid) );
        // The legacy file is used only when the current-path file is missing; if both exist, the
        // current one wins.
        if(!file.exists())
        {
        File legacy = new File( LEGACY_ORDER_RECORD_FP + String.valueOf(uid) );
        if(legacy.exists())
        {
        file = legacy;
        }
        }
        try {

        if(!file.exists())
        {
        return map;
        }
        InputStream inputStream = new FileInputStream(file);


        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String receiveString;
        String content = "";
        // Lines are joined without newlines, which the JSON parser accepts.
        while ((receiveString = bufferedReader.readLine()) != null)
        {
        content += receiveString;
        }
        inputStream.close();

        // An empty file is read as "{}" and gives an empty map, instead of a parse error that
        // would set recordsUnread and block saving.
        if(content.equals(""))
        {
        content = "{}";
        }
        JSONObject json = new JSONObject(content);
        Iterator<String> keys = json.keys();
        while(keys.hasNext())
        {
        String key = keys.next();
        ArrayList<String> orders =new ArrayList<>();
        // Each key must hold an array; any other value throws, and the read counts as failed with
        // earlier keys kept.
        JSONArray orderJsons = json.getJSONArray(key);
        for (int i = 0; i < orderJsons.length(); i++) {
        orders.add(orderJsons.getString(i));
        }

        map.put(key, orders);
        }

        } catch (Exception e) {
        // The partial map is still returned, so addOrderRecord may append to it, but saveRecords
        // will skip the write.
        recordsUnread = true;
        e.printStackTrace();
        UnityMsg.Instance().sendException(e.toString());
        }
        return map;
        }


        /**
         * Unlike the guarded calls further down, login, logout and traceEvent call mPaySdk
         * directly, so initGooglePay must have run first.
         */
        public void login(String s)
        {
        mPaySdk.login(s);
        }

        public void logout(String s)
        {
        mPaySdk.logout(s);
        }
        public  void traceEvent(String s)
        {
        mPaySdk.traceEvent(s);
        }

        public void requestPermissionResult(int requestCode, String[] per, int[] grantResults)
        {
        if(mPaySdk != null)
        mPaySdk.requestPermissionResult(requestCode, per, grantResults );
        }

        /**
         * With no sdk, the problem is reported through sendException rather than as a named event.
         */
        public void showUserInfo(String userj ) {
        if( null != mPaySdk )
        {
        mPaySdk.showUserInfo( userj );
        }
        else
        {
        UnityMsg.Instance().sendException("sdk not inited yet");
        }
        }

        /**
         * Each lifecycle hook writes bracketing lines under the "Unity" log tag and forwards only
         * when an sdk exists, so calls before init are logged and dropped.
         */
        public void onBackPressed()
        {
            Log.d( "Unity", "sdk onBackPressed ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onBackPressed();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onNewIntent(Intent intent)
        {
            Log.d( "Unity", "sdk onNewIntent ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onNewIntent(intent);
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onRestart()
        {
            Log.d( "Unity", "sdk onRestart ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onRestart();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onStop()
        {
            Log.d( "Unity", "sdk onStop ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onStop();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onResume()
        {
            Log.d( "Unity", "sdk onResume ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onResume();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onPause()
        {
            Log.d( "Unity", "sdk onPause ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onPause();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onConfigurationChanged(Configuration newConfig)
        {
            Log.d( "Unity", "sdk onConfigurationChanged ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onConfigurationChanged(newConfig);
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        public void onStart()
        {
            Log.d( "Unity", "sdk onStart ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onStart();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        /**
         * The "user" field holds JSON text. It is parsed and stored on mPaySdk.user before
         * userUpdate receives the whole payload. A parse error only prints a stack trace, and
         * nothing is forwarded or sent to Unity.
         */
        public void userUpdate(JSONObject userj) {
        try {
        JSONObject user = new JSONObject( userj.getString("user") );
        if (null != mPaySdk) {
        mPaySdk.user = user;
        mPaySdk.userUpdate( userj );
        }
        } catch ( JSONException e ) {
        e.printStackTrace();
        }
        }

        public void onDestroy()
        {
            Log.d( "Unity", "sdk ondestroy ------------------------" );
        if (null != mPaySdk) {
        mPaySdk.onDestroy();
        }
            Log.d( "Unity", "-------------------------------------------" );
        }

        // 打开个人账号中心
        public void openAccountCenter(JSONObject ob) {
        // These feature calls return silently when the sdk is missing or not ready, whereas pay
        // and showAdvertisement send a failure event.
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.openAccountCenter();
        }

        public void share(JSONObject ob) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.share( ob );
        }

        public void bindAccount( JSONObject ob ) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.bindAccount( ob );
        }


        // 绑定账号成功
        public void bindSuccess() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg( data, "bindSuccess" );
        }

        // 绑定账号失败
        public void bindFail() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg( data, "bindFail" );
        }

        // 分享成功
        public void shareSuccess() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg( data, "shareSuccess" );
        }

        // 分享失败
        public void shareFail() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg( data, "shareFail" );
        }

        public void gotProducts(HashMap<String,Object> products) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        // The product map is nested under a single "products" key rather than spread into the
        // payload.
        data.put( "products", products );
        UnityMsg.Instance().sendMsg( data, "gotProducts" );
        }

        public void openAiHelp(JSONObject data) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.openAiHelp(data);
        }

        public void languageTranslation(JSONObject data) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.languageTranslation(data);
        }

        // 翻译成功
        public void transSucc( String text ) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put( "text", text );
        UnityMsg.Instance().sendMsg( data, "transSucc" );
        }

        // 翻译失败
        public void transFail() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        UnityMsg.Instance().sendMsg( data, "transFail" );
        }

        // 打开下载
        public void openDownLoad(JSONObject data) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.openDownLoad(data);
        }

        // 关闭下载
        public void closeDownLoad(JSONObject data) {
        if (mPaySdk == null || !mPaySdk.inited()) {
        return;
        }
        mPaySdk.closeDownLoad(data);
        }

        }
