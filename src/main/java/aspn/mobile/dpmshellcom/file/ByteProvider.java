/*
 * Callback that writes its bytes into an output stream supplied by the caller.
 */
package aspn.mobile.dpmshellcom.file;

import java.io.IOException;
import java.io.OutputStream;

public interface ByteProvider {
	public void writeTo(OutputStream out) throws IOException;
}
