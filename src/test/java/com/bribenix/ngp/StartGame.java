/*
 * Reads every line of the calls file and splits it into a method name and the rest. It then sends
 * the call to SDKManager or, through reflection, to the launched activity. After each call it
 * idles the main looper and prints the call, its non-null result or the cause of what it threw to
 * standard output. After the last line it finishes the activity and runs it through to destroy.
 */
package com.bribenix.ngp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bribenix.asdk.SDKManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: it plays Unity's part and no more. It launches the manifest's launcher activity, then
 * makes the game's calls from a text file (-Dcalls=FILE, else calls.txt beside this file), one a
 * line: a MainActivity method and its JSON argument, or no argument for a method that takes none;
 * "initGooglePay CHANNEL_ID" and "exitGame" go to SDKManager.Instance(). Its name keeps it out of
 * the normal test run: mvn test -Dtest=StartGame runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void play() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds the launcher class with the launch intent itself, so the activity starts as the
        // system would start it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls",
                "src/test/java/com/bribenix/ngp/calls.txt")))) {
            // A limit of 2 keeps JSON that contains spaces whole: "showDialog {\"title\":
            // \"Quit?\"}" gives "showDialog" and the whole JSON.
            String[] call = line.trim().split("\\s+", 2);
            // A blank line splits to a single empty name and is skipped.
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("unity -> " + line.trim());
            try {
                Object result = null;
                if (call[0].equals("initGooglePay")) {
                    // parseInt needs the channel id after the name; only exceptions thrown inside
                    // invoked methods are caught below, so any other exception stops the run.
                    SDKManager.Instance().initGooglePay(Integer.parseInt(call[1]), activity);
                } else if (call[0].equals("exitGame")) {
                    SDKManager.Instance().exitGame();
                } else if (call.length == 1) {
                    // getMethod finds only public methods, inherited ones included.
                    result = activity.getClass().getMethod(call[0]).invoke(activity);
                } else {
                    result = activity.getClass().getMethod(call[0], String.class).invoke(activity, call[1]);
                }
                // Runs the work a call posted to the main thread before the next line is read.
                shadowOf(Looper.getMainLooper()).idle();
                if (result != null) {
                    System.out.println("   returned " + result);
                }
            } catch (InvocationTargetException e) {
                System.out.println("   threw " + e.getCause());
            }
        }
        activity.finish();
        // Takes the activity through pause, stop and destroy, so its lifecycle callbacks run at
        // the end of the run.
        controller.pause().stop().destroy();
    }
}
