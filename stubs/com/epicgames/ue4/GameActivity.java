// Stand-in for the game engine's activity (Unreal Engine 4), which the add-on lives beside: a plain
// Activity with an empty window, so that the add-on's entry can be put on it.
package com.epicgames.ue4;

import android.app.Activity;

public class GameActivity extends Activity {
}
