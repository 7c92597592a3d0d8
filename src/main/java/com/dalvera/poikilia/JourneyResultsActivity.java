package com.dalvera.poikilia;

// SKELETON (issue 9): signatures only, to be written.

import android.support.v7.app.ActionBarActivity;

public class JourneyResultsActivity extends ActionBarActivity {
}
