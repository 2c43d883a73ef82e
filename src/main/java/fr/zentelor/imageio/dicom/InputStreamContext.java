/*
 * Wraps an ImageInputStream with the transfer syntax, character encoding and warning listener used
 * while parsing, plus a stack of the data sets being read. The single-byte and array reads turn
 * end of stream into EOFException. The constructors do not set the stream's byte order:
 * initByteOrder must be called to apply the transfer syntax's order.
 */
package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Stack;

import javax.imageio.stream.ImageInputStream;

final class InputStreamContext
{
	final ImageInputStream is;
	final TransferSyntax TS;
	final String enc;
	final private DicomWarningListener wl;
	/**
	 * The top of the stack is the data set being filled; lower entries are its enclosing data
	 * sets.
	 */
	Stack ds;
	private byte[] vrBytes;
	public final String toString()
	{
		StringBuffer sb = new StringBuffer("STREAM ");
		sb.append(TS);
		sb.append(" enc=");
		sb.append(enc);
		return sb.toString();
	}

	final void initByteOrder()
	{
		is.setByteOrder(TS.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * May return fewer bytes than requested; only end of stream (-1) throws.
	 */
	final int read(byte[] bytes) throws IOException {
		final int ret = is.read(bytes);
		if (ret == -1) throw new EOFException();
		return ret;
	}
	
	final int readUnsignedShort() throws IOException {
		return is.readUnsignedShort();
	}
	
	final int read() throws IOException {
		final int ret = is.read();
		if (ret == -1) throw new EOFException();
		return ret;
	}

	/**
	 * With ISO-8859-1 each of the two bytes maps to exactly one character.
	 */
	final String readVR() throws IOException {
		read(vrBytes);
		return new String(vrBytes, enc);
	}
	
	/**
	 * Loops because skipBytes may skip fewer bytes than asked, and stops when it skips none, so
	 * the total can be less than l.
	 */
	final long skip(long l) throws IOException {
		long total = 0;
		while (total < l) {
			final long n = is.skipBytes(l - total);
			if (n == 0) break;
			total += n;
		}
		return total;
	}
	
	final void warning(String type, String msg) {
		wl.warning(type, msg);
	}
	
	final long getPos() throws IOException {
		return is.getStreamPosition();
	}
	
	final DataSet getCurrentDataSet() {
		return getParentDataSet(0);
	}
	
	/**
	 * Level 0 is the top of the stack: with 2 data sets, level 1 gives index 0, and level 2 or
	 * more gives null.
	 */
	final DataSet getParentDataSet(int level) {
				return ds.size() <= level ? null : (DataSet) ds.get(ds.size() - 1 - level);
	}
	
	private final void init() {
		ds = new Stack();
		vrBytes = new byte[2];
	}


	/**
	 * Parsing starts as implicit VR little endian unless a transfer syntax is given.
	 */
	InputStreamContext(ImageInputStream ins, DicomWarningListener nwl)
		throws DicomExc
	{
		this(ins, TransferSyntax.IMPLICIT_LITTLEENDIAN, nwl);
	}

	InputStreamContext(ImageInputStream ins, TransferSyntax ts, DicomWarningListener nwl) {
		init();
		is = ins;
		enc = "ISO-8859-1";
		wl = nwl;
		TS = ts;
	}
}
