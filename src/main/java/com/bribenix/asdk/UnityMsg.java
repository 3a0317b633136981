/*
 * Sends the game its results through UnityPlayer.UnitySendMessage, always to the same game object,
 * using one shared instance that is created on first use.
 */
package com.bribenix.asdk;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends results to the game: each message goes as JSON (nested maps and lists included) to one
 * game object, under the method name that the caller gives.
 */
public class UnityMsg {

    /** The game object that receives every message. */
    public static final String GAME_OBJECT = "SDKManager";

    /** The message that carries an exception's text. */
    public static final String EXCEPTION = "onException";

    private static UnityMsg sInstance;

    /**
     * Creates the instance lazily on the first call and returns that same one afterwards.
     */
    public static UnityMsg Instance() {
        if (null == sInstance) {
            sInstance = new UnityMsg();
        }
        return sInstance;
    }

    public void sendMsg(Map<String, Object> data, String method) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, new JSONObject(data).toString());
    }

    /**
     * The error text goes as it is, not wrapped in JSON.
     */
    public void sendException(String error) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, EXCEPTION, error);
    }
}
