package com.dalvera.poikilia;

// SKELETON (issue 7): signatures only, to be written.

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class Flickr {
	public enum PhotoSize { SMALL_SQUARE, MEDIUM }

	public static Flickr get() { return new Flickr(); }

	public PhotoList getGroupPhotos(User user, int perPage, int page, Context context) { return new PhotoList(); }

	public static class User implements Parcelable {
		public static User fromId(String id) { return new User(); }
		public int describeContents() { return 0; }
		public void writeToParcel(Parcel dest, int flags) { }
		public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
			public User createFromParcel(Parcel in) { return new User(); }
			public User[] newArray(int size) { return new User[size]; }
		};
	}

	public static class Photo {
		public String getUrl(PhotoSize size) { return null; }
		public String getUrl() { return null; }
		public String getTitle() { return null; }
	}

	public static class PhotoList {
		public int getCount() { return 0; }
		public Photo get(int i) { return null; }
		public int getPageCount() { return 0; }
	}
}
