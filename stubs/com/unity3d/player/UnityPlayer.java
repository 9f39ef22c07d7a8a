// Stand-in for Unity's player (the engine is not here): prints each message the game would receive.
package com.unity3d.player;

public class UnityPlayer {

    /**
     * Only prints the message to standard output, whereas Unity delivers it to the named
     * GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
