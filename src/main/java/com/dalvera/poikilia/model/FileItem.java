/*
 * Serializable record of one media file for a zone. The constructor sets its content type, public
 * flag, remote location and zone number. Local file, timing and info fields are set separately.
 */
package com.dalvera.poikilia.model;

import java.io.File;
import java.io.Serializable;

public class FileItem implements Serializable {
	/**
	 * Each constant carries a fixed integer code that toInt returns. For example, VIDEO gives 4.
	 */
	public enum ContentType {
		THUMBNAIL(0),
		AUDIO(1),
		IMAGE(2),
		MAP(3),
		VIDEO(4);
		
		private final int mType;
		
		private ContentType(int type) {
			mType = type;
		}
		
		public int toInt() {
			return mType;
		}
	}
	
	public ContentType mType;
	public boolean mPublic; // Shared, Public file
	public String mRemoteFile;
	public int mZoneNum;
	public double mDuration;
	public double mTime;
	public File mLocalFile;
	public boolean mLocalFileExists;
	public String mInfo;
	
	public FileItem(boolean bPublicFile, ContentType type, String url, int zone) {
		mPublic = bPublicFile;
		mType = type;
		mRemoteFile = url;
		mZoneNum = zone;
	}
}
