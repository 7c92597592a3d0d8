package com.dalvera.poikilia;

public class Config
{
	// Xml content url
	public static final String XmlLayersUrl = "http://www.tours.example/api/layers.xml?lat=%f&lng=%f&app=%s&android=%s";
	public static final String XmlZonesUrl = "http://www.tours.example/api/zones.xml?lay=%s&lat=%f&lng=%f&app=%s&android=%s";
	public static final String XmlPoisUrl = "http://www.tours.example/api/pois.xml?lay=%s&lat=%f&lng=%f&app=%s&android=%s";
	public static final String XmlLocationUrl = "http://www.tours.example/api/location.xml?lat=%f&lng=%f&lay=%s&iphone=%@";
	
	// Image url
	public static final String zoneImageUrl = "http://www.tours.example/content/images/getimage.php?f=%s&h=%d&w=%d";
	/**
	 * Arguments go in this order: layer, zoom, x, y, width, height.
	 */
	public static final String mapTileImageUrl = "http://www.tours.example/content/maps/tile.php?l=%s&z=%d&x=%d&y=%d&w=%d&h=%d";
	public static final String zoneThumbImageUrl = "http://www.tours.example/content/images/resize.php?size=iphone_zone_thumb&image=%s";
	public static final String layerThumbImageUrl = "http://www.tours.example/content/images/resize.php?size=small&image=%s";
	
	// Action done when playback is finished
	public enum ExitTourAction {
		BackTourInfo,
		BackTourList,
	}
		
	// Where are we brought back when playback is done
	public static ExitTourAction EXIT_TOUR_ACTION = ExitTourAction.BackTourList; 
    public static boolean SHOW_MAP_BALLOON = true;
    public static final boolean DEBUGMODE = false;
    public static float ROUTE_LINE_WIDTH = 2.0f;
    public static float JOURNEY_ROUTE_LINE_WIDTH = 5.0f;
    
    /** 
     * Audio player is closed after playback is finished
     */
    public static long PLAYER_AUTO_CLOSE = 15 * 1000; //milliseconds

    // wake up screen on key up event
    final static public boolean WAKE_UP_SCREEN = true;
    
    /**
     * When this is false, BaseTourActivity removes the help item from the tours menu.
     */
    static public boolean DISPLAY_HELP_MENU_ITEM = true;
    
    // time to replay current sound when pressing previous (milliSeconds)
    final static public int PLAYER_PREV_DELAY = 2000;
}
