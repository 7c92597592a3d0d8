/*
 * Loads the stored token into the given session, which then counts as valid exactly when that
 * token is non-null.
 */
package com.dalvera.poikilia.twitter;

import android.content.Context;

import com.dalvera.poikilia.WebAuthActivity;

/**
 * Restores a Twitter session from the token WebAuthActivity stored at log in.
 */
public class SessionStore {

	/**
	 * Returns true when a stored token was found.
	 */
	public static boolean restore(Twitter session, Context context) {
		session.setAccessToken(WebAuthActivity.getTwToken(context));
		return session.isSessionValid();
	}
}
