// Stand-in for the Unity engine's activity, which is not rebuilt here: a plain Activity that
// MainActivity extends. The game's scene and its view are not part of it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
