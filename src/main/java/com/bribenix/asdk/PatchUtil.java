/*
 * Downloads a binary patch, applies it to the installed APK through the native bsPatch, and hands
 * the result to the system installer. checkUpdate starts the download, and the DLManager listener
 * forwards progress to Unity as "updateApkProgress" events. When the download finishes, the
 * listener builds update.apk in the app's external files directory, checks it against the
 * installed package and opens the install screen. A failed download or failed check is reported as
 * progress -1.
 */
package com.bribenix.asdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.IDListener;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class PatchUtil {
    Activity mMainAct;
    static {
        // Loads the native library behind bsPatch when the class is first used; without it the
        // native call throws UnsatisfiedLinkError.
        System.loadLibrary("jnipatch");
    }
    public PatchUtil(Activity act){
        mMainAct = act;
    }


    /**
     * Writes to newPath the file made by applying the patch at patchPath to oldPath. It returns
     * nothing, so success is judged afterwards by matchesInstalledApp.
     */
    public native void bsPatch(String oldPath,String patchPath,String newPath);

    public boolean checkUpdate(String versionInfo) {

        // Removes a leftover update.patch from the external files directory before a new download.
        File file = new File(mMainAct.getExternalFilesDir("").getAbsolutePath(), "update.patch");
        if (file.exists()) {
            file.delete();
        }
        // Cancels whatever DLManager holds for versionInfo, then starts it again with the external
        // files directory as the target.
        DLManager.getInstance(mMainAct).dlCancel(versionInfo);
        DLManager.getInstance(mMainAct).dlStart(versionInfo, mMainAct.getExternalFilesDir("").getAbsolutePath(), new IDListener(){
            @Override
            public void onPrepare() {
            }

            @Override
            public void onStart(String fileName, String realUrl, int fileLength) {
            }

            @Override
            public void onProgress(int progress) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("prg", progress);
                UnityMsg.Instance().sendMsg(data, "updateApkProgress");
            }

            @Override
            public void onStop(int progress) {

            }

            @Override
            public void onFinish(File file) {
                //生成差分后APK的文件路径

                String oldApkSource=mMainAct.getApplicationInfo().sourceDir;
                // createNewApk always gives the same update.apk path, so each update reuses the
                // previous one's file.
                String newApkPath=createNewApk().getAbsolutePath();
                String patchStr=file.getAbsolutePath();
                //调用JNI 方法 完成差分包和合成
                bsPatch(oldApkSource,patchStr,newApkPath);
                File apkfile=new File(newApkPath); //新版本 apk
                // A patched file that cannot be parsed, or whose package name or signatures differ
                // from the running app, is deleted and reported as progress -1 instead of being
                // installed.
                if (!matchesInstalledApp(newApkPath)) {
                    apkfile.delete();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("prg", -1);
                    UnityMsg.Instance().sendMsg(data, "updateApkProgress");
                    return;
                }
                // Makes update.apk world-readable with mode 644. An exec failure is only printed,
                // and installation still goes ahead.
                String command = "chmod 644 " + newApkPath;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(command);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From SDK 23 the installer reads update.apk through the app's FileProvider.
                Uri uri = Build.VERSION.SDK_INT<Build.VERSION_CODES.M ? Uri.fromFile(apkfile)
                        : FileProvider.getUriForFile(mMainAct, mMainAct.getPackageName() + ".fileprovider", apkfile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                mMainAct.startActivity(intent); //安装新的应用APK


            }

            @Override
            public void onError(int status, String error) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("prg", -1);
                UnityMsg.Instance().sendMsg(data, "updateApkProgress");
            }
        });
        // Returns true once the download is started; results arrive only through the listener's
        // messages.
        return true;
    }
    /**
     * Reads the APK's signatures and compares them with the installed app's. Arrays.equals needs
     * the same signatures in the same order. A missing or empty signature list, or a different
     * package name, gives false.
     */
    private boolean matchesInstalledApp(String apkPath) {
        PackageManager pm = mMainAct.getPackageManager();
        try {
            PackageInfo current = pm.getPackageInfo(mMainAct.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo update = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (update == null || update.signatures == null || update.signatures.length == 0
                    || !mMainAct.getPackageName().equals(update.packageName)) {
                return false;
            }
            return Arrays.equals(current.signatures, update.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    //创建新版本的 apk
    private File createNewApk(){
        // If createNewFile fails, the error is only printed and the File is still returned.
        File newApk = new File(mMainAct.getExternalFilesDir("").getAbsoluteFile() ,"update.apk");
        if (!newApk.exists()){ //不存在 创建
            try {
                newApk.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newApk;
    }
}
