// Stand-in for the Unity engine's UnityPlayerActivity, which a game's own build brings: a plain
// Activity, with no player view behind it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
