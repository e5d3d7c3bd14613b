// Stand-in for the XBRL library's in-memory output stream.
package system.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /** Reads what was written so far, without copying it. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
