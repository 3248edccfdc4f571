package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the Firebase messaging activity of Firebase's Unity SDK (not served here): a Unity
 * player activity with nothing of messaging, so the plug-in's Firebase activity starts.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
