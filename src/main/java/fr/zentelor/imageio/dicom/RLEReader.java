/*
 * Decodes PackBits run-length pixel data from an image stream straight into a Raster's DataBuffer.
 * readRLEImage reads a little-endian header of a segment count and fifteen offsets measured from
 * the header start, seeks to each segment and decodes it through nextByte, which serves bytes from
 * a 16384-byte buffer; seek empties that buffer so the next byte comes from the new position.
 * 8-bit samples use one segment per band, 16-bit samples two, high bytes first and then ORed with
 * the low bytes. The stream is left moved and set to little-endian order.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

/**
 * <code>RLEReader</code> reads pixel data encoded according to 
 * PackBits compression scheme.
 */
final class RLEReader {
	
	/**
	 * Allocated once in the constructor and reused; pos and len bound the bytes still unread in
	 * it.
	 */
	private byte[]	buf;
	int 			pos;
	int				len;
	
	private final byte nextByte(ImageInputStream iis) throws IOException {
		// Loops because read may return 0 bytes; a negative count means end of stream. The byte
		// comes back signed, which the run decoding relies on.
		while(pos >= len) {			
			len = iis.read(buf, 0, buf.length);
			if(len < 0)
				throw new EOFException();
			pos = 0;
		}
		return buf[pos++];
	}
	
	private final void seek(ImageInputStream iis, long off) throws IOException {
		// With len at 0, pos >= len holds, so the next nextByte refills from the new position
		// instead of serving stale bytes.
		len = 0;
		iis.seek(off);
	}

	/**
	 * Assumes buffer data type is BYTE or USHORT
	 */
	final void readRLEImage(ImageInputStream iis, Raster ras, int bitsAllocated,
					  boolean subsampled)
					  	  throws IOException {
		// Segment offsets are relative to this position, the start of the RLE header.
		long offset = iis.getStreamPosition();
		int count = ras.getWidth() * ras.getHeight();
		DataBuffer db = ras.getDataBuffer();
		int nb = ras.getNumBands(), i, j;
		// Band i is written at indices i, i + nb, i + 2 * nb and so on, so samples are taken as
		// pixel-interleaved up to this size.
		int bandSize = db.getSize();
		
		iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		int nseg = iis.readInt();
		if(nseg < 0 || nseg > 15)
			throw new DicomExc("ProtocoleViolation",
					   "Invalid number of RLE bands");
		long offsets[] = new long[15];
		// All fifteen slots are read whatever nseg is; each is an unsigned 32-bit value, hence the
		// mask.
		for(i = 0; i < 15; i++)
			offsets[i] = iis.readInt() & 0xffffffffL;

		int s1, s2;
		if(bitsAllocated == 8) {
			if(nseg != nb)
				throw new DicomExc("ProtocoleViolation",
						   "Invalid number of RLE bands");

			for(i = 0; i < nb; i++) {
				seek(iis, offset + offsets[i]);
				// Bands after the first hold half as many samples: each decoded value fills two
				// neighbouring pixels, j and j + nb, and j advances by two pixels; the j + nb
				// check keeps the second copy inside the buffer.
				if(subsampled && i > 0) {
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						// A non-negative control byte copies the next s1 + 1 bytes literally; with
						// s1 = 3, four bytes follow.
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								s2 = nextByte(iis);
								db.setElem(j, s2);
								if(j + nb < bandSize)
									db.setElem(j + nb, s2);
								j += 2 * nb;
							}
						}
						// -128 is a no-op
						else if(s1 != -128) {
							// Otherwise the next byte repeats -s1 + 1 times: s1 = -3 gives four
							// copies.
							s2 = nextByte(iis);
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, s2);
								if(j + nb < bandSize)
									db.setElem(j + nb, s2);
								j += 2 * nb;
							}
						}
					}
				}
				else {
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, nextByte(iis));
								j += nb;
							}
						}
						// -128 is a no-op
						else if(s1 != -128) {
							s2 = nextByte(iis);
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, s2);
								j += nb;
							}
						}
					}
				}
			}
		}
		// high bytes and low bytes come in separate segments
		else if(bitsAllocated == 16) {
			// Segment 2 * i holds the high bytes of band i and segment 2 * i + 1 its low bytes.
			if(nseg != 2 * nb)
				throw new DicomExc("ProtocoleViolation",
							"Invalid number of RLE bands");

			for(i = 0; i < nb; i++) {
				if(subsampled && i > 0) {
					seek(iis, offset + offsets[2 * i]);
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								// Shifting the signed byte still leaves the right upper 8 bits
								// once a USHORT buffer keeps the low 16.
								s2 = nextByte(iis) << 8;
								db.setElem(j, s2);
								if(j + nb < bandSize)
									db.setElem(j + nb, s2);
								j += 2 * nb;
							}
						}
						else if(s1 != -128) {
							s2 = nextByte(iis);
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, s2 << 8);
								if(j + nb < bandSize)
									db.setElem(j + nb, s2 << 8);
								j += 2 * nb;
							}
						}
					}
					seek(iis, offset + offsets[2 * i + 1]);
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								// The low pass ORs into the high byte already stored; masking with
								// 0xff keeps a negative byte from setting the upper bits.
								s2 = db.getElem(j) | (nextByte(iis) & 0xff);
								db.setElem(j, s2);
								if(j + nb < bandSize)
									db.setElem(j + nb, s2);
								j += 2 * nb;
							}
						}
						else if(s1 != -128) {
							s2 = nextByte(iis) & 0xff;
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, db.getElem(j) | s2);
								if(j + nb < bandSize)
									db.setElem(j + nb, db.getElem(j) | s2);
								j += 2 * nb;
							}
						}
					}
				}
				else {
					seek(iis, offset + offsets[2 * i]);
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, nextByte(iis) << 8);
								j += nb;
							}
						}
						else if(s1 != -128) {
							s2 = nextByte(iis);
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, s2 << 8);
								j += nb;
							}
						}
					}
					seek(iis, offset + offsets[2 * i + 1]);
					for(j = i; j < bandSize;) {
						s1 = nextByte(iis);
						if(s1 >= 0) {
							for(s1++; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, db.getElem(j) | (nextByte(iis) & 0xff));
								j += nb;
							}
						}
						else if(s1 != -128) {
							s2 = nextByte(iis) & 0xff;
							for(s1 = -s1 + 1; s1 > 0 && j < bandSize; --s1) {
								db.setElem(j, db.getElem(j) | s2);
								j += nb;
							}
						}
					}
				}
			}
		}
	}

	private final void initBuffer() {
		buf = new byte[16384];
	}

	RLEReader() {
		initBuffer();
	}
}
