/*
 * Serves an in-memory byte array as an Image I/O input stream. Reads move the cursor pos forward,
 * and both read methods return -1 once it reaches the end.
 */
package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageInputStreamImpl;

final class ByteArrayImageInputStream
    extends ImageInputStreamImpl
{
    final byte[] buf;
    int pos;


    public final int read(byte[] array, int i, int len) {
        if (pos >= buf.length) {
            return -1;
        }
        // A request past the end is cut to the bytes left: with 10 bytes, pos 8 and len 5, only 2
        // are copied and 2 is returned.
        if (pos+len > buf.length) {
            len = buf.length - pos;
        }
        System.arraycopy(buf, pos, array, i, len);
        pos += len;
        return len;
    }


    public final int read() {
        if (pos >= buf.length) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }


    ByteArrayImageInputStream ( byte[] buf )
    {
        this.buf = buf;
    }
}
