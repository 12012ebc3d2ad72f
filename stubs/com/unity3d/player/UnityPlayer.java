// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which the Unity host app
// ships. The SDK only reads the Activity the game runs in; here the host (or a test) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
