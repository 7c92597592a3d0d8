/*
 * Small static helpers that copy one file, delete a tree depth first, and add up the sizes under a
 * folder; the last two recurse through each folder's child list.
 */
package com.dalvera.poikilia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the caches kept by FileManager.
 */
public class FileUtils {

	/**
	 * Copies src over dst.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// Both streams are closed in finally blocks, the output first, so a failed read or write
		// still releases them; opening dst truncates it before the copy.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a file, or a directory with everything under it.
	 */
	public static boolean deleteRecursive(File file) {
		// listFiles returns null for a plain file or a missing path, so those go straight to
		// delete. Children are removed first because a directory must be empty to delete, and the
		// result reports only the top entry.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	/**
	 * Total bytes of the files under dir; 0 when it does not exist.
	 */
	public static long sizeOfDirectory(File dir) {
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Example: a 5-byte file plus a folder holding a 3-byte file gives 8.
				size += child.isDirectory() ? sizeOfDirectory(child) : child.length();
			}
		}
		return size;
	}
}
