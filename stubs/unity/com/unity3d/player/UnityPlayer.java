// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. UnitySendMessage prints
// each message that the game would receive and keeps it in a list that a test can read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** Every message sent, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sent.add(new String[] {gameObject, method, message});
        System.out.println("game <- " + gameObject + "." + method + "(" + message + ")");
    }
}
