package com.dalvera.poikilia.twitter;

// SKELETON (issue 8): signatures only, to be written.

public class Twitter {
	public Twitter(int icon) { }
}
