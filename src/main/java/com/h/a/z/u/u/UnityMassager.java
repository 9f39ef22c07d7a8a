package com.h.a.z.u.u;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the Unity game object that receives this SDK's results.
 */
public class UnityMassager {
    public static final String GAME_OBJECT = "SDKMessageReceiver";

    public static void Send(String method, String message) {
        // Delivered only if the Unity scene has a game object of exactly this name with a method
        // named method.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
