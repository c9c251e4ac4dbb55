package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Loads the jar's resources. Data files live under /data/, sprite sheets under /sprites/ and
 * images under /images/. A missing or unreadable resource gives null.
 */
public final class Assets {
	private static Assets instance;

	private Assets() {
		super();
	}

	public static Assets getInstance() {
		// Created on first use with no locking; every later call returns the same object.
		if(instance == null) {
			instance = new Assets();
		}

		return instance;
	}

	/**
	 * Returns the whole resource: data files (flag true, e.g. "l.d") from /data/, sprite sheets
	 * (flag false, e.g. "ui") from /sprites/.
	 */
	public final byte[] loadBytes(String name, boolean data) {
		InputStream in = this.getClass().getResourceAsStream((data ? "/data/" : "/sprites/") + name);
		if(in == null) {
			return null;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 1024-byte chunks until read returns -1, so a resource of any length comes
			// back whole.
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			return out.toByteArray();
		} catch (IOException e) {
			// A read failure gives null just like a missing resource, and the stream is still
			// closed below.
			return null;
		} finally {
			// A failure while closing is ignored, so it never replaces the result already
			// returned.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A name starting with '/' is a full path (the more-games images under /gmgimages/); any
	 * other name is looked up under /images/. Returns null when the image cannot be loaded, which
	 * the credit pages check for.
	 */
	public final Image loadImage(String name) {
		try {
			return Image.createImage(name.charAt(0) == '/' ? name : "/images/" + name);
		} catch (IOException e) {
			return null;
		}
	}
}
