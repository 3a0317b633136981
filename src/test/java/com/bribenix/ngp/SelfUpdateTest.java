/*
 * Tests the self-update that init starts when check_update holds a URL. The activity downloads a
 * bsdiff patch and applies it to the installed APK, which gives update.apk in the external files
 * directory. It sends progress as "updateApkProgress" prg values: 100 once the download is done,
 * and -1 on any failure. The result is kept only if its package name and signature match the
 * installed app; then it is opened for install through the file provider, and otherwise it is
 * deleted. Making patches needs a bsdiff program on the PATH.
 */
package com.bribenix.ngp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest extends GameTestBase {

    /**
     * The signature that the installed app is given, which an update must match.
     */
    private static final Signature OURS = new Signature("0a0b0c");

    private File installed;
    private File update;

    @Before
    public void installedApp() {
        // Robolectric can't read APK signatures: the test stands in for the system's part.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {OURS};
        // The installed APK that patches are made from and applied to.
        installed = new File(activity.getApplicationInfo().sourceDir);
        // Where the activity writes the patched APK.
        update = new File(activity.getExternalFilesDir(""), "update.apk");
    }

    /** Makes a patch from the installed APK to newApk with Debian's bsdiff; returns its URL. */
    private String patchFrom(byte[] newApk) throws Exception {
        File target = File.createTempFile("new", ".apk", activity.getCacheDir());
        File patch = File.createTempFile("update", ".patch", activity.getCacheDir());
        Files.write(target.toPath(), newApk);
        // bsdiff must exit with 0, or the test fails before the activity is called.
        assertEquals(0, new ProcessBuilder("bsdiff", installed.getPath(), target.getPath(), patch.getPath())
                .inheritIO().start().waitFor());
        // A file: URI, so the activity downloads from the local disk.
        return patch.toURI().toString();
    }

    /**
     * Sets the package name and signature that the package manager reports for the archive at
     * update.apk's path.
     */
    private void downloaded(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(update.getPath(), info);
    }

    private void checkUpdate(String url) throws Exception {
        // Clears messages so that progress() sees only this run.
        UnityPlayer.sent.clear();
        activity.init(new JSONObject().put("channel_id", 1).put("check_update", url).toString());
    }

    private static List<Integer> progress() throws Exception {
        List<Integer> progress = new ArrayList<>();
        for (String message : received("updateApkProgress")) {
            progress.add(new JSONObject(message).getInt("prg"));
        }
        return progress;
    }

    @Test
    public void aPatchServedHereBecomesTheUpdateAndIsInstalled() throws Exception {
        byte[] newApk = Files.readAllBytes(installed.toPath());
        // Changes the middle byte and appends text, so the patch has to carry both a change and
        // growth.
        newApk[newApk.length / 2] ^= 0x5a;
        newApk = (new String(newApk, StandardCharsets.ISO_8859_1) + "version 2").getBytes(StandardCharsets.ISO_8859_1);
        downloaded(activity.getPackageName(), OURS);
        checkUpdate(patchFrom(newApk));

        // One progress value of 100, then the update file equals the new APK byte for byte and is
        // opened for install with the APK MIME type through the "update" path of the file
        // provider.
        assertEquals(Arrays.asList(100), progress());
        assertArrayEquals(newApk, Files.readAllBytes(update.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.bribenix.ngp.fileprovider/update/update.apk", install.getDataString());
    }

    @Test
    public void anUpdateOfAnotherSignatureOrPackageIsDeleted() throws Exception {
        String url = patchFrom("another app".getBytes(StandardCharsets.US_ASCII));
        for (String packageName : new String[] {activity.getPackageName(), "com.other.app"}) {
            // The installed package name with a different signature, and another package name with
            // the right signature: both are rejected.
            downloaded(packageName, packageName.equals("com.other.app") ? OURS : new Signature("0d0e0f"));
            checkUpdate(url);
            // The patch applies (100), but the check then sends -1, deletes the file and starts no
            // install.
            assertEquals(Arrays.asList(100, -1), progress());
            assertFalse(update.exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aFailedDownloadOrACorruptPatchSendsMinusOne() throws Exception {
        // A patch file that doesn't exist fails the download, so only -1 is sent, with no 100.
        checkUpdate(new File(installed.getParentFile(), "missing.patch").toURI().toString());
        assertEquals(Arrays.asList(-1), progress());

        File corrupt = File.createTempFile("corrupt", ".patch", activity.getCacheDir());
        // The text starts with the bsdiff header but has no readable body, so the download
        // completes (100) and applying fails (-1), leaving no update file and no install.
        Files.write(corrupt.toPath(), "BSDIFF40 and then nothing that bzip2 reads".getBytes(StandardCharsets.US_ASCII));
        checkUpdate(corrupt.toURI().toString());
        assertEquals(Arrays.asList(100, -1), progress());
        assertFalse(update.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
