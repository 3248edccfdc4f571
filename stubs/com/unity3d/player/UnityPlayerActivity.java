package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity (the engine is not here). It is a plain Activity, so the
 * plug-in's activities start under Android (Robolectric) as they would in a Unity build.
 */
public class UnityPlayerActivity extends Activity {
}
