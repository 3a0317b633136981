/*
 * Tests MainActivity's dialog, photo and group-join calls under Robolectric, checking what the
 * game receives through GameTestBase's received and last. Every photo test follows one flow.
 * getPhoto asks for permissions, and the test grants them by calling onRequestPermissionsResult
 * itself. The test then answers the gallery, crop or camera activity that was started with
 * receiveResult. Finally it reads the saved file's path from the last "backPhoto" message. Dialog
 * buttons are pressed through click, which idles the main looper so any work they post has run
 * before the test checks messages.
 */
package com.bribenix.ngp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.bribenix.asdk.SDKManager;
import com.bribenix.asdk.UnityMsg;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogPhotoGroupTest extends GameTestBase {

    /**
     * One grant for each permission in the longest request (camera plus two storage permissions);
     * the same array also answers the two-permission storage request.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED};

    /**
     * Presses a button of the newest alert dialog, then runs the main looper's pending work so the
     * button's message has been sent before the caller checks.
     */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a photo, and the system grants the permissions that MainActivity requests. */
    private ShadowActivity.IntentForResult getPhoto(String type, boolean crop, String basePath, int requestCode,
            String... permissions) throws Exception {
        // A device has its camera folder.
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        // Crop size 120 by 120 is what the crop test later expects as outputX and outputY.
        activity.getPhoto(new JSONObject().put("type", type).put("basePath", basePath)
                .put("imgName", type + ".png").put("openCrop", crop).put("cropImgWidth", 120).put("cropImgHeight", 120)
                .toString());
        // MainActivity must have asked for exactly these permissions, in this order, under this
        // request code before the test grants them.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertArrayEquals(permissions, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        // The gallery or camera request that the granted permissions started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Encodes a blank bitmap of the given size as PNG bytes, which the tests hand back as crop or
     * camera output.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap saved(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // The first four bytes of the PNG signature show that the photo was saved as PNG, whatever
        // the file name says.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void showDialogSendsEachButtonsCallbackUnlessAnSdkIsThere() throws Exception {
        activity.showDialog("{\"title\":\"Quit?\",\"msg\":\"Saved.\",\"sure_label\":\"Yes\",\"cancel_label\":\"No\","
                + "\"sure_callback\":\"onQuit\",\"cancel_callback\":\"onStay\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title, message and both button labels are joined into one string, so a single assertion
        // checks all four.
        assertEquals("Quit? Saved. Yes No", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage() + " "
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button sends an empty JSON object under the name given as sure_callback.
        assertEquals(Arrays.asList("{}"), received("onQuit"));
        activity.showDialog("{\"cancel_callback\":\"onStay\"}");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("{}"), received("onStay"));

        // With no sure_callback, the positive button sends nothing, and the truncated JSON sends
        // one exception. That gives 3 messages in all: onQuit, onStay and the exception.
        activity.showDialog("{\"cancel_callback\":\"onStay\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        activity.showDialog("{\"title\":");
        assertEquals(3, UnityPlayer.sent.size());
        assertTrue(received(UnityMsg.EXCEPTION).get(0).startsWith("org.json.JSONException"));

        // Once an SDK is initialised, showDialog shows nothing: the count of shown dialogs stays
        // the same.
        SDKManager.Instance().initGooglePay(1, activity);
        int shown = ShadowDialog.getShownDialogs().size();
        activity.showDialog("{\"title\":\"Quit?\"}");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPickedPhotoIsCroppedAndSavedAtHalfSize() throws Exception {
        // The "photo" type asks only for the two storage permissions, under STORAGE_OK, and then
        // opens a gallery pick.
        ShadowActivity.IntentForResult gallery = getPhoto("photo", true, activity.getFilesDir().getPath(),
                MainActivity.STORAGE_OK, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery returns the picked image's URI, and the activity then starts a crop activity
        // for that image.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The crop asks for a 1:1 aspect ratio and a 120 by 120 output, taken from cropImgWidth
        // and cropImgHeight.
        assertEquals(Arrays.asList(1, 1, 120, 120), Arrays.asList(crop.getIntExtra("aspectX", 0),
                crop.getIntExtra("aspectY", 0), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0)));
        // The test writes the cropped image itself into the file that the crop intent names as its
        // output, then reports success with no data.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(cropped.getPath())) {
            out.write(png(120, 120));
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);

        // The saved path is basePath joined with imgName.
        String path = last("backPhoto").getString("path");
        assertEquals(new File(activity.getFilesDir(), "photo.png").getPath(), path);
        // The 120-pixel crop is saved 60 pixels wide, that is, at half size.
        assertEquals(60, saved(path).getWidth());
        assertEquals(cropped.getPath(), last("backCropPhotoPath").getString("path"));
    }

    /**
     * The "camera" type asks for the camera permission plus both storage permissions, under
     * CAMERA_OK.
     */
    private ShadowActivity.IntentForResult capture(String basePath) throws Exception {
        return getPhoto("camera", false, basePath, MainActivity.CAMERA_OK, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Makes an 80 by 40 PNG the content of the camera's output URI, so that the activity can read
     * it after a RESULT_OK that carries no data.
     */
    private void captured(ShadowActivity.IntentForResult capture) {
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(png(80, 40)));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void aCapturedPhotoIsSavedWithoutCrop() throws Exception {
        ShadowActivity.IntentForResult capture = capture(activity.getFilesDir().getPath());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        captured(capture);

        String path = last("backPhoto").getString("path");
        assertEquals(new File(activity.getFilesDir(), "camera.png").getPath(), path);
        // An 80-pixel-wide capture is saved 40 pixels wide, so the halving applies without a crop
        // too.
        assertEquals(40, saved(path).getWidth());

        // A basePath whose parent is missing can't be written to: the game gets an empty path.
        captured(capture(new File(activity.getFilesDir(), "no/such").getPath()));
        assertEquals("", last("backPhoto").getString("path"));
    }

    @Test
    public void aCancelledResultSendsAnEmptyPathAndADeniedPermissionNothing() throws Exception {
        Intent camera = capture(activity.getFilesDir().getPath()).intent;
        // A cancelled camera result still sends backPhoto, with an empty path.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("", last("backPhoto").getString("path"));

        // Rebuilds the activity and clears the SDK and all messages, so the denial check starts
        // from nothing sent.
        startGame();
        activity.getPhoto("{\"type\":\"photo\",\"basePath\":\"/x\",\"imgName\":\"a.png\"}");
        // After a denied storage permission, no gallery pick is started and the game gets no
        // message at all.
        activity.onRequestPermissionsResult(MainActivity.STORAGE_OK, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(UnityPlayer.sent.isEmpty());
    }

    @Test
    public void joinGroupOpensTheGroupLinkWithTheKey() throws Exception {
        // The key ends the link URL-encoded, so "&k=k42" appears as "%26k%3Dk42".
        activity.joinGroup("{\"key\":\"k42\"}");
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=") && link.endsWith("%26k%3Dk42"));

        // Without a key, the game gets only the JSONException text.
        activity.joinGroup("{}");
        assertEquals(Arrays.asList("org.json.JSONException: No value for key"), received(UnityMsg.EXCEPTION));
    }
}
