/*
 * Wraps an input stream, a file or a string as a ByteProvider. Its writeTo hands the captured
 * source to the matching IOUtils.copy overload.
 */
package aspn.mobile.dpmshellcom.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ByteProviderUtil {
	/**
	 * Nothing is read from the stream here. It is read only when writeTo runs on the returned
	 * provider.
	 */
	public static ByteProvider create(final InputStream in) {
		return new ByteProvider() {

			@Override
			public void writeTo(OutputStream out) throws IOException {
				IOUtils.copy(in, out);
			}

		};
	}

	public static ByteProvider create(final File file) {
		return new ByteProvider() {

			@Override
			public void writeTo(OutputStream out) throws IOException {
				IOUtils.copy(file, out);
			}

		};
	}

	public static ByteProvider create(final String str) {
		return new ByteProvider() {

			@Override
			public void writeTo(OutputStream out) throws IOException {
				IOUtils.copy(str, out);
			}

		};
	}
}
