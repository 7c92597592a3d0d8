package com.dalvera.poikilia.twitter;

// SKELETON (issue 8): signatures only, to be written.

import android.content.Context;

public class SessionStore {
	public static boolean restore(Twitter session, Context context) { return false; }
}
