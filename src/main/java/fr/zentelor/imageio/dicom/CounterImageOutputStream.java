/*
 * Counts the bytes written to it and discards them. DataSet.getLength writes through it and then
 * reads getCounter to learn an encoded length, while any read throws IOException.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStreamImpl;

final class CounterImageOutputStream
    extends ImageOutputStreamImpl
{
    int count;


    public final void write(byte[] array, int i, int len) {
	count += len;
    }


    public final void write(int b) {
	count += 1;
    }


    public final int read(byte[] array, int i, int len) throws IOException {
	throw new IOException("Impossible, write-only stream");
    }


    public final int read() throws IOException {
	throw new IOException("Impossible, write-only stream");
    }


    public final int getCounter() {
	return count;
    }
}
