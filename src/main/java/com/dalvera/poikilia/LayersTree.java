/*
 * Parses XML catalogues into static state: the layers and projects from a tree document, a GPX
 * route, and each layer's zones and points of interest from separate documents. loadTree must run
 * first; it replaces both static lists, restores each layer's download state from the "UserFile"
 * preferences and adds map tile entries to each layer's file map. handleZones and handlePois then
 * fill one given Layer, and handleZones adds media entries to the same file map.
 * checkDownloadState compares that map with the cache and persists the FULL state and date that
 * the next loadTree reads back. Each parser keeps the latest TEXT event and assigns it to a field
 * when the matching end tag arrives.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.util.Xml;

import com.google.android.maps.GeoPoint;
import com.dalvera.poikilia.model.FileItem;
import com.dalvera.poikilia.model.Layer;
import com.dalvera.poikilia.model.Map;
import com.dalvera.poikilia.model.Poi;
import com.dalvera.poikilia.model.Project;
import com.dalvera.poikilia.model.Subtitle;
import com.dalvera.poikilia.model.Zone;
import com.dalvera.poikilia.util.ConverterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public final class LayersTree {

	/**
	 * Set only after loadTree's parse loop finishes without an exception; reset clears it but
	 * leaves the lists in place.
	 */
	private static boolean			mLoaded			= false;

	/**
	 * Null until the first loadTree, which replaces the list wholesale and replaces it with an
	 * empty list on error.
	 */
	private static ArrayList<Layer>		mLayers;
	private static ArrayList<Project>   mProjects;
	/**
	 * Track points in microdegrees with null entries separating segments; loadGpx replaces the
	 * whole list on every call.
	 */
	public static List<GeoPoint>        mProjectsRoute = new ArrayList<GeoPoint>();

	public static boolean isLoaded() {
		return mLoaded;
	}

	public static void reset() {
		mLoaded = false;
	}

	public static List<Project> getProjects() {
		return mProjects;
	};
	
	/**
	 * Returns null before any tree is loaded. With a null filter, it returns an empty list while
	 * projects exist and the stored layer list itself when there are none. With a filter, it
	 * builds a new list of the layers whose mPid equals it. Example: layers with mPid "p1", "p2"
	 * and null, filtered by "p1", give only the first.
	 */
	public static List<Layer> getLayers(final String pid_filter) {
		ArrayList<Layer> filteredList;
		if (mLayers == null) {
			filteredList = null;
		}
		else
		if ((pid_filter == null) && (mProjects!=null)&&(mProjects.size()>0)) {
			// Projects exist, so an unfiltered call yields no layers; layers are reached through a
			// project id.
			filteredList = new ArrayList<Layer>();
		}
		else if ((pid_filter == null) && ((mProjects==null)||(mProjects.size()==0))) {
			// The stored list itself is returned, so changes made by the caller change the loaded
			// state.
			filteredList = mLayers;
		}
		else
		{
			filteredList = new ArrayList<Layer>();
			for (Layer layer : mLayers) {
				if ((pid_filter != null) && (layer != null) && pid_filter.equals(layer.mPid)) {
					filteredList.add(layer);
				}
			}
		}
		return filteredList;
	}

	public static List<Layer> getAllLayers() {
		return mLayers;
	}
	
	/**
	 * Linear search by mId that returns the first match, or null when nothing matches or no tree
	 * is loaded.
	 */
	public static Layer getLayer(final String id) {
		if (mLayers != null)
		for (int i=0;i<mLayers.size();i++) {
			if (mLayers.get(i).mId.equals(id)) {
				return mLayers.get(i);
			}
		}
		return null;
	};
	
	public static Project getProject(final String id) {
		if (mProjects != null)
		for (int i=0;i<mProjects.size();i++) {
			if (mProjects.get(i).id.equals(id)) {
				return mProjects.get(i);
			}
		}
		return null;
	};
	
	/**
	 * Matches on mMarketId, which equals the layer id unless an androidmarketproductid element
	 * replaced it. Every matching layer is marked owned, and the pay flag is cleared on all of its
	 * current zones.
	 */
	public static void setOwnerForTour(String marketId) {
		final List<Layer> layers = LayersTree.getAllLayers();
		for (int i=0;i<layers.size();i++) {
			if (layers.get(i).mMarketId.equals(marketId)) {
				final Layer tour = layers.get(i);
				tour.mOwned = true;
				for (int z=0;z<tour.mZones.size();z++) {
					tour.mZones.get(z).pay = false;
				}
			}
		}
	}
	
	/**
	 * True as soon as one layer was read with pay="1"; false when none was or no tree is loaded.
	 */
	public static boolean havePayTours() {
		if (mLayers != null) {
			for (int i=0;i<mLayers.size();i++) {
				if (mLayers.get(i).mPay)
					return true;
			}
			return false;
		} else
			return false;
	};
	
	/**
	 * Resolves the layer through getLayer, then scans its zones by id and returns null when no
	 * zone matches.
	 */
	public static Zone getZone(String layerId, String zoneId) {
		Layer layer = getLayer(layerId);
		for (int i=0; i < layer.mZones.size(); i++) {
			if (layer.mZones.get(i).id.equals(zoneId)) {
				return layer.mZones.get(i);
			}
		}
		return null;
	}

	/**
	 * Collects the lat and lon attributes of each trkpt as microdegrees and appends a null at each
	 * trkseg end. Any error during parsing discards the points read so far and leaves an empty
	 * route.
	 */
	public static void loadGpx(InputStream input) {
	    // The previous route is dropped before parsing starts, so a failed load never leaves the
	    // old route behind.
	    mProjectsRoute = new ArrayList<GeoPoint>(0);
		Double point_lat = null;
		Double point_lng = null;
		
		final XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new InputStreamReader(input));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("trkpt".equals(parser.getName())) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							try {
								if (parser.getAttributeName(i).equals("lat")) {
									// Scaling to microdegrees and intValue truncate toward zero;
									// for example, "41.1234567" gives 41123456.
									point_lat = Double.parseDouble(parser.getAttributeValue(i)) * 1e6;
								}
								else if (parser.getAttributeName(i).equals("lon")) {
									point_lng = Double.parseDouble(parser.getAttributeValue(i)) * 1e6;
								}
							} catch (NumberFormatException numberFormatException) {
							}
						}
						// A trkpt missing either coordinate, or with a value that failed to parse,
						// adds no point.
						if ((point_lat!=null)&&(point_lng!=null)) {
						    mProjectsRoute.add(new GeoPoint(point_lat.intValue(), point_lng.intValue()));
						}
                        // Cleared so the next trkpt cannot reuse a coordinate from this one.
                        point_lat = null;
                        point_lng = null;
					}
					break;
				case XmlPullParser.END_TAG:
                    // a null entry marks the end of a track segment
                    if ("trkseg".equals(parser.getName())) {
                        mProjectsRoute.add(null);
                    }
					break;
				}
				eventType = parser.next();
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
            Log.e("loadGpx", "Error: " + e.getMessage());
            mProjectsRoute = new ArrayList<GeoPoint>(0);
		}
	}	
	
	/**
	 * Each entry element becomes a Layer, and each project element becomes a Project. Elements
	 * inside maps describe that layer's zones and map files, and the text of other elements is
	 * assigned at their end tags to the open project or layer. After parsing, a pass computes the
	 * bounding box of all layer centres, builds the tile URLs and restores the persisted download
	 * state.
	 */
	public static void loadTree(InputStream xml, Context ctx) {
		String text = null;
		try {
		    Log.i("Layers", "loadTree");
			Layer layer = null;
			boolean map = false;
			mLayers = new ArrayList<Layer>(0);
			mProjects = new ArrayList<Project>(0);
			// Copied into every entry that follows the registered element, and only when that
			// entry has an id attribute.
			int registered = 0;
			final XmlPullParser parser = Xml.newPullParser();
			Project project = null;
			Zone zone = null;
			parser.setInput(new InputStreamReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("registered")) {
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("value")) {
									registered = new Integer(parser.getAttributeValue(i));
								}
							}
						}
						if (parser.getName().equals("maps")) {
							// While set, point means a zone and file means a map; outside maps,
							// point gives the location of the open layer or project.
							map = true;
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("maxlat")) {
									// The maps element must sit inside an entry; otherwise layer
									// is null, and the exception reaches the outer catch, which
									// empties both lists.
									layer.maxlat = new Float(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("maxlng")) {
									layer.maxlng = new Float(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("minlat")) {
									layer.minlat = new Float(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("minlng")) {
									layer.minlng = new Float(parser.getAttributeValue(i));
								}
							}
						}
						if (parser.getName().equals("entry")) {
							layer = new Layer();
							// The layer is added to the list at its start tag, so its text fields
							// are filled in later as its child elements close.
							mLayers.add(layer);
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("pay")) {
									layer.mPay = "1".equals(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("pid")) {
									layer.mPid = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("id")) {
									layer.mId = parser.getAttributeValue(i);
									// The id becomes the purchase id unless an
									// androidmarketproductid element later overrides it.
									layer.mMarketId = layer.mId; //by default
									layer.registered = registered;
								}
							}
						}
						if (parser.getName().equals("project")) {
                            project = new Project();
                            mProjects.add(project);
                            for (int i=0; i<parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("layers")) {
                                    // A non-numeric layers value throws and reaches the outer
                                    // catch, which empties both lists.
                                    project.layers = new Integer(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("id")) {
                                    project.id = parser.getAttributeValue(i);
                                }
                            }	
						}
						if ((layer!=null)&&map&&(parser.getName().equals("point"))) {
							// The lat and lng attributes are skipped here; the zone's text comes
							// from the point's own text at its end tag.
							zone = new Zone();
							layer.mZones.add(zone);
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("zone")) {
									zone.id = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("lat")) {
									// ignored
								} else if (parser.getAttributeName(i).equals("lng")) {
									// ignored
								} else if (parser.getAttributeName(i).equals("file")) {
									zone.file = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("updated")) {
									zone.updated = parser.getAttributeValue(i);
								}
							}
						}
						if ((layer!=null)&&map&&parser.getName().equals("file")) {
							final Map m = new Map();
							layer.mMaps.add(m);
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("name")) {
									m.mName = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("zoom")) {
									m.mZoom = new Integer(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("width")) {
									// Map sizes are scaled by the software tile zoom; for example,
									// width 512 with a factor of 2 gives 1024, which the tile loop
									// below divides into tiles.
									m.mWidth = RootActivity.mSoftwareTileZoom*new Integer(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("height")) {
									m.mHeight = RootActivity.mSoftwareTileZoom*new Integer(parser.getAttributeValue(i));
								} else if (parser.getAttributeName(i).equals("updated")) {
									m.mUpdated = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("default")) {
									m.mDefault = "1".equals(parser.getAttributeValue(i));
								}
							}
						}
						if (parser.getName().equals("line")&&layer!=null) {
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("colour")) {
									layer.mRouteColour = parser.getAttributeValue(i);
								}
							}
						}
						if (parser.getName().equals("adscreen")&&layer!=null) {
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("src")) {
									layer.mAdUrl = parser.getAttributeValue(i);
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("maps")) {
							map = false;
						}
						if (parser.getName().equals("entry")) {
							// Closing the entry stops later elements from writing into this layer;
							// zone stays set to the last zone created.
							layer = null;
						}
						if (parser.getName().equals("project")) {
							project = null;
						}
                        if (project != null) {
                            if (parser.getName().equals("title")) project.title = text; else
                            if (parser.getName().equals("description")) project.description = text; else
                            if (parser.getName().equals("info")) project.info = text; else
                            if (parser.getName().equals("image")) project.image = text; else                               
                            if ((map==false)&&parser.getName().equals("point")) {
                                // Text holds "lat lng" separated by a space; for example, "41.38
                                // 2.17" gives lat 41.38 and lng 2.17. Fewer than two values leave
                                // the location unchanged.
                                if ((text!=null)) {
                                    final String[] ll = text.split(" ");
                                    if (ll.length>1) {
                                        project.lat = Float.parseFloat(ll[0]);
                                        project.lng = Float.parseFloat(ll[1]);
                                    }
                                }
                            }
                        }
                        if (layer!=null) {
                            // The zones and pois counts must be integers; other text throws into
                            // the outer catch, which empties both lists.
                            if (parser.getName().equals("androidmarketproductid")) layer.mMarketId = text; else 
                            if (parser.getName().equals("androidmarketprice")) layer.mPrice = text; else 
                            if (parser.getName().equals("title")) layer.mTitle = text; else
                            if (parser.getName().equals("zones")) layer.mZonesCount = new Integer(text); else
                            if (parser.getName().equals("pois")) layer.mPoisCount = new Integer(text); else
                            if (parser.getName().equals("info")) layer.mInfo = text; else
                            if (parser.getName().equals("description")) layer.mDescription = text; else
                            if (parser.getName().equals("shareemailsubject")) layer.shareemailsubject = text; else
                            if (parser.getName().equals("shareemailtext")) layer.shareemailtext = text; else
                            if (parser.getName().equals("sharetwittertext")) layer.sharetwittertext = text; else
                            if (parser.getName().equals("sharetwitterfooter")) layer.sharetwitterfooter = text; else
                            if (parser.getName().equals("sharefacebooktext")) layer.sharefacebooktext = text; else
                            if (parser.getName().equals("sharefacebookname")) layer.sharefacebookname = text; else
                            if (parser.getName().equals("sharefacebooklink")) layer.sharefacebooklink = text; else
                            if (parser.getName().equals("sharefacebookcaption")) layer.sharefacebookcaption = text; else
                            if (parser.getName().equals("sharefacebookdescription")) layer.sharefacebookdescription = text; else
                            if (parser.getName().equals("flickrgroup")) layer.flickrgroup = text; else
                            if (parser.getName().equals("flickrname")) layer.flickrname = text; else
                            if (parser.getName().equals("image")) layer.image = text; else
                            if (parser.getName().equals("updated")) layer.updated = text; else  
                            if (parser.getName().equals("introtext")) layer.introtext = text; else                               
                            if ((map==false)&&parser.getName().equals("point")) {
                                if ((text!=null)) {
                                    final String[] ll = text.split(" ");
                                    if (ll.length>1) {
                                        layer.lat = Float.parseFloat(ll[0]);
                                        layer.lng = Float.parseFloat(ll[1]);
                                    }
                                }
                            } else
                            if (parser.getName().equals("box")) {
                                // values: max latitude, max longitude, min latitude, min longitude;
                                // swapped when given in reverse order
                                if ((text!=null)) {
                                    final String ll[] = text.split(" ");
                                    // Example: "10 20 5 30" gives maxLatitude 10 and minLatitude
                                    // 5, and then longitudes 20 and 30 are swapped so that
                                    // minLongitude is 20 and maxLongitude is 30.
                                    if (ll.length>=4) {
                                        layer.maxLatitude = Float.parseFloat(ll[0]);					
                                        layer.maxLongitude = Float.parseFloat(ll[1]);					
                                        layer.minLatitude = Float.parseFloat(ll[2]);					
                                        layer.minLongitude = Float.parseFloat(ll[3]);
                                        if (layer.maxLatitude < layer.minLatitude) {
                                            float fl = layer.minLatitude;
                                            layer.minLatitude = layer.maxLatitude;
                                            layer.maxLatitude = fl;
                                        }
                                        if (layer.maxLongitude < layer.minLongitude) {
                                            float fl = layer.minLongitude;
                                            layer.minLongitude = layer.maxLongitude;
                                            layer.maxLongitude = fl;
                                        }
                                    }
                                    
                                }	
                            } else
                            if (parser.getName().equals("line")) {
                                // space separated latitude/longitude pairs
                                try {
                                    // Both the loop step and n++ in the body advance the index, so
                                    // each pass reads one pair; for example, "41.1 2.1 41.2 2.2"
                                    // gives two points. Points added before an exception are kept.
                                    final String[] local_coordinates = text.trim().split(" ");
                                    for (int n = 0; n<local_coordinates.length; n++) {
                                        final Double point_lat = (Double.parseDouble(local_coordinates[n++]))*1e6;
                                        final Double point_lng = (Double.parseDouble(local_coordinates[n]))*1e6;
                                        GeoPoint gp = new GeoPoint(point_lat.intValue(), point_lng.intValue());
                                        layer.mRoute.add(gp);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // The text of a point inside maps becomes the text of the zone created at
                        // that point's start tag.
                        if ((map==true)&&(zone!=null)&&parser.getName().equals("point")) {
                            zone.text = text;
                        }
						break;
					case XmlPullParser.TEXT:
					    // The text is not cleared at start tags here, so an element with no text
					    // of its own receives the last text seen.
					    text = parser.getText();
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
            // Set once the document has been read, before the per-layer pass below runs.
            mLoaded = true;
            SharedPreferences settings = ctx.getSharedPreferences("UserFile", Context.MODE_PRIVATE);
            // The first layer seeds all four bounds; later layers widen them. Example: centres
            // (41000000, 2000000) and (40000000, 3000000) give lat1 41000000, lon1 3000000, lat2
            // 40000000 and lon2 2000000. With no layers, the bounds keep their previous values.
            for (int i=0;i<mLayers.size();i++) {
                Layer lay = mLayers.get(i);
                GeoPoint gp = lay.getCenterLayer();
                
                if (i==0) {
                    lat1 = gp.getLatitudeE6();
                    lon1 = gp.getLongitudeE6();
                    
                    lat2 = gp.getLatitudeE6();
                    lon2 = gp.getLongitudeE6();
                } else {
                    if (gp.getLatitudeE6()<lat2) lat2 = gp.getLatitudeE6();
                    if (gp.getLongitudeE6()<lon2) lon2 = gp.getLongitudeE6();
                    
                    if (gp.getLatitudeE6()>lat1) lat1 = gp.getLatitudeE6();
                    if (gp.getLongitudeE6()>lon1) lon1 = gp.getLongitudeE6();
                }
                if (lay.mMaps!=null) {
                      // Tile size in scaled map units. Example: 256 pixels with a software zoom of
                      // 2 gives 128, so a map width of 1024 yields columns 0 to 7.
                      final int tile_zone_size_w = RootActivity.mTilePixelsW/RootActivity.mSoftwareTileZoom;
                      final int tile_zone_size_h = RootActivity.mTilePixelsH/RootActivity.mSoftwareTileZoom;                           
                      for (final Map m : lay.mMaps) {
                          int i_y = 0;
                          for (int ty = 0; ty < m.mHeight; ty+=tile_zone_size_h, i_y++) {
                              int i_x = 0;
                              for (int tx = 0; tx < m.mWidth; tx+=tile_zone_size_w, i_x++) {
                                  // Each tile URL is built from the layer id, zoom, column, row
                                  // and tile size, and serves as the file map key, so a repeated
                                  // URL is stored once.
                                  String url = String.format(Config.mapTileImageUrl, 
                                                             lay.mId, m.mZoom, i_x, i_y, tile_zone_size_w, tile_zone_size_h);
                                  lay.mFileMap.put(url, new FileItem(true, FileItem.ContentType.MAP, url, 0));                            	  
                              }
                          }
                      }
                }
                // States persisted under "LayerState" + id are EMPTY (default or cleared), FULL
                // (every file cached, set in checkDownloadState) and HALF (the tree carries a newer
                // "updated" date than the one stored when the layer was completed).
                mLayers.get(i).mDownloadState = settings.getInt("LayerState" + mLayers.get(i).mId, Layer.EMPTY);
                try {
                	// Any exception from the date handling is caught for this layer alone; its
                	// state stays as read, and the remaining layers are still processed.
                	Calendar xmlDate = ConverterUtil.toCalendar(mLayers.get(i).updated);
                    if (mLayers.get(i).mDownloadState == Layer.FULL) {
                        // An empty string is the default when no date was stored for this layer.
                        String checkDate = settings.getString("LayerDate" + mLayers.get(i).mId, "");
                        mLayers.get(i).mTime = ConverterUtil.toCalendar(checkDate);
                        // a newer date in the tree marks the downloaded layer as outdated
                        if (xmlDate.after(mLayers.get(i).mTime)&&!xmlDate.equals(mLayers.get(i).mTime)) {                     	
                            mLayers.get(i).mDownloadState = Layer.HALF;
                            final SharedPreferences.Editor editor = settings.edit();                            					
                            editor.putInt("LayerState" + mLayers.get(i).mId, mLayers.get(i).mDownloadState);
                            // The stored date is replaced by the tree date, so on the next load
                            // the dates match. The state is still read back as HALF, and the date
                            // check runs only for FULL, so the layer stays outdated until it is
                            // downloaded again.
                            editor.putString("LayerDate" + mLayers.get(i).mId, mLayers.get(i).updated);
                            editor.commit();                        	
                        }
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }				
				
		} catch (Exception err) {
			// On any failure, both lists become empty and the layers from an earlier load are
			// lost; mLoaded is left as it was.
			err.printStackTrace();
			Log.e("loadTree", "error: "+err.getMessage());
			mLayers = new ArrayList<Layer>(0);
            mProjects = new ArrayList<Project>(0);
		}
	}

	/**
	 * Reads the stream line by line and joins the lines with "\n", without a trailing newline,
	 * then closes the stream. A read error returns whatever was read before it.
	 */
	private static String convertStreamToString(java.io.InputStream is) {
		java.io.BufferedReader reader = new java.io.BufferedReader(
				new java.io.InputStreamReader(is), 2048);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Rebuilds layer.mZones in document order, reusing Zone objects from the tree by id so that
	 * their file, updated and text values survive. Zones absent from this document are dropped.
	 * Image, audio, video and thumbnail files are added to the layer's file map. Any failure is
	 * rethrown as an IOException, and mZonesParsed is set only when parsing succeeds.
	 */
	public static void handleZones(InputStream xml, Layer layer, final Context ctx) throws IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(xml));
			String text = null;
			Zone zone = null;
			FileItem fi = null;
			Subtitle sb = null;
			// Counts entries carrying an id and is passed to every FileItem, so the files of the
			// second such entry carry 2.
			int index = 0;
			// These flags record which media block is open, so a file or text element is
			// attributed to that block.
			boolean audios = false;
			boolean videos = false;
			boolean images = false;
			boolean subtitle = false;
			int eventType = parser.getEventType();
			List<Zone> localZones = layer.mZones;
			// The old list is kept in localZones for the id lookup, then replaced by a new list
			// that receives the zones in document order.
			layer.mZones = new ArrayList<Zone>(); 
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// The weburl and websrc attributes apply to the zone of the enclosing
						// entry.
						if (zone!=null) {
	                        if (parser.getName().equals("weburl")||parser.getName().equals("websrc")) {
								for (int i=0; i<parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("params")) {
										zone.webUrlParams = "1".equals(parser.getAttributeValue(i));
									} else if (parser.getAttributeName(i).equals("orientation")) {
										zone.webUrlOrientation = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("navbar")) {
										zone.webUrlNavBar = "1".equals(parser.getAttributeValue(i));
									}
								}
							}
						}
						if (parser.getName().equals("entry")) {
							// Cleared so that elements of an entry without an id attribute are
							// ignored rather than added to the previous zone.
							zone = null;
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("id")) {
									String id = parser.getAttributeValue(i);
									if (id!=null) {
										zone = layer.getZone(id, localZones);
										index++;
									}
									// An id not found among the tree's zones gets a fresh Zone.
									if (zone == null) {
										zone = new Zone();
										zone.id = id;
									}
                                    layer.mZones.add(zone);
								} else if (parser.getAttributeName(i).equals("layer")) {
									// Attributes are applied in the order the parser reports them,
									// so layer, browse and pay take effect only after id has set
									// zone.
									if (zone!=null) zone.layer = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("browse")) {
									if (zone!=null) zone.browse = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("pay")) {
									if (zone!=null) {
										zone.pay = "1".equals(parser.getAttributeValue(i));
										// An owned layer, or one not marked as paid, never has
										// zones that require payment.
										if (layer.mOwned || !layer.mPay) {
											zone.pay = false;
										}
									}
								}
							}
						}
						if ((zone!=null)&&(parser.getName().equals("video"))) {
						    videos = true;
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("url")) {
									zone.videosUrl = parser.getAttributeValue(i);
								}
							} 							
						}
						if ((zone!=null)&&(parser.getName().equals("audio"))) {
							audios = true;
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("url")) {
									zone.audiosUrl = parser.getAttributeValue(i);
								}
							} 
						}
						if ((zone!=null)&&(parser.getName().equals("subtitle"))) {
							subtitle = true;
						}
						if ((zone!=null)&&(parser.getName().equals("image"))) {
							images = true;
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("url")) {
									zone.imagesUrl = parser.getAttributeValue(i);
								}
							} 
						}
						// A text element inside subtitle adds a Subtitle with its timing and
						// alignment; its text is assigned at the end tag.
						if (subtitle==true&&(zone!=null)&&(parser.getName().equals("text"))) {
							sb = new Subtitle();
							zone.mSubTitles.add(sb);
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("length")) {
								    sb.mDuration = Double.parseDouble(parser.getAttributeValue(i));
								} else
								if (parser.getAttributeName(i).equals("starttime")) {
								    sb.mTime = Double.parseDouble(parser.getAttributeValue(i));
								} else
									if (parser.getAttributeName(i).equals("size")) {
									    sb.mSize = parser.getAttributeValue(i);
									} else
										if (parser.getAttributeName(i).equals("halign")) {
										    sb.mHalign = parser.getAttributeValue(i);
										} else
											if (parser.getAttributeName(i).equals("valign")) {
											    sb.mValign = parser.getAttributeValue(i);
											}
							} 
						}
						// The file is attributed to each media block that is open at this point,
						// and each block builds its own key.
						if ((zone!=null)&&(parser.getName().equals("file"))) {
							if (images==true) {
								// Reset so that duration and time are applied only when a name
								// attribute came earlier on the same element.
								fi=null;
								for (int i=0; i<parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("name")) {
										final String file = parser.getAttributeValue(i);
										// The image key is formatted from the file name and the
										// display height and width, so each screen size has its
										// own key.
										String key = String.format(Config.zoneImageUrl, file, 
                                                     RootActivity.mDisplayPixelsH, RootActivity.mDisplayPixelsW);
										fi = new FileItem(false, FileItem.ContentType.IMAGE, key, index);
										layer.mFileMap.put(key, fi);							
										zone.mImages.add(fi); 
									} else
									if (parser.getAttributeName(i).equals("duration")) {
										if (fi!=null) fi.mDuration = Double.parseDouble(parser.getAttributeValue(i));
									} else
										if (parser.getAttributeName(i).equals("time")) {
											if (fi!=null) fi.mTime = Double.parseDouble(parser.getAttributeValue(i));
										}
								} 
							}
							
							if (audios==true) {
								fi=null;
								for (int i=0; i<parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("name")) {
										final String file = parser.getAttributeValue(i);
										// The key is the block's url attribute followed by the
										// file name; for example, "base/" and "z1.mp3" give
										// "base/z1.mp3".
										final String key = String.format("%s%s", zone.audiosUrl, file);
										fi = new FileItem(true, FileItem.ContentType.AUDIO, key, index);							
										layer.mFileMap.put(key, fi); 
										zone.mAudios.add(fi);
									} else
									if (parser.getAttributeName(i).equals("length")) {
										if (fi!=null) fi.mDuration = Double.parseDouble(parser.getAttributeValue(i));
									} else
										if (parser.getAttributeName(i).equals("time")) {
											if (fi!=null) fi.mTime = Double.parseDouble(parser.getAttributeValue(i));
										}
								}
							}
							
							if (videos==true) {
								fi=null;
								for (int i=0; i<parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("name")) {
										final String file = parser.getAttributeValue(i);
										final String key = String.format("%s%s", zone.videosUrl, file);
										fi = new FileItem(true, FileItem.ContentType.VIDEO, key, index);							
										layer.mFileMap.put(key, fi); 
										zone.mAudios.add(fi);
									} else
									if (parser.getAttributeName(i).equals("length")) {
										if (fi!=null) fi.mDuration = Double.parseDouble(parser.getAttributeValue(i));
									} else
										if (parser.getAttributeName(i).equals("time")) {
											if (fi!=null) fi.mTime = Double.parseDouble(parser.getAttributeValue(i));
										}
								}
							}
						}
						
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;					  	    
					case XmlPullParser.END_TAG:
						
						// The text of an image file element becomes that file's info.
						if (fi!=null&&images==true&&(parser.getName().equals("file"))) {
							fi.mInfo=text;
						}
						if (sb!=null&&subtitle==true&&(parser.getName().equals("text"))) {
							sb.mInfo=text;
						}
						// A closing block tag clears its flag, so later file elements no longer
						// count toward that block.
						if ((parser.getName().equals("image"))) {
							images = false;
						} else
							if ((parser.getName().equals("audio"))) {
								audios = false;
							} else
								if ((parser.getName().equals("subtitle"))) {
									subtitle = false;
								} else
									if ((parser.getName().equals("video"))) {
									    videos = false;
									}
									
						if ((zone!=null)) {
							if (parser.getName().equals("weburl")) {
								if (text!=null) {
									zone.webUrl = text.trim();
									zone.webUrlUsed = true;
								}
							} else
							if (parser.getName().equals("websrc")) {
								zone.webHtml = text;
								zone.webUrlUsed = true;
							} else
							if (parser.getName().equals("prefix")) {
							    if (text!=null) {
									zone.mPrefix = text.trim();
								}
							}
							// A description that is only whitespace hides the zone's details.
							if (parser.getName().equals("description")) {
								zone.description = text;
								final String d = text.trim();
								if (d.length()==0||d.equals("\n")) {
									zone.showDetails = false;
								}
							} else if (parser.getName().equals("thumb")) {
								zone.thumb = text;
								// The thumbnail key is formatted from the thumb name, and the
								// thumbnail is added to the layer's file map.
								final String key = String.format(Config.zoneThumbImageUrl, zone.thumb); 
								layer.mFileMap.put(key, new FileItem(true, FileItem.ContentType.THUMBNAIL, key, index)); 									
							} else if (parser.getName().equals("colour")) {
								zone.colour = text;
							} else if (parser.getName().equals("distance")) {
								zone.distance = text;
							} else if (parser.getName().equals("duration")) {
								zone.duration = text;
							} else
								if (parser.getName().equals("polygon")) {
									
									try {
										// Pairs are read as in the tree's line element; the points
										// added before an exception are kept.
										final String[] local_coordinates = text.trim().split(" ");
										for (int i = 0; i<local_coordinates.length; i++) {
											final Double point_lat = (Double.parseDouble(local_coordinates[i++]))*1e6;
											final Double point_lng = (Double.parseDouble(local_coordinates[i]))*1e6;
											GeoPoint gp = new GeoPoint(point_lat.intValue(), point_lng.intValue());
											zone.mPolygon.add(gp);
										}
									} catch (Exception e) {
									}
									
								} else
									if (parser.getName().equals("point")) {
										try {
											// Text holds "lat lng"; parse errors are swallowed,
											// and the values already read are kept.
											final String[] local_coordinates = text.trim().split(" ");
											if (local_coordinates.length > 0) {
												zone.lat = Float.parseFloat(local_coordinates[0]);
												zone.lng = Float.parseFloat(local_coordinates[1]);
											}
										} catch (Exception e) {
										}
										
									} else if (parser.getName().equals("box")) {
										// values: max latitude, max longitude, min latitude, min longitude;
										// swapped when given in reverse order
									    if ((text!=null)) {
											final String[] ll = text.split(" ");
											if (ll.length>=4) {
											    zone.maxLatitude = Float.parseFloat(ll[0]);					
											    zone.maxLongitude = Float.parseFloat(ll[1]);					
											    zone.minLatitude = Float.parseFloat(ll[2]);					
											    zone.minLongitude = Float.parseFloat(ll[3]);
												if (zone.maxLatitude < zone.minLatitude) {
													float fl = zone.minLatitude;
													zone.minLatitude = zone.maxLatitude;
													zone.maxLatitude = fl;
												}
												if (zone.maxLongitude < zone.minLongitude) {
													float fl = zone.minLongitude;
													zone.minLongitude = zone.maxLongitude;
													zone.maxLongitude = fl;
												}
											}
											
										}
									}else
										if (parser.getName().equals("title")) {
											// The title replaces any text the zone received from
											// its point in the tree.
											zone.text = text;
										} else if (parser.getName().equals("title2")) {
											zone.title2 = text.trim();
								}
						}
						break;
				}				
				eventType = parser.next();
			}
			layer.mZonesParsed = true;
		} catch (Exception e) {
			IOException exception = new IOException(
					"Could not parser the response");
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * Appends a Poi to layer.mPois for every entry that has an id; the existing list is not
	 * cleared. Child element text is assigned to the latest Poi at its end tag. Any failure is
	 * rethrown as an IOException, and mPoisParsed is set only on success.
	 */
	public static void handlePois(InputStream xml, Layer layer, final Context ctx) throws IOException {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(xml));
			String text = null;
			Poi poi = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {    
					case XmlPullParser.START_TAG:
						// Cleared at each start tag, so an element with no text of its own stores
						// null.
						text = null;
						if (parser.getName().equals("entry")) {
							poi = new Poi();
							for (int i=0; i<parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("id")) {
									poi.id = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("layer")) {
									if (poi!=null) {
										poi.layer = parser.getAttributeValue(i);
									}
								} else if (parser.getAttributeName(i).equals("browse")) {
									if (poi!=null) poi.browse = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("category")) {
									// A non-numeric category throws, and the method wraps the
									// exception in an IOException.
									if (poi!=null) poi.category = new Integer(parser.getAttributeValue(i));                                            	
								}
								else if (parser.getAttributeName(i).equals("active")) {
									if (poi!=null) {
										poi.active = parser.getAttributeValue(i);
									}
								}																						
							}
							// An entry without an id is not listed, but its child elements still
							// write into the discarded Poi.
							if (poi!=null&&poi.id!=null) layer.mPois.add(poi);
						}
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;					  	    
					case XmlPullParser.END_TAG:
						if ((poi!=null)) {
							if (parser.getName().equals("category")) {
								poi.categoryDesc = text;
							} else
							if (parser.getName().equals("title")) {
								poi.title = text;
							} else
							if (parser.getName().equals("subtitle")) {
								poi.subtitle = text;
							} else
							if (parser.getName().equals("description")) {
								poi.description = text;
							} else
							if (parser.getName().equals("address")) {
								poi.address = text;
							} else
							if (parser.getName().equals("phone")) {
								poi.phone = text;
							} else
							if (parser.getName().equals("email")) {
								poi.email = text;
							} else
							if (parser.getName().equals("url")) {
								poi.url = text;
							} else
							if (parser.getName().equals("transport")) {
								poi.transport = text;
							} else							
							if (parser.getName().equals("openingtimes")) {
								poi.openingtimes = text;
							} else
							if (parser.getName().equals("updated")) {
								poi.updated = text;
							} else
							if (parser.getName().equals("thumb")) {
	                            poi.thumb = text;
							} else							
							if (parser.getName().equals("colour")) {
								poi.colour = text;
							} else
							if (parser.getName().equals("point")&&text!=null) {
								final String[] ll = text.split(" ");
                                if (ll.length>1) {
                                	poi.lat = Float.parseFloat(ll[0]);
                                	poi.lng = Float.parseFloat(ll[1]);
                                    // The Location uses the poi id as its provider name and holds
                                    // the same latitude and longitude.
                                    poi.point = new Location(poi.id);
                                    poi.point.setLatitude(poi.lat);
                                    poi.point.setLongitude(poi.lng);
                                }
							}
						}
						break;
				}				
				eventType = parser.next();
			}
			layer.mPoisParsed = true;
			
		} catch (Exception e) {
			IOException exception = new IOException(
					"Could not parser the response");
			exception.initCause(e);
			throw exception;
		}		
	}
	
    /**
     * Checks every file in the layer's map against the cache, flags the cached ones and returns
     * the rest. When all files are cached, including when the map is empty, the layer becomes
     * FULL. Example: with 7 of 10 files cached, the method returns 3 files and the state is
     * unchanged; missing files never lower a stored state.
     */
    public static ArrayList<FileItem> checkDownloadState(final Layer layer, final Activity ctx) {
        int nTotalFileCount = layer.mFileMap.size();
        int nReadyFileCount = 0;
        Iterator<java.util.Map.Entry<String, FileItem>> it = layer.mFileMap.entrySet().iterator();
        ArrayList<FileItem> toDownload = new ArrayList<FileItem>();
        while (it.hasNext()) {
            java.util.Map.Entry<String, FileItem> pairs = it.next();
        	FileItem fi = pairs.getValue();
            if (!FileManager.isCached(ctx, fi)) {
                toDownload.add(fi);
            }
            else {
                nReadyFileCount++;
                fi.mLocalFileExists = true;
            }
        }
        if (nReadyFileCount >= nTotalFileCount) {
        	// Preferences are written only on the change to FULL. The stored date is the tree's
        	// "updated" value, not the current time kept in mTime, because loadTree compares that
        	// stored value with the tree date.
        	if (layer.mDownloadState != Layer.FULL) { 
	            layer.mDownloadState = Layer.FULL;
	            layer.mTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	            SharedPreferences settings = ctx.getSharedPreferences("UserFile", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putInt("LayerState" + layer.mId, layer.mDownloadState);
	            editor.putString("LayerDate" + layer.mId, layer.updated);
	            editor.commit();
        	}    
        }
        return toDownload;
    }
    
    /**
     * Every stored state is reset to EMPTY, also before a tree is loaded; the stored dates stay.
     */
    public static void clearDownloadState(final Context ctx) {
        // The null check sits in the loop condition, so this works before any tree is loaded.
        for (int i=0; mLayers != null && i<mLayers.size(); i++) {
        	mLayers.get(i).mDownloadState = Layer.EMPTY;
        }
        SharedPreferences settings = ctx.getSharedPreferences("UserFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Every stored state key is reset, including those of layers absent from the current tree.
        for (String key : settings.getAll().keySet()) {
            if (key.startsWith("LayerState")) editor.putInt(key, Layer.EMPTY);
        }
        editor.commit();
    }

	/**
	 * Written by loadTree: lat1 and lon1 are the maximum latitude and longitude of the layer
	 * centres in microdegrees, and lat2 and lon2 are the minimums.
	 */
	public static int lat1 = 0;
	public static int lon1 = 0;
	public static int lat2 = 0;
	public static int lon2 = 0;
	
}
