/*
 * Checks how MainActivity launches and forwards its lifecycle to the SDK, its init, system queries
 * and exitGame calls, and the calls that depend on a channel SDK. It also checks the message that
 * each SDKManager result call sends to the game. Most calls go by name through reflection, so what
 * a call throws arrives wrapped in InvocationTargetException. Tests call initGooglePay partway
 * through to compare behaviour before and after an SDK exists.
 */
package com.bribenix.ngp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Process;

import com.bribenix.asdk.SDKManager;
import com.bribenix.asdk.UnityMsg;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GameTestBase {

    /**
     * Calls that send nothing and don't fail without an SDK; given an SDK, each of them stores the
     * "user" that it is passed.
     */
    private static final String[] GUARDED_CALLS = {"share", "bindAccount", "openAiHelp", "languageTranslation",
            "openDownLoad", "closeDownLoad", "openAccountCenter", "userUpdate"};

    /**
     * Invokes a public method with one String parameter by its name.
     */
    private void call(String method, String json) throws Exception {
        MainActivity.class.getMethod(method, String.class).invoke(activity, json);
    }

    @Test
    public void launchesFromTheManifestAndItsLifecycleReachesTheSdk() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        SDKManager.Instance().initGooglePay(1, activity);
        // Clears the log so that only callbacks from here on are counted.
        ShadowLog.clear();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list below follows the order of these steps: restart brings onRestart,
        // onStart and onResume, and newIntent and the configuration change add their own
        // callbacks.
        controller.pause().stop().restart().resume().newIntent(new Intent()).configurationChange(turned);
        activity.onBackPressed();
        controller.pause().stop().destroy();

        List<String> reached = new ArrayList<>();
        // The SDK logs each forwarded callback under the tag "Unity" as a line starting "sdk ";
        // the second word is the callback's name, so "sdk onPause" gives "onPause".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("sdk ")) {
                reached.add(item.msg.split(" ")[1]);
            }
        }
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onConfigurationChanged", "onBackPressed", "onPause", "onStop", "ondestroy"), reached);
    }

    @Test
    public void initTellsTheGameThatNoUpdateRunsOrWhatIsMissing() throws Exception {
        // An empty check_update means no update runs, and the game gets "noandroidUpdating" with
        // an empty object.
        activity.init("{\"channel_id\":1,\"check_update\":\"\"}");
        assertEquals(Arrays.asList("{}"), received("noandroidUpdating"));

        // A missing channel_id and text that isn't JSON each send one exception and no further
        // "noandroidUpdating".
        activity.init("{\"check_update\":\"\"}");
        activity.init("not json");
        assertEquals(2, received(UnityMsg.EXCEPTION).size());
        assertEquals("org.json.JSONException: No value for channel_id", received(UnityMsg.EXCEPTION).get(0));
        assertEquals(1, received("noandroidUpdating").size());
    }

    @Test
    public void nationAndMemoryComeFromTheSystem() {
        Locale before = Locale.getDefault();
        // getNation returns the default locale's country, so JAPAN gives "JP"; the finally block
        // restores the locale for later tests.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("JP", activity.getNation());
        } finally {
            Locale.setDefault(before);
        }
        assertFalse(activity.isLowMemory());
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        // isLowMemory follows the lowMemory flag of the ActivityManager's memory info.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        assertTrue(activity.isLowMemory());
    }

    @Test
    public void exitGameKillsTheProcessBeforeInitAndTellsTheGameAfter() {
        // Without an SDK, exitGame kills this process and sends nothing.
        SDKManager.Instance().exitGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(received("exitGame").isEmpty());

        // Clears the recorded kill so that the check after init sees only new kills.
        ShadowProcess.clearKilledProcesses();
        SDKManager.Instance().initGooglePay(1, activity);
        // With an SDK, exitGame sends "exitGame" with an empty object and kills nothing.
        SDKManager.Instance().exitGame();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Arrays.asList("{}"), received("exitGame"));
    }

    @Test
    public void channelSdkCallsKeepTheirGuards() throws Exception {
        // login, logout and traceEvent have no guard: without an SDK each one throws a
        // NullPointerException.
        for (String unguarded : new String[] {"login", "logout", "traceEvent"}) {
            try {
                call(unguarded, "{}");
                // Reached only if the call returned normally; an AssertionError is not an
                // InvocationTargetException, so it is not caught below.
                throw new AssertionError(unguarded + " ran without an SDK");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof NullPointerException);
            }
        }
        for (String guarded : GUARDED_CALLS) {
            call(guarded, "{\"user\":\"{}\"}");
        }
        assertTrue(UnityPlayer.sent.isEmpty());
        // The expected order is showUserInfo's "sdk not inited yet" first, then share's parse
        // error. showAdvertisement sends rewardFailed instead of an exception.
        activity.showUserInfo("{}");
        activity.showAdvertisement("{}");
        // Even without an SDK, share sends the parse error for text that isn't JSON.
        activity.share("not json");
        assertEquals(Arrays.asList("sdk not inited yet", "org.json.JSONException: Value not of type java.lang.String"
                + " cannot be converted to JSONObject"), received(UnityMsg.EXCEPTION));
        assertEquals("showAdvertisement is error", last("rewardFailed").getString("code"));

        SDKManager.Instance().initGooglePay(1, activity);
        // Clears messages so that only those from calls with an SDK present are checked.
        UnityPlayer.sent.clear();
        for (String call : new String[] {"login", "logout", "traceEvent", "showUserInfo", "showAdvertisement"}) {
            call(call, "{}");
        }
        for (String guarded : GUARDED_CALLS) {
            // "user" is a JSON string that holds a JSON object; after unescaping it reads
            // {"name":"ann"}, and the pay SDK's user ends up with that name.
            call(guarded, "{\"user\":\"{\\\"name\\\":\\\"ann\\\"}\"}");
        }
        assertTrue(UnityPlayer.sent.isEmpty());
        assertEquals("ann", SDKManager.Instance().PaySdk().user.getString("name"));
    }

    @Test
    public void resultCallsSendTheirMessagesToTheGame() throws Exception {
        SDKManager sdk = SDKManager.Instance();
        // Each result call sends exactly one message to GAME_OBJECT under its own method name, in
        // call order.
        sdk.initGooglePay(1, activity);
        sdk.loginSuccess("u1", "s1", true);
        sdk.logoutSuccess();
        sdk.payFailed("o1", 3, "declined");
        sdk.rewardSuccess();
        sdk.rewardFailed("r1");
        sdk.bindSuccess();
        sdk.bindFail();
        sdk.shareSuccess();
        sdk.shareFail();
        HashMap<String, Object> products = new HashMap<>();
        products.put("1001", "gems");
        sdk.gotProducts(products);
        sdk.transSucc("hola");
        sdk.transFail();

        List<String> methods = new ArrayList<>();
        for (String[] sent : UnityPlayer.sent) {
            assertEquals(UnityMsg.GAME_OBJECT, sent[0]);
            methods.add(sent[1]);
        }
        assertEquals(Arrays.asList("loginSuccess", "logoutSuccess", "payFailed", "rewardSuccess", "rewardFailed",
                "bindSuccess", "bindFail", "shareSuccess", "shareFail", "gotProducts", "transSucc", "transFail"), methods);
        JSONObject login = last("loginSuccess");
        // With the manifest's meta-data present, game_channel is "googleplay".
        assertEquals("u1 s1 true googleplay", login.getString("user_id") + " " + login.getString("session") + " "
                + login.getBoolean("is_guest") + " " + login.getString("game_channel"));
        JSONObject failed = last("payFailed");
        assertEquals("o1 3 declined", failed.getString("order_id") + " " + failed.getInt("code") + " "
                + failed.getString("reason"));
        assertEquals("r1", last("rewardFailed").getString("code"));
        assertEquals("gems", last("gotProducts").getJSONObject("products").getString("1001"));
        assertEquals("hola", last("transSucc").getString("text"));
        // logoutSuccess sends an empty JSON object.
        assertEquals("{}", received("logoutSuccess").get(0));

        // An activity without meta-data still logs the player in.
        for (ActivityInfo info : shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).activities) {
            // Removes the meta-data of every activity in the package, so that loginSuccess finds
            // none and falls back to "NONE".
            info.metaData = null;
        }
        sdk.loginSuccess("u2", "s2", false);
        assertEquals("NONE", last("loginSuccess").getString("game_channel"));
    }
}
