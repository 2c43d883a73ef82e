/*
 * Reads uncompressed pixel samples from an image input stream straight into a raster's data
 * buffer, picking one loop from the allocated bit width, the shift, signedness and whether samples
 * are split or packed. The stream's byte order is set first. Packed groups are expanded to three
 * samples per pixel. Every other path reads one bank after another, masks each sample to
 * bits_stored after shifting it right by shift, and sign-extends it when signed. Where no masking
 * is needed, readFully writes straight into the buffer's own arrays. Split values carry two 8-bit
 * samples in each 16-bit word and fill the banks one after another.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

//----------------------------------------------------------------------------------------------------------------------

abstract class RawReader {
  static void readRaw(ImageInputStream iis, 
		      Raster raster,
		      boolean bigEndian, 
		      int bits_allocated,
		      int bits_stored,
		      int shift,
		      boolean value_is_split, 
		      boolean signed,
		      boolean packed) throws IOException {

    DataBuffer db = raster.getDataBuffer(); 
    int len = db.getSize();
    // mask keeps the low bits_stored bits, and sign sets every bit from the top stored bit upward.
    // For bits_stored = 12, mask is 0xfff and sign is 0xfffff800, so any masked value with bit 11
    // set gets sign OR'd in and becomes a negative int.
    int mask = (1 << bits_stored) - 1, sign = 0xffffffff ^ (mask >> 1);

    // This must come before any read, because readFully into short arrays and readShort decode
    // 16-bit words in this order; the byte reads do not depend on it.
    iis.setByteOrder(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

    if (packed) {
      // 4 bytes (Y1 Y2 Cb Cr) carry 2 pixels of 3 samples each
      byte[] buf = new byte[len * 2 / 3];
      int src;

      iis.readFully(buf, 0, len * 2 / 3);
      src = 0;
      for (int dst = 0 ; dst < len ; dst += 6) {
	// The first two bytes give sample 0 of the first and second pixel, and the last two bytes are
	// copied into samples 1 and 2 of both pixels.
	db.setElem(0, dst,     buf[src]     & 0xff);
	db.setElem(0, dst + 3, buf[src + 1] & 0xff);

	db.setElem(0, dst + 1, buf[src + 2] & 0xff);
	db.setElem(0, dst + 4, buf[src + 2] & 0xff);

	db.setElem(0, dst + 2, buf[src + 3] & 0xff);
	db.setElem(0, dst + 5, buf[src + 3] & 0xff);
	src += 4;
      }

      // Packed data skips the masking, shifting and sign handling below.
      return;
    }

    if (shift <= 0) {
      // unshifted image
      if (bits_allocated == 8) {
	// 8-bit image
	if ((!value_is_split)
	    && bits_stored == 8
	    && db instanceof DataBufferByte) {
	  // optimize for the standard case
      for (int c = 0 ; c < db.getNumBanks() ; ++c)
	    iis.readFully(((DataBufferByte) db).getData(c), 0, len);
	} else if (signed) {
	  // Each 16-bit word holds two samples, the low byte first and then the high byte. nread is
	  // half the sample count, rounded down. When elem reaches len, the next bank starts. For len
	  // = 5 with one bank, two words fill elements 0 to 3.
	  if (value_is_split && bigEndian) {
	    int nread = len * db.getNumBanks() / 2;
	    short[] buf = new short[nread];
	    int bank = 0, elem = 0, tmp;

	    iis.readFully(buf, 0, nread);

	    for (int i = 0 ; i < nread ; ++i) {
	      // The short widens with its sign, but the mask below drops everything above bits_stored
	      // before the sign is rebuilt.
	      tmp = buf[i];
	      tmp &= mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem++, tmp);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	      tmp = (buf[i] >> 8) & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem++, tmp);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	    }
	    // elem is above 0 only when the total sample count is odd; the last sample then comes from
	    // the low part of one more word.
	    if (elem > 0) {
	      tmp = iis.readShort() & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem, tmp);
	    }
	  } else {
	    // Here each sample is one byte. The buffer is refilled for each bank.
	    byte[] buf = new byte[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i) {
		// The byte widens with its sign, so masking is needed before the sign is rebuilt from bit
		// bits_stored - 1.
		int tmp = buf[i];
		tmp &= mask;
		if ((tmp & sign) != 0)
		  tmp |= sign;
		db.setElem(c, i, tmp);
	      }
	    }
	  }
	} else {
	  // This is the same word splitting as the signed case, without sign extension.
	  if (value_is_split && bigEndian) {
	    int nread = len * db.getNumBanks() / 2;
	    int bank = 0, elem = 0;
	    short[] buf = new short[nread];

	    iis.readFully(buf, 0, nread);
	    for (int i = 0 ; i < nread ; ++i) {
	      int tmp = buf[i];
	      db.setElem(bank, elem++, tmp & mask);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	      db.setElem(bank, elem++, (tmp >> 8) & mask);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	    }
	    // An odd sample count leaves one sample, which is read from an extra word.
	    if (elem > 0)
	      db.setElem(bank, elem, iis.readShort() & mask);
	  } else {
	    // The mask removes the sign bits that come from widening the byte.
	    byte[] buf = new byte[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i)
		db.setElem(c, i, buf[i] & mask);
	    }
	  }
	}
      } else {
	// more than 8 bits allocated
	if (bits_stored == 16
	    && db instanceof DataBufferShort) {
	  // With 16 stored bits every bit belongs to the value, so the data is read straight into the
	  // bank array.
	  for (int c = 0 ; c < db.getNumBanks() ; ++c)
	    iis.readFully(((DataBufferShort) db).getData(c), 0, len);
	} else if (bits_stored == 16
		   && db instanceof DataBufferUShort) {
	  for (int c = 0 ; c < db.getNumBanks() ; ++c)
	    iis.readFully(((DataBufferUShort) db).getData(c), 0, len);
	} else {
	  if (signed) {
	    // For example, with bits_stored = 12 the word 0x0ffe masks to 0xffe; bit 11 is set, so the
	    // result is 0xfffffffe, which is -2.
	    short[] buf = new short[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i) {
		int tmp = buf[i];
		tmp &= mask;
		if ((tmp & sign) != 0)
		  tmp |= sign;
		db.setElem(c, i, tmp);
	      }
	    }
	  } else {
	    // The short widens with its sign, and the mask clears those upper bits.
	    short[] buf = new short[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i) {
		db.setElem(c, i, buf[i] & mask);
	      }
	    }
	  }
	}
      }
    } else {
      // shifted image
      if (bits_allocated == 8) {
	// 8-bit image
	if (signed) {
	  // The low sample is word >> shift and the high sample is word >> (8 + shift), each masked to
	  // bits_stored.
	  if (value_is_split && bigEndian) {
	    int nread = len * db.getNumBanks() / 2;
	    int bank = 0, elem = 0;
	    short[] buf = new short[nread];

	    iis.readFully(buf, 0, nread);
	    for (int i = 0 ; i < nread ; ++i) {
	      int tmp = (buf[i] >> shift) & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem++, tmp);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	      tmp = (buf[i] >> (8 + shift)) & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem++, tmp);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	    }
	    if (elem > 0) {
	      // This is the leftover sample for an odd total, shifted and extended like the rest.
	      int tmp = (iis.readShort() >> shift) & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(bank, elem, tmp);
	    }
	  } else {
	    byte[] buf = new byte[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i) {
		// The right shift keeps the byte's sign, and the mask then cuts the value down to
		// bits_stored bits.
		int tmp = (buf[i] >> shift) & mask;
		if ((tmp & sign) != 0)
		  tmp |= sign;
		db.setElem(c, i, tmp);
	      }
	    }
	  }
	} else {
	  if (value_is_split && bigEndian) {
	    int nread = len * db.getNumBanks() / 2;
	    int bank = 0, elem = 0;
	    short[] buf = new short[nread];

	    iis.readFully(buf, 0, nread);
	    for (int i = 0 ; i < nread ; ++i) {
	      // The mask also drops the ones that an arithmetic shift brings in from a negative word.
	      db.setElem(bank, elem++, (buf[i] >> shift) & mask);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	      db.setElem(bank, elem++, (buf[i] >> (8 + shift)) & mask);
	      if (elem >= len) {
		elem = 0;
		++bank;
	      }
	    }
	    if (elem > 0)
	      db.setElem(bank, elem, (iis.readShort() >> shift) & mask);
	  } else {
	    byte[] buf = new byte[len];

	    for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	      iis.readFully(buf, 0, len);
	      for (int i = 0 ; i < len ; ++i)
		db.setElem(c, i, (buf[i] >> shift) & mask);
	    }
	  }
	}
      } else {
	// more than 8 bits allocated
	if (signed) {
	  short[] buf = new short[len];

	  for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	    iis.readFully(buf, 0, len);
	    for (int i = 0 ; i < len ; ++i) {
	      // For example, with bits_stored = 12 and shift = 4, the word 0xabc0 shifts to 0xfffffabc
	      // and masks to 0xabc. Bit 11 is set, so the result is 0xfffffabc.
	      int tmp = (buf[i] >> shift) & mask;
	      if ((tmp & sign) != 0)
		tmp |= sign;
	      db.setElem(c, i, tmp);
	    }
	  }
	} else {
	  short[] buf = new short[len];

	  for (int c = 0 ; c < db.getNumBanks() ; ++c) {
	    iis.readFully(buf, 0, len);
	    for (int i = 0 ; i < len ; ++i)
	      db.setElem(c, i, (buf[i] >> shift) & mask);
	  }
	}
      }
    }
  }

}

//----------------------------------------------------------------------------------------------------------------------
