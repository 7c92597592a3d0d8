/*
 * Shows a title-less splash screen and prepares the cache directory. It then posts a message whose
 * handler starts PoikiliaTabActivity with a cross-fade and finishes the splash. If LayersTree is
 * already loaded the message is sent at once; otherwise it waits FIRST_SPLASH_DISPLAY_LENGTH
 * milliseconds.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class SplashActivity extends NoSearchActivity {
	/**
	 * Delay in milliseconds before leaving the splash when the layer tree is not yet loaded.
	 */
	public static final int FIRST_SPLASH_DISPLAY_LENGTH = 2000;

	private final int FLIP_MSG = 1;
	/**
	 * Only FLIP_MSG triggers the switch; any other message is ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG) {
				final Intent intent = getMainIntent();
				startActivity(intent);
				overridePendingTransition (R.anim.cross_fade_in, R.anim.cross_fade_out);
				SplashActivity.this.finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		FileManager.initCacheDir(this);

		if(LayersTree.isLoaded()) {
			mHandler.sendEmptyMessage(FLIP_MSG);
		}
		else {
			mHandler.sendEmptyMessageDelayed(FLIP_MSG, FIRST_SPLASH_DISPLAY_LENGTH);
		}
	}

	@Override
	protected void onDestroy() {
		// Left during the delay, the splash opens nothing.
		mHandler.removeMessages(FLIP_MSG);
		super.onDestroy();
	}

	public Intent getMainIntent() {
		return new Intent(this, PoikiliaTabActivity.class);
	}
}
