/*
 * Holds an icon id and an access token. A session counts as valid whenever a token is set; the
 * token itself is not checked.
 */
package com.dalvera.poikilia.twitter;

import org.scribe.model.Token;

/**
 * A Twitter session for the share screens: the icon it is shown with and the access token
 * SessionStore restores into it.
 */
public class Twitter {

	private final int mIcon;

	private Token mAccessToken;

	public Twitter(int icon) {
		mIcon = icon;
	}

	public void setAccessToken(Token token) {
		mAccessToken = token;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}
}
