/*
 * Bridges a Unity game to native Android features. Unity calls the public methods with a JSON
 * string, and most of them parse it and forward it to the SDKManager singleton; a JSONException
 * goes back to Unity through UnityMsg.sendException. Lifecycle callbacks run the superclass first
 * and then notify SDKManager. The image flow has several steps: getPhoto stores the request
 * settings in fields, checks runtime permissions, then opens the camera or the gallery. Results
 * come back through onActivityResult into photoOnActivityResult, which may crop first and then
 * decodes and saves a PNG, reporting the path with a "backPhoto" message. The fields set by
 * getPhoto must stay unchanged until that result arrives.
 */
package com.bribenix.ngp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bribenix.asdk.PatchUtil;
import com.bribenix.asdk.SDKManager;
import com.bribenix.asdk.UnityMsg;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity's player activity extended with the bridge methods; the per-request photo state lives in
 * instance and static fields, not in the intents.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Request codes 1 to 3 are for activity results, while CAMERA_OK and STORAGE_OK are for
     * permission results. The two are delivered through different callbacks, so the shared values
     * 1 and 2 do not collide. NONE is 0, the same value as Activity.RESULT_CANCELED.
     */
    public static final int NONE = 0; // 无结果
    public static final int PHOTOHRAPH = 2;// 拍照
    public static final int PHOTOCROP = 1;// 裁剪
    public static final int PHOTORESOULT = 3;// 选择结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int CAMERA_OK = 1; //相机权限ID
    public static final int STORAGE_OK = 2; //文件读写权限

    /**
     * mImgUri is the camera output target and mCutUri is the crop output file. getPhoto clears
     * both to null before each new request.
     */
    private Uri mImgUri,mCutUri; //原始图片 相册
    /**
     * Static, so these paths are shared by every instance. getPhoto sets them, and SaveBitmap
     * writes to UnityUsePicturePath inside the UnityPersistentDataPath folder.
     */
    private static String UnityPersistentDataPath;// 数据保存路径
    private static String UnityUsePicturePath;// 使用图片全路径

    /**
     * These initial values only apply until the first getPhoto call. getPhoto sets both flags to
     * true when the JSON leaves them out.
     */
    private boolean isCrop = false;//是否需要剪切
    private boolean isScaleBitmap = false;//是否需要缩放

    /**
     * Output size passed to the crop activity as outputX and outputY. getPhoto resets it to 300
     * when the keys are absent.
     */
    private int cropImgWidth = 300; // 剪切宽度
    private int cropImgHeight = 300; // 剪切高度

    /**
     * 初始化activity时候
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result reaches both handlers. photoOnActivityResult sends a "backPhoto"
        // message with an empty path for any result code 0 or any request code other than 1 to 3,
        // and that includes results from SDK requests.
        photoOnActivityResult(requestCode,resultCode,intent); // 获取相关
        SDKManager.Instance().onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        SDKManager.Instance().onDestroy();
    }

    /**
     * 获取国家
     */
    public String getNation(){
        // Uses the default locale's country code, which is an empty string when the locale has no
        // country.
        return Locale.getDefault().getCountry();
    }

    public boolean isLowMemory(){
        // lowMemory is set by the system when available memory is at or below its low-memory
        // threshold.
        MemoryInfo memoryInfo = getAvailableMemory();
        return memoryInfo.lowMemory;
    }

    /**
     * 获取可用内存的大小
     */
    public MemoryInfo getAvailableMemory() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo mi = new MemoryInfo();
        // getMemoryInfo fills the passed object in place, so a new MemoryInfo is made for each
        // call.
        am.getMemoryInfo(mi);
        return mi;
    }

    /**
     * 安卓初始化(沟通+渠道)
     */
    public void init(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // The value is not used, but getInt throws when channel_id is missing or not an int.
            // That aborts init before the update check and reports the exception.
            jobj.getInt("channel_id");
            String patchPath = jobj.getString("check_update");
            // An empty check_update means there is no patch source, so Unity is told right away
            // that no Android update is running.
            if(patchPath == null || patchPath.equals("")) {
                UnityMsg.Instance().sendMsg(new HashMap<String, Object>(),"noandroidUpdating"); //非渠道服 调用
            } else {
                PatchUtil patchutil = new PatchUtil(this);
                // A "noandroidUpdating" message is only sent when checkUpdate returns false. When
                // it returns true, this method sends nothing.
                if (!patchutil.checkUpdate(patchPath)) {
                    UnityMsg.Instance().sendMsg(new HashMap<String, Object>(),"noandroidUpdating");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Sends the exception text to Unity so the game can react instead of waiting for a
            // reply that never comes.
            UnityMsg.Instance().sendException(e.toString());
        }
    }
    /**
     * 获取充值信息
     */
    public void getProductInfos(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // Without an SDK the request is dropped and nothing is sent back to Unity.
            if(SDKManager.Instance().HasSdk()){
                SDKManager.Instance().PaySdk().getProductInfos(jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * 加入群组
     * @param jsonStr 含加密的key值
     */
    public void joinGroup(String jsonStr) {
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            Intent intent = new Intent();
            // Builds a deep-link URI whose embedded URL is already percent-encoded. The key from
            // the JSON is appended as-is as the last query value, so a missing key throws
            // JSONException before any activity starts.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+jobj.getString("key")));
            try {
                // startActivity throws when no installed app handles the link. The exception is
                // swallowed, so Unity gets no reply in that case.
                startActivity(intent);
            } catch (Exception e) {
                // 未安装手Q或安装的版本不支持
            }
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * 启动Sdk支付
     * @param jsonStr 统一格式{}
     */
    public void pay(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // Only JSON parsing happens here; what the payment does with the object and how it
            // answers Unity is up to SDKManager.
            SDKManager.Instance().pay(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * Show the advertisement
     * @param jsonStr 统一格式{}
     */
    public void showAdvertisement(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().showAdvertisement(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * 提供SDK用户升级
     * @param jsonStr 统一格式{}
     */
    public void userUpdate(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().userUpdate(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * 返回查询记录 -----------》Unity NGP
     * @param jsonStr 统一格式{}
     */
    public void checkRecords(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // uid must be a number that fits a long. The map returned for it is sent unchanged
            // under the "records" key of a "checkedRecords" message.
            HashMap<String,ArrayList<String>> ret = SDKManager.Instance().getOrderRecords(jobj.getLong("uid")); // 根据玩家Id ---> 返回订单信息
            HashMap<String, Object> resultDic = new HashMap<String, Object>();
            resultDic.put("records", ret);
            UnityMsg.Instance().sendMsg(resultDic, "checkedRecords");
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * sdk返回后删除指定订单
     * @param jsonStr
     */
    public void deleteRecords(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // Both uid and order_id are required; if either is missing, nothing is deleted and the
            // exception is reported.
            SDKManager.Instance().deleteRecords(jobj.getLong("uid"),jobj.getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * 调用SDK登录接口
     * @param jsonStr 统一格式{}
     */
    public void login(String jsonStr){
        // The raw string is passed on without parsing, so malformed JSON is not reported by this
        // class for login, traceEvent, logout or showUserInfo.
        SDKManager.Instance().login(jsonStr);
    }


    /**
     * 埋点-事件分析-Taging
     * @param jsonStr 统一格式{}
     */
    public void traceEvent(String jsonStr){
        SDKManager.Instance().traceEvent(jsonStr);
    }

    /**
     * SDK登出或者显示登录 取决于SDK是否有登录界面
     * @param jsonStr 统一格式{}
     */
    public void logout(String jsonStr){
        SDKManager.Instance().logout(jsonStr);
    }

    /**
     * SDK与NGP的登出链接***
     * @param jsonStr 统一格式{}
     */
    public void showUserInfo(String jsonStr){
        SDKManager.Instance().showUserInfo(jsonStr);
    }

    /***
     * 通过sdk开发者选择的模式实现(分享)
     * @param jsonStr 统一格式{}
     */
    public void share(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().share(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * SDK -> Uid 绑定 NGP SDK账号
     * @param jsonStr 统一格式{}
     */
    public void bindAccount(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().bindAccount(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    /**
     * NGP Service
     * @param jsonStr 统一格式{}
     */
    public void openAiHelp(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().openAiHelp(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    public void openDownLoad(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().openDownLoad(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    public void closeDownLoad(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().closeDownLoad(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    public void openAccountCenter(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().openAccountCenter(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }

    public void languageTranslation(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            SDKManager.Instance().languageTranslation(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityMsg.Instance().sendException(e.toString());
        }
    }
//////SDK部分方法////////////////////////
/*
onActivityResult：据需要转接Android Activity回调中的onActivityResult方法；
onDestroy：需要转接Android Activity回调中的onDestroy方法；
onNewIntent：需要转接Android Activity回调中的onNewIntent方法；
onBackPressed：根据需要转接Android Activity回调中的onBackPressed方法；
onRequestPermissionResult：6.0以上系统添加敏感权限时，需要转接Android Activity回调中的onRequestPermissionResult;
onStop：根据需要转接Android Activity回调中的onStop方法；
onResume：根据需要转接Android Activity回调中的onResume方法；
onPause：根据需要转接Android Activity回调中的onPause方法;
onConfigurationChanged：根据需要转接Android Activity回调中的onConfigurationChanged方法;
onStart：根据需要转接Android Activity回调中的onStart方法;
onRestart：根据需要转接Android Activity回调中的onRestart方法;
*/

    /**
     * 回调（申请6.0权限列表）-photo-camera
     * 注意 不知道申请返回（）与Unity的冲突
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The photo handler runs first, then SDKManager; both receive every permission result
        // whatever its request code.
        photoOnRequestPermissionsResult(requestCode,permissions,grantResults);
        SDKManager.Instance().requestPermissionResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onStop(){
        // Each lifecycle override below calls the superclass first so Unity's player updates its
        // state before the SDK is notified.
        super.onStop();
        SDKManager.Instance().onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
        SDKManager.Instance().onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        SDKManager.Instance().onPause();
    }

    // 不清楚是否会被使用
    @Override
    public void onConfigurationChanged(final Configuration newConfig){
        // Forwarded in addition to the superclass handling, so both Unity and the SDK see the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        SDKManager.Instance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart(){
        super.onStart();
        SDKManager.Instance().onStart();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        SDKManager.Instance().onRestart();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        SDKManager.Instance().onNewIntent(intent);
    }

    // sdk有接管broken情况下返回按键
    @Override
    public void onBackPressed(){
        // The superclass back handling runs before the SDK is notified.
        super.onBackPressed();
        SDKManager.Instance().onBackPressed();
    }

    /**
     * 在安卓层创建对话框
     * @param jsonStr json声明{title label1 label2 callback1 callback2 msg}---》
     */
    public void showDialog(final String jsonStr){
        // When an SDK is present, jsonStr is ignored and the call becomes a back press for the
        // SDK; otherwise a native dialog is built from the JSON.
        if(SDKManager.Instance().HasSdk()){
            SDKManager.Instance().onBackPressed();
        } else {
            // 未使用统一格式
            this.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    try {
                        JSONObject jobj = new JSONObject(jsonStr);
                        // Every key is optional. Missing labels fall back to "sure" and "cancel",
                        // and a missing callback name becomes empty, which means no message is
                        // sent for that button.
                        String title = jobj.has("title") ? jobj.getString("title") : "";
                        String labelSure = jobj.has("sure_label") ? jobj.getString("sure_label") : "sure";
                        String labelCancel =jobj.has("cancel_label")?  jobj.getString("cancel_label") : "cancel";
                        final String surecb = jobj.has("sure_callback")? jobj.getString("sure_callback") : "";
                        final String cancelcb = jobj.has("cancel_callback")? jobj.getString("cancel_callback") : "";
                        String msg = jobj.has("msg") ? jobj.getString("msg") : "";

                        // 通过listener确定
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the constant of the tapped button. Each non-empty
                                // callback name is used as the Unity message name, with an empty
                                // payload.
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE: // sure
                                        if(!surecb.isEmpty())
                                            UnityMsg.Instance().sendMsg(new HashMap<String, Object>(),surecb);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE: // cancel
                                        if(!cancelcb.isEmpty())
                                            UnityMsg.Instance().sendMsg(new HashMap<String, Object>(),cancelcb);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainActivity.this);
                        normalDialog.setTitle(title);
                        normalDialog.setNegativeButton(labelCancel, dialogListener);
                        normalDialog.setPositiveButton(labelSure, dialogListener);
                        normalDialog.setMessage(msg);

                        // 显示
                        normalDialog.create().show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UnityMsg.Instance().sendException(e.toString());
                    }
                }
            });
        }
    }

    /**
     * 获取照片
     * @param jsonStr 统一格式{
     *         basePath: string //保存目录
     *         imgName: string //图片名字
     *         type: string //“photo”/“camera”
     * }
     */
    public void getPhoto(String jsonStr){
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            // type, basePath and imgName are required. basePath is stored before imgName is read,
            // so a missing imgName leaves the new basePath in place while the exception is
            // reported.
            String type = jobj.getString("type");
            UnityPersistentDataPath = jobj.getString("basePath");
            //照片名字
            String imgName =  jobj.getString("imgName");

            // Options default to crop on, half-scale on and a 300 by 300 crop when the keys are
            // absent.
            isCrop = jobj.has("openCrop")? jobj.getBoolean("openCrop") : true;
            isScaleBitmap = jobj.has("isScaleBitmap")? jobj.getBoolean("isScaleBitmap") : true;
            cropImgWidth = jobj.has("cropImgWidth")? jobj.getInt("cropImgWidth") : 300; // 剪切宽度
            cropImgHeight = jobj.has("cropImgHeight")?jobj.getInt("cropImgHeight") : 300;// 剪切高度
            // For example, basePath "/files" and imgName "a.png" give "/files/a.png", the file
            // SaveBitmap later writes.
            UnityUsePicturePath = UnityPersistentDataPath +"/"+ imgName;

            // 统一判断变量
            mImgUri = null;
            // Clearing both URIs keeps a result handler from reusing a file from an earlier
            // request.
            mCutUri= null;

            showLog("getPhoto=====type="+type+"UnityPersistentDataPath="+UnityPersistentDataPath+" UnityUsePicturePath="+UnityUsePicturePath+ " imgName="+imgName+" isCrop"+isCrop+" isScaleBitmap"+isScaleBitmap+" cropImgWidth"+cropImgWidth+" cropImgHeight"+cropImgHeight);

            // Any type other than "photo" or "camera" does nothing and sends no reply.
            if(type.equals("photo")){ // 需要到指定图片
                checkPhoto();
            } else if(type.equals("camera")){ // 需要打开相机
                checkCamera();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            UnityMsg.Instance().sendException(ex.toString());
        }
    }
    /**
     * 打开相机前需要相机权限 android 6
     */
    public void checkCamera(){
        // Camera capture needs CAMERA plus both storage permissions. If any one is missing, all
        // three are requested under CAMERA_OK, and openCamera then runs from
        // photoOnRequestPermissionsResult instead of here.
        showLog("getPhoto==checkCamera Permission");

        // SDK_INT above LOLLIPOP_MR1 means Android 6.0 (API 23) or later. That is where runtime
        // permissions and checkSelfPermission/requestPermissions exist.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){ // 是否为安卓6.0及以上
            //android 6.0以上
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //当前没有打开camera权限，申请权限。
                requestPermissions(
                        new String[] {
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, CAMERA_OK);

            } else {
                //当前已经有权限
                openCamera();
            }
        } else{
            //android 6.0以下
            openCamera();
        }
    }
    /**
     * 选择相册
     */
    public void checkPhoto(){
        showLog("getPhoto==checkPhoto Permission");
        // Same version gate as checkCamera, but only the two storage permissions are needed. They
        // are requested under STORAGE_OK.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){ // 是否为安卓6.0及以上
            //android 6.0以上
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //当前没有打开权限集（读写），申请权限。
                requestPermissions(
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, STORAGE_OK);

            } else {
                //当前已经获得权限
                openPhoto();
            }
        } else{
            //android 6.0以下
            openPhoto();
        }
    }
    /**
     * 打开相机、相册前的权限请求的发回调
     * 注意 不知道申请返回（）与Unity的冲突
     */
    public void photoOnRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        if(requestCode==STORAGE_OK){
            // Only grantResults[0] is checked: WRITE_EXTERNAL_STORAGE for STORAGE_OK, CAMERA for
            // CAMERA_OK. A denial only logs, so Unity receives no "backPhoto" message.
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //当前已经授权
                openPhoto();
            } else {
                showLog("getPhoto==onRequestPermissionsResult===android.permission.WRITE_EXTERNAL_STORAGE === No authorization");
            }
        } else if(requestCode==CAMERA_OK){
            // An empty grantResults array, given when the request is interrupted, counts as not
            // granted and only logs.
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //当前已经授权
                openCamera();
            } else {
                showLog("getPhoto==onRequestPermissionsResult===android.permission.CAMERA === No authorization");
            }
        }
    }
    /**
     * 从相机获取
     */
    public void openCamera(){
        // capture new image
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is "temp_" plus the 14-digit time from getNowTime. needCreate is false, so only
        // the File object is built and the camera app writes the file itself.
        File imgFile = createFile("temp_"+getNowTime()+".png",false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以上 通过uri操作文件（给以读写权限）
            mImgUri = getImageContentUri(imgFile);
        } else {
            mImgUri = Uri.fromFile(imgFile);
        }

        showLog("getPhoto==openCamera=====mImgUri="+(mImgUri!=null?mImgUri.getPath():"null")+"===imgFile==="+(imgFile!=null?imgFile.getPath():"null"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
        // These flags give the camera app temporary access to mImgUri so it can write the capture
        // there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The capture result comes back through onActivityResult with PHOTOHRAPH; the image is in
        // mImgUri, not in the result intent.
        startActivityForResult(intent, PHOTOHRAPH);
    }

    /**
     * 从相册获取
     */
    public void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Picks from the shared image collection; the chosen item's content URI comes back in the
        // result intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);//手机中图片
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     *Map    key类型String,值类型String
     * path----图片路径
     * 数据回传
     */
    public void photoOnActivityResult(int requestCode, int resultCode, Intent data) {

        showLog("getPhoto==photoOnActivityResult == requestCode="+requestCode+ "  resultCode="+resultCode);
        // A cancelled camera, picker or crop (result code 0) always reports an empty path,
        // whatever the request code.
        if (resultCode == NONE) {
            backPhotoPath("");
            return;
        }
        // A gallery pick either goes to the crop step or reports the picked file's own path. In
        // the no-crop case nothing is copied into basePath, so isScaleBitmap has no effect.
        if (requestCode == PHOTORESOULT) {
            // 获取图片信息

            if(data ==null){
                backPhotoPath("");
                return;
            }
            Uri originalUri = data.getData(); // 获得图片的uri
            showLog("getPhoto==photoOnActivityResult===photo===isCrop="+isCrop+"==originalUri="+(originalUri!=null?originalUri.getPath():""));
            if(isCrop)
                cropPhoto(originalUri, true);
            else {
                ContentResolver cr = this.getContentResolver();
                try {
                    MediaStore.Images.Media.getBitmap(cr, originalUri);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                String[] proj = {MediaStore.Images.Media.DATA};
                // Queries the DATA column to turn the content URI into a file path. A null cursor
                // reports an empty path.
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);// 将uri转换为实际路径
                if(cursor ==null){
                    backPhotoPath("");
                    return;
                }
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The first row is read; a picked URI points at one image, so one row is expected.
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                cursor.close();
                backPhotoPath(path);
            }
        }
        else if(requestCode == PHOTOHRAPH) {
            showLog("getPhoto==photoOnActivityResult====camera==isCrop="+isCrop+"==mImgUri="+(mImgUri!=null?mImgUri.getPath():""));
            // The camera output in mImgUri becomes the crop source, and the crop result arrives
            // later with PHOTOCROP.
            if(isCrop)
                cropPhoto(mImgUri, true);
            else {
                try {
                    // trySaveBitmap sends its own "backPhoto" message once the image is saved. An
                    // empty path is reported here only when the URI cannot be opened.
                    trySaveBitmap(mImgUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    backPhotoPath("");
                }
            }
        }
        else if(requestCode == PHOTOCROP) {
            showLog("getPhoto==photoOnActivityResult====photo crop====mCutUri="+(mCutUri!=null?mCutUri.getPath():""));
            // After a crop, Unity may get two messages: "backPhoto" with the saved copy's path
            // from SaveBitmap, then "backCropPhotoPath" with the crop file path.
            try {
                trySaveBitmap(mCutUri);
                if(mCutUri!=null)
                    backCropPhotoPath(mCutUri.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            // Any other request code, such as an SDK request, is reported as an empty photo path.
            backPhotoPath("");
        }
    }

    /**
     * 图片裁剪
     * @param uri 需裁剪图片的地址
     * @param isProt 预留：横向/竖向自适应（当前未使用）
     */
    private  void cropPhoto(Uri uri, boolean isProt) {
        // Asks a crop activity for a square (aspect 1:1) result scaled to cropImgWidth by
        // cropImgHeight.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropImgWidth);
        intent.putExtra("outputY", cropImgHeight);

        intent.putExtra("noFaceDetection", true);
        // With return-data false, the cropped image is written to the EXTRA_OUTPUT file instead of
        // being returned as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        // The crop output file is made fresh under DCIM/Camera, with any existing file of that
        // name deleted first. Its file URI stays in mCutUri for the PHOTOCROP result.
        mCutUri = Uri.fromFile(createFile("tempCrop_"+getNowTime()+".png",true));
        // Asks the media scanner to index the source image before cropping.
        Intent intentBc = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intentBc.setData(uri);
        this.sendBroadcast(intentBc);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCutUri);

        startActivityForResult(intent, PHOTOCROP);
    }

    /**
     * 尝试存贮bitmap
     * @param imgUri
     * @throws FileNotFoundException
     */
    public void trySaveBitmap(Uri imgUri) throws FileNotFoundException {
        // A null URI gives a null stream and then a null bitmap. In that case nothing is saved and
        // no message is sent.
        InputStream stream = imgUri == null? null : getContentResolver().openInputStream(imgUri);
        // decodeStream returns null when the data is not a decodable image; that case is handled
        // the same way as a null URI.
        Bitmap bitmap =  stream == null? null : BitmapFactory.decodeStream(stream);
        try {
            if (stream != null) stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();}

        showLog("getPhoto==trySaveBitmap=======imgUri="+(imgUri==null?"":imgUri.getPath())+"==bitmap=="+bitmap);
        //解析cupUri_______成bitmap_
        if (bitmap != null) {
            try {
                // SaveBitmap reports the saved path to Unity; an IOException from it is only
                // logged.
                SaveBitmap(bitmap);
            } catch (IOException ex) {
                ex.printStackTrace();}
        }
    }
    /**
     * 保存[bitmap --> png]
     * @param bitmap
     * @throws IOException
     */
    public void SaveBitmap(Bitmap bitmap) throws IOException{
        FileOutputStream stream = null;
        String fileName =  UnityUsePicturePath;
        try {// 根据路径获取文件的文件流
            // mkdir creates only the last directory, so the parent of basePath must already exist.
            // Otherwise the file cannot be opened and the game gets an empty path.
            File folder = new File(UnityPersistentDataPath);
            // mkdir creates only the last directory, so the parent of basePath must already exist;
            // otherwise the file can't be opened and the game gets an empty path.
            if(!folder.exists())
            { folder.mkdir();}
            // FileOutputStream replaces any existing file at this path, so a repeated imgName
            // overwrites the earlier image.
            stream = new FileOutputStream(fileName);
        } catch(FileNotFoundException e)
        {
            e.printStackTrace();//打印异常信息
            backPhotoPath("");
            return;
        }
        // bitmap 以PNG格式、质量100写入stream
        if(isScaleBitmap)
        {
            // PNG is lossless, so the quality value 100 has no effect on the output. Scaling
            // halves each side, for example 1080 by 1920 becomes 540 by 960.
            scaleBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // 释放相关流
        try {
            stream.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e)
        {
            e.printStackTrace(); }
        // The path is reported only after flush and close, so Unity can read the finished file.
        backPhotoPath(fileName);
    }

    /**
     * 缩放图片为原来的一半
     * @param bitmap
     */
    public Bitmap  scaleBitmap(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.setScale(0.5f,0.5f);
        // The filter argument true smooths the downscaled pixels; the new bitmap's size is taken
        // from the source size times the matrix scale.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,true);
    }

    /**
     * 生成File
     * @param name 文件名
     * @param needCreate 是否执行创建判断
     */
    public File createFile(String name,boolean needCreate){
        // The temporary camera and crop files live in the shared DCIM/Camera folder, not in
        // Unity's data path.
        File file =  new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera/"+name);
        if(!needCreate)
            return file;

        try {
            // Deleting and then creating leaves an empty file at the path. A failure only logs and
            // still returns the File.
            if(file.exists())
            {file.delete();}
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 通过按权限的方式获取到Uri
     * @param imageFile
     */
    public Uri getImageContentUri(File imageFile) {
        Uri uri;
        // Below Android 7.0 a plain file URI can still be shared with the camera app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(imageFile);
        }
        else{
            // Only DISPLAY_NAME is set, so the new row is named after imageFile.
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            // insert returns the content uri of a new MediaStore row named after the file. The
            // media store chooses its path: since Android 10 an app may not set the DATA column.
            uri =  getApplication().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        // ContentResolver.insert can return null, and that null then becomes the camera's
        // EXTRA_OUTPUT.
        return uri;
    }

    /**
     * 得到YYYYMMDDHHmmss 作为时间戳
     */
    public String getNowTime(){
        // The 14-digit pattern has one-second resolution, so two calls in the same second give the
        // same name. Locale.CHINA fixes how the digits are formatted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * 回传路径 （原始路径、复制到Unity使用路径）
     * @param backUrl missing type==>比如png
     */
    public void backPhotoPath(String backUrl){
        HashMap<String,Object> resultDic = new HashMap<String,Object>();
        // An empty path is how every failure and cancellation is reported to Unity.
        resultDic.put("path",backUrl);
        UnityMsg.Instance().sendMsg(resultDic,"backPhoto"); // method name
    }

    /**
     *  得到切后的路径
     * @param backCropUrl
     */
    public void backCropPhotoPath(String backCropUrl){
        HashMap<String,Object> resultDic = new HashMap<String,Object>();
        // Sent under a different message name than backPhotoPath so Unity can tell the crop file
        // apart from the saved copy.
        resultDic.put("path",backCropUrl);
        UnityMsg.Instance().sendMsg(resultDic,"backCropPhotoPath");
    }

    /**
     * 打印方法
     * @param str
     */
    public void showLog(String str){
        // Every message uses the tag "Unity", so logcat can be filtered on that tag.
        Log.d("Unity",str);
    }

}
