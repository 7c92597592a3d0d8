/*
 * A handler created here, even off the main thread, still runs its messages and runnables on the
 * main thread.
 */
package com.dalvera.poikilia.media;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper, so posted runnables may touch views whichever thread creates it.
 */
public class GetterHandler extends Handler {

	public GetterHandler() {
		super(Looper.getMainLooper());
	}
}
