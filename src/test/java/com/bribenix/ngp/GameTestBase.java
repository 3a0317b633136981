/*
 * Gives every test a fresh MainActivity with no SDK, and reads what the activity sent to the game
 * from UnityPlayer.sent. Each entry of sent holds the game object, the method name and the
 * message.
 */
package com.bribenix.ngp;

import com.bribenix.asdk.SDKManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests of the game's calls share: no SDK yet, MainActivity started, and the messages
 * that the game receives.
 */
public abstract class GameTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Runs before each test, and tests call it again to start over; messages are cleared before
     * setup, so anything sent while the activity is being created is still recorded.
     */
    @Before
    public void startGame() throws Exception {
        // SDKManager is a singleton that outlives a test inside one sandbox.
        Field instance = SDKManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object.
        instance.set(null, null);
        UnityPlayer.sent.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The messages that the game got under this method name, oldest first. */
    protected static List<String> received(String method) {
        List<String> messages = new ArrayList<>();
        for (String[] sent : UnityPlayer.sent) {
            if (sent[1].equals(method)) {
                messages.add(sent[2]);
            }
        }
        return messages;
    }

    /**
     * Parses the newest message under this method name; if there is none, get throws
     * IndexOutOfBoundsException.
     */
    protected static JSONObject last(String method) throws JSONException {
        List<String> messages = received(method);
        return new JSONObject(messages.get(messages.size() - 1));
    }
}
