/*
 * Static helpers that copy a stream, a file or a string into an OutputStream. Only the file
 * variant opens a stream of its own, and it closes that stream itself.
 */
package aspn.mobile.dpmshellcom.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스트림, 파일, 문자열을 OutputStream 으로 복사한다. 넘겨받은 스트림은 닫지 않는다.
 */
public class IOUtils {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// read returns -1 at end of stream, and only the len bytes actually read are written.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	public static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
	}

	public static void copy(String str, OutputStream out) throws IOException {
		out.write(str.getBytes("UTF-8"));
	}
}
