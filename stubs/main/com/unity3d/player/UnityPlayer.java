/*
 * Stand-in for Unity's player view (the Unity engine is a host program and is not rebuilt here).
 * It is a plain FrameLayout that shows nothing of a game; UnitySendMessage, the way Java answers the
 * Unity side, prints each message on stdout so the console that plays Unity's side can show it.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Delivers a message to the named method of a Unity game object. */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
        System.out.flush();
    }

    /** Hands an input event to the engine, which here only reports it. */
    public boolean injectEvent(InputEvent event) {
        System.out.println("injectEvent " + event);
        return true;
    }
}
