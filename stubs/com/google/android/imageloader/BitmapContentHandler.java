/*
 * Stand-in for the image loader library's bitmap content handler, which no registry serves: it
 * decodes a connection's body into a Bitmap.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

public class BitmapContentHandler extends ContentHandler {

	@Override
	public Bitmap getContent(URLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				throw new IOException("Not an image: " + connection.getURL());
			return bitmap;
		} finally {
			in.close();
		}
	}
}
