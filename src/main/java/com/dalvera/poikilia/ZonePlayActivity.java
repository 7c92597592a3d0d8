package com.dalvera.poikilia;

// SKELETON (issue 6): signatures only, to be written.

public class ZonePlayActivity extends NoSearchActivity {
	public static boolean active = false;
}
