/*
 * Runs the stops search screen unchanged under its own activity class.
 */
package com.dalvera.poikilia;

public class PoiSearchActivity extends StopsSearchActivity {

}
