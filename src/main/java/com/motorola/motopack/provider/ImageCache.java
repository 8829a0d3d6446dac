/*
 * Keeps the bodies of loaded images as files in one cache folder, so that a URL already stored is
 * read from disk. install must run before any captured handler is used, because it sets the static
 * folder that all handlers share. A captured handler writes a missing body to a part file and
 * renames it into place. It then gives the wrapped handler a connection to that file, never the
 * network stream.
 */
package com.motorola.motopack.provider;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.UUID;

/**
 * File cache for the images of the catalogue. A captured content handler keeps each response body in
 * a file named after its URL, so a later load, after a restart too, reads the file and not the
 * network.
 */
public class ImageCache {

	private static File sDirectory;

	/**
	 * Sets the cache up in a folder of the app's cache directory.
	 */
	public static synchronized void install(Context context) {
		sDirectory = new File(context.getCacheDir(), "images");
		sDirectory.mkdirs();
	}

	/**
	 * Returns a handler that answers a URL from its cached file, or first stores the response body
	 * there, and hands the wrapped handler a connection to that file.
	 * 
	 * @param tag
	 *            Not used by this cache
	 */
	public static ContentHandler capture(final ContentHandler handler, Object tag) {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				// The name is a name-based UUID of the URL's UTF-8 bytes. One URL therefore always
				// maps to the same file, across restarts too, and two spellings of a URL get two
				// files.
				File file = new File(sDirectory, UUID.nameUUIDFromBytes(
						connection.getURL().toString().getBytes("UTF-8")).toString());
				if (!file.exists()) {
					// A part file of its own, so that two loads of one URL don't write into each other
					File part = File.createTempFile("image", ".part", sDirectory);
					try {
						OutputStream out = new FileOutputStream(part);
						try {
							copy(connection.getInputStream(), out);
						} finally {
							out.close();
						}
						// The file appears under its final name only after the whole body is
						// written. A failed copy therefore never leaves a partial image that a
						// later load would take as cached.
						if (!part.renameTo(file))
							throw new IOException("Cannot cache " + connection.getURL());
					} finally {
						// After a successful rename the part file is gone already; after a failure
						// this removes the incomplete copy.
						part.delete();
					}
				}
				return handler.getContent(file.toURI().toURL().openConnection());
			}
		};
	}

	/**
	 * Returns a handler that only reads the body through.
	 */
	public static ContentHandler sink() {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				copy(connection.getInputStream(), null);
				return null;
			}
		};
	}

	/**
	 * Reads the stream to its end and always closes it; a null out discards the bytes.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (out != null)
					out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}
}
