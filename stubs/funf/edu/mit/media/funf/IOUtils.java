// Stand-in for edu.mit.media.funf.IOUtils (funf sensing framework): reads a stream into a string.
package edu.mit.media.funf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {
	private IOUtils() {
	}

	public static String inputStreamToString(InputStream is, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString(encoding);
	}
}
