/*
 * Builds a request URL for one page of a Flickr group's photo pool, downloads the whole XML answer
 * and walks it with a pull parser, turning each photo element into a Photo held by a PhotoList
 * together with the page count. Photo URLs are put together later from a photo's farm, server, id
 * and secret plus the suffix of a PhotoSize. User carries the group id through a Parcel so it can
 * be kept across a saved instance state.
 */
package com.dalvera.poikilia;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the photo pool of a Flickr group through Flickr's REST API and builds the photo URLs.
 */
public class Flickr {

	private static final String API_REST_URL = "http://api.flickr.com/services/rest/";
	private static final String METHOD_GROUP_PHOTOS = "flickr.groups.pools.getPhotos";
	/**
	 * farm, server, id, secret and the size suffix.
	 */
	private static final String PHOTO_URL = "http://farm%s.staticflickr.com/%s/%s_%s%s.jpg";

	/**
	 * The size a photo URL asks for, by its file name suffix.
	 */
	public enum PhotoSize {
		SMALL_SQUARE("_s"),
		MEDIUM("");

		private final String mSuffix;

		PhotoSize(String suffix) {
			mSuffix = suffix;
		}
	}

	/**
	 * The class holds no mutable state, so every caller shares this one instance and each call
	 * builds its own result.
	 */
	private static final Flickr sInstance = new Flickr();

	public static Flickr get() {
		return sInstance;
	}

	/**
	 * One page of the group's pool. Blocks on the network, so it runs on a background thread. Any
	 * failure (no connection, an error answer, an unknown group) gives an empty list, never null.
	 */
	public PhotoList getGroupPhotos(User user, int perPage, int page, Context context) {
		PhotoList photos = new PhotoList();
		// The key and group id are URL-encoded, while perPage and page go in as plain numbers, so
		// the request ends like &per_page=20&page=2.
		String url = API_REST_URL + "?method=" + METHOD_GROUP_PHOTOS
				+ "&api_key=" + Uri.encode(context.getString(R.string.flickr_api_key))
				+ "&group_id=" + Uri.encode(user.mId)
				+ "&per_page=" + perPage + "&page=" + page;
		try {
			// The whole answer is held in memory before parsing starts.
			byte[] data = FileManager.downloadFile(url, null).toByteArray();
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(data)));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// An answer with stat="fail" holds only an err element, so the list stays empty.
					if (parser.getName().equals("photos")) {
						// The page count comes from the photos element that wraps the photo
						// elements; a missing or non-numeric pages attribute throws and ends in
						// the empty list.
						photos.mPageCount = Integer.parseInt(parser.getAttributeValue(null, "pages"));
					} else if (parser.getName().equals("photo")) {
						Photo photo = new Photo();
						photo.mId = parser.getAttributeValue(null, "id");
						photo.mSecret = parser.getAttributeValue(null, "secret");
						photo.mServer = parser.getAttributeValue(null, "server");
						photo.mFarm = parser.getAttributeValue(null, "farm");
						photo.mTitle = parser.getAttributeValue(null, "title");
						photos.mPhotos.add(photo);
					}
				}
				// next() moves to the following event, and attributes are read only while the
				// parser sits on a START_TAG.
				eventType = parser.next();
			}
		} catch (Exception e) {
			android.util.Log.e(FileManager.LOG_TAG, "Could not read the photos of Flickr group " + user.mId, e);
			// A fresh list drops any photos parsed before the failure and puts the page count back
			// to 0.
			photos = new PhotoList();
		}
		return photos;
	}

	/**
	 * The group (or user) whose photos are listed, kept in the saved instance state.
	 */
	public static class User implements Parcelable {
		private final String mId;

		private User(String id) {
			mId = id;
		}

		public static User fromId(String id) {
			return new User(id);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			// Writes the single id string, which CREATOR reads back in the same order.
			dest.writeString(mId);
		}

		public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
			public User createFromParcel(Parcel in) {
				return new User(in.readString());
			}

			public User[] newArray(int size) {
				return new User[size];
			}
		};
	}

	public static class Photo {
		private String mId;
		private String mSecret;
		private String mServer;
		private String mFarm;
		private String mTitle;

		public String getUrl(PhotoSize size) {
			return String.format(PHOTO_URL, mFarm, mServer, mId, mSecret, size.mSuffix);
		}

		/**
		 * The medium size, the one the full view shows.
		 */
		public String getUrl() {
			return getUrl(PhotoSize.MEDIUM);
		}

		public String getTitle() {
			return mTitle;
		}
	}

	public static class PhotoList {
		private final ArrayList<Photo> mPhotos = new ArrayList<Photo>();
		/**
		 * Stays 0 until a photos element is seen.
		 */
		private int mPageCount;

		public int getCount() {
			return mPhotos.size();
		}

		public Photo get(int i) {
			return mPhotos.get(i);
		}

		public int getPageCount() {
			return mPageCount;
		}
	}
}
