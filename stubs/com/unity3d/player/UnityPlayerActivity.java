// Stand-in for Unity's player activity, not the engine: only what the activities use.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The player does this when the game starts.
		UnityPlayer.currentActivity = this;
	}
}
