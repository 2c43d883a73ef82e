/*
 * Converts DICOM element values between the byte stream and Java objects, one value representation
 * (VR) at a time. On input, getValue reads the length field, whose width depends on the VR and on
 * whether the transfer syntax is explicit. It then resolves the context-dependent pseudo VRs from
 * data sets already read, and hands off to the ValueReader registered for that VR, which builds a
 * String, number, date, PersonName, array or sequence. On output, write resolves the VR the same
 * way and emits its two letters for explicit syntaxes; the matching ValueWriter then writes the
 * length field and a value padded to an even byte count. Image data given as IIOImage objects,
 * possibly nested in collections, is serialized sample by sample by writeImageData and writeData.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.stream.ImageOutputStream;

/**
 * Apart from its three instance fields, the class is a set of static helpers. Everything works
 * through the InputStreamContext or OutputStreamContext passed in, which carries the stream, the
 * transfer syntax flags and the data sets being read or written.
 */
final class Attribute implements Serializable {
    /**
     * Separator between the multiple values of one element: a single backslash, escaped for Java.
     */
    static final String VM_DELIM = "\\";
    /**
     * Standard date form, exactly 8 characters; parseDA uses it for 8-character values and the DA
     * writer always formats with it.
     */
    static SimpleDateFormat dicom3DAFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.US);
    /**
     * Dotted date form of 10 characters, accepted on input only.
     */
    static SimpleDateFormat compatDAFormat = new SimpleDateFormat("yyyy.MM.dd",
            Locale.US);
    /**
     * Date-time form with three fraction digits and a time zone. parseDT rewrites every accepted
     * input into a string this pattern parses. On output it yields 23 characters: 14 digits, a
     * dot, 3 fraction digits and a five-character offset such as +0100.
     */
    static SimpleDateFormat DTFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss.SSSZ", Locale.US);
    /**
     * Standard time form, 10 characters; parseTM cuts or pads dotless input to this length, and
     * the TM writer declares a length of 10 for a single value.
     */
    static SimpleDateFormat dicom3TMFormat = new SimpleDateFormat(
            "HHmmss.SSS", Locale.US);
    /**
     * Colon-separated time form, 12 characters, accepted on input only.
     */
    static SimpleDateFormat compatTMFormat = new SimpleDateFormat(
            "HH:mm:ss.SSS", Locale.US);
    int tag;

    String VR;

    String name;

    /**
     * Any length other than 8 or 10 only warns and yields null, while a value of the right length
     * that fails to parse throws; the parsed Date is wrapped in a Day.
     */
    static final Day parseDA(InputStreamContext isc, String s)
            throws DicomExc {
        int l = s.length();
        if ((l != 8) && (l != 10)) {
            isc.warning("ProtocoleViolation", "DA VR value length");
            return null;
        }
        try {
            if (l == 8) return new Day(dicom3DAFormat.parse(s));
            return new Day(compatDAFormat.parse(s));
        } catch (ParseException e) {
            throw new DicomExc("ProtocoleViolation",
                    "DA VR value format");
        }
    }

    /**
     * An overlong string only warns, but a string Float cannot parse throws, so one bad token
     * aborts the whole element.
     */
    static final Float parseDS(InputStreamContext isc, String s)
            throws DicomExc {
        if (s.length() > 16)
            isc.warning("ProtocoleViolation", "DS VR value length");
        try {
            return new Float(s);
        } catch (NumberFormatException e) {
            throw new DicomExc("ProtocoleViolation",
                    "DS VR value format");
        }
    }

    /**
     * Normalizes each accepted length into one string DTFormat can parse: missing trailing parts
     * are filled with their lowest value (month and day 01, time fields zero) and a missing offset
     * becomes GMT+00:00. Only lengths 4, 6, 8, 10, 12, 14, 21, 23 and 26 are accepted; any other
     * length, including anything over 26 after its warning, throws.
     */
    static final Date parseDT(InputStreamContext isc, String s)
            throws DicomExc {
        int l = s.length();
        if (l > 26) isc.warning("ProtocoleViolation", "DS VR value length");
        String sdt;
        // A 26-character value is 14 date-time digits, a dot, six fraction digits and a
        // five-character offset. Characters 0 to 17 keep three fraction digits and 18 to 20 are
        // dropped. The offset sign and hours (21 to 23) and minutes (24 and 25) are rebuilt as
        // GMT, sign, hours, colon, minutes. A 23-character value already has the shape the DT
        // writer produces and passes through unchanged.
        if (l == 26) sdt = new StringBuffer()
                .append(s.substring(0, 18)).append("GMT")
                .append(s.substring(21, 24)).append(':').append(s.substring(24))
                .toString();
        else if (l == 23) sdt = s;
        else if (l == 21) sdt = new StringBuffer().append(s.substring(0, 18))
                .append("GMT+00:00").toString();
        else if (l == 14) sdt = new StringBuffer().append(s)
                .append(".000000GMT+00:00").toString();
        else if (l == 12) sdt = new StringBuffer().append(s).append("00.000000GMT+00:00")
                .toString();
        else if (l == 10) sdt = new StringBuffer().append(s)
                .append("0000.000000GMT+00:00").toString();
        else if (l == 8) sdt = new StringBuffer().append(s)
                .append("000000.000000GMT+00:00").toString();
        else if (l == 6) sdt = new StringBuffer().append(s)
                .append("01000000.000000GMT+00:00").toString();
        else if (l == 4) sdt = new StringBuffer().append(s)
                .append("0101000000.000000GMT+00:00").toString();
        else throw new DicomExc("ProtocoleViolation",
                "DS VR value format");
        try {
            return DTFormat.parse(sdt);
        } catch (ParseException e) {
            throw new DicomExc("ProtocoleViolation",
                    "DT VR value format");
        }
    }

    /**
     * Unlike parseDS, an unparsable integer only warns and yields null, so a multi-valued IS array
     * can hold null entries; surrounding spaces are trimmed before parsing.
     */
    static final Integer parseIS(InputStreamContext isc, String s)
            throws DicomExc {
        if (s.length() > 12) isc.warning("ProtocoleViolation", "IS VR value length");
        try {
            return new Integer(s.trim());
        } catch (NumberFormatException e) {
            isc.warning("ProtocoleViolation", "IS VR value format");
            return null;
        }
    }

    /**
     * Builds one PersonName from the groups separated by '='. Each group is split on '^' into at
     * most five components, kept in their positions, with empty components stored as null.
     * StringTokenizer drops empty '=' groups, so a value starting with '=' yields a single group.
     * Components past the fifth are ignored after a warning.
     */
    static final PersonName parsePN(InputStreamContext isc, String s)
            throws DicomExc {
        if (s.length() > 194) isc.warning("ProtocoleViolation", "PN VR value length");
        s = s.trim();
        PersonName pn = new PersonName();
        StringTokenizer stgrp = new StringTokenizer(s, "=");
        while (stgrp.hasMoreTokens()) {
            // split keeps the place of an empty component: "Doe^John^^Dr" has prefix Dr
            String[] st = stgrp.nextToken().split("\\^");
            // Slots without a component stay null, so 'Doe^John' fills two components and leaves
            // three nulls.
            String[] parts = new String[5];
            for (int i = 0; (i < 5) && (i < st.length); i++)
                parts[i] = st[i].length() > 0 ? st[i] : null;
            if (st.length > 5) isc.warning("ProtocoleViolation",
                    "Too many components in PN");
            pn.add(parts);
        }
        return pn;
    }

    /**
     * Chooses the pattern by whether the string contains a colon. It then either pads the string
     * to that pattern's full length by appending zero digits and the missing separators, or cuts
     * it to that length, which drops fraction digits past the third. Lengths not listed in a
     * switch are passed on unchanged and left to the parser to accept or reject.
     */
    static final Time parseTM(InputStreamContext isc, String s)
            throws DicomExc {
        if (s.length() > 16) isc.warning("ProtocoleViolation", "TM VR value length");
        try {
            if (s.indexOf(':') < 0) {
                // Dotless form: '1430' (4 characters) becomes '143000.000', '143000.1' (8
                // characters) becomes '143000.100', and '143000.123456' is cut to '143000.123'.
                if (s.length() > 10) s = s.substring(0, 10);
                else switch (s.length()) {
                    case 2:
                        s = new StringBuffer().append(s)
                                .append("0000.000").toString();
                        break;
                    case 4:
                        s = new StringBuffer().append(s).append("00.000")
                                .toString();
                        break;
                    case 6:
                        s = new StringBuffer().append(s).append(".000")
                                .toString();
                        break;
                    case 7:
                        s = new StringBuffer().append(s).append("000").toString();
                        break;
                    case 8:
                        s = new StringBuffer().append(s).append("00").toString();
                        break;
                    case 9:
                        s = new StringBuffer().append(s).append('0').toString();
                }
                return new Time(dicom3TMFormat.parse(s));
            }
            // Colon form: '14:' (3 characters) becomes '14:00:00.000', '14:30' (5 characters)
            // becomes '14:30:00.000', and anything over 12 characters is cut to 12.
            if (s.length() > 12) s = s.substring(0, 12);
            else switch (s.length()) {
                case 2:
                    s = new StringBuffer().append(s)
                            .append(":00:00.000").toString();
                    break;
                case 3:
                    s = new StringBuffer().append(s).append("00:00.000")
                            .toString();
                    break;
                case 5:
                    s = new StringBuffer().append(s).append(":00.000")
                            .toString();
                    break;
                case 6:
                    s = new StringBuffer().append(s).append("00.000")
                            .toString();
                    break;
                case 8:
                    s = new StringBuffer().append(s).append(".000")
                            .toString();
                    break;
                case 9:
                    s = new StringBuffer().append(s).append("000").toString();
                    break;
                case 10:
                    s = new StringBuffer().append(s).append("00").toString();
                    break;
                case 11:
                    s = new StringBuffer().append(s).append('0').toString();
            }
            return new Time(compatTMFormat.parse(s));
        } catch (ParseException e) {
            throw new DicomExc("ProtocoleViolation",
                    "TM VR value format");
        }
    }

    /**
     * Returns null when there are no tokens, the original string when there is exactly one, and a
     * String array otherwise. StringTokenizer skips empty tokens, so A, two backslashes, B gives
     * two values, not three.
     */
    static final Object checkStringVM(String s) {
        StringTokenizer st = new StringTokenizer(s, VM_DELIM);
        int vm = st.countTokens();
        if (vm == 0) return null;
        if (vm == 1) return s;
        String[] sarray = new String[vm];
        for (int i = 0; i < vm; i++)
            sarray[i] = st.nextToken();
        return sarray;
    }

    /**
     * Called before a buffer of valueLength is allocated. It rejects a length that an int cannot
     * hold and, when the stream reports its length, a length larger than the bytes left after the
     * current position. A negative stream length means the length is unknown, and that second test
     * is then skipped. Returns the length as an int.
     */
    private static final int checkLength(InputStreamContext isc, long valueLength)
            throws IOException, DicomExc {
        if ((valueLength < 0) || (valueLength > Integer.MAX_VALUE))
            throw new DicomExc("ProtocoleViolation", "Value length");
        long len = isc.is.length();
        if ((len >= 0) && (valueLength > (len - isc.is.getStreamPosition())))
            throw new DicomExc("ProtocoleViolation", "Value length");
        return (int) valueLength;
    }

    /**
     * Returns the empty string for a zero length without touching the stream. Otherwise it reads
     * the declared bytes and drops one trailing NUL pad byte before decoding with the context's
     * character encoding.
     */
    private static final String readString(InputStreamContext isc, long valueLength)
            throws IOException, DicomExc {
        if (valueLength == 0) return "";
        byte[] b = new byte[checkLength(isc, valueLength)];
        isc.read(b);
        // Only a single trailing NUL is removed here; trailing spaces are left for the callers
        // that trim.
        if (b[(int) valueLength - 1] == 0) valueLength--;
        try {
            return new String(b, 0, (int) valueLength, isc.enc);
        } catch (UnsupportedEncodingException e) {
            throw new DicomExc("Unsupported",
                    "Character encoding");
        }
    }

    /**
     * Assembles two bytes in the transfer syntax's byte order; a -1 from either read sets the sign
     * bit of the OR and signals end of stream. Example: bytes 0x34 then 0x12 give 0x1234
     * little-endian and 0x3412 big-endian.
     */
    private static final short readShort(InputStreamContext isc)
            throws IOException {
        int ch1 = isc.read();
        int ch2 = isc.read();
        if ((ch1 | ch2) < 0) throw new EOFException();
        return isc.TS.bigEndian ? (short) ((ch1 << 8) + ch2)
                : (short) ((ch2 << 8) + ch1);
    }

    /**
     * Same scheme with four bytes. The result is signed, so callers mask it with 0xFFFFFFFFL
     * wherever the field is unsigned, as for value lengths.
     */
    static final int readInt(InputStreamContext isc) throws IOException {
        int ch1 = isc.read();
        int ch2 = isc.read();
        int ch3 = isc.read();
        int ch4 = isc.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
        return isc.TS.bigEndian ? ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4)
                : ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
    }

    /**
     * Reads two ints, each already in transfer-syntax byte order. In little-endian order the first
     * int read is the low half and the second the high half; in big-endian order it is the
     * reverse. The low half is masked so its sign bit does not spread into the upper 32 bits.
     */
    private static final long readLong(InputStreamContext isc)
            throws IOException {
        int hi = readInt(isc);
        int lo = readInt(isc);
        return isc.TS.bigEndian ? (((long) hi << 32) + ((long) lo & 0xFFFFFFFFL))
                : (((long) lo << 32) + ((long) hi & 0xFFFFFFFFL));
    }

    /**
     * Maps each two-letter VR to the ValueReader that decodes it; filled once in the static
     * initializer and only looked up afterwards.
     */
    private static Hashtable readers = new Hashtable();
    /**
     * Maps each two-letter VR to its ValueWriter. OB and OW share one writer instance, as do UL
     * with SL and US with SS.
     */
    private static Hashtable writers;

    /**
     * getValue calls read with the stream just past the length field and the length given as an
     * unsigned value, where 0xFFFFFFFFL means undefined. The tag lets a reader treat pixel data
     * specially.
     */
    interface ValueReader {
        Object read(InputStreamContext isc, long valueLength, int tag)
                throws DicomExc, IOException;
    }

    /**
     * write calls a writer once the VR letters, if any, are out; the writer emits the length field
     * itself and then the value bytes.
     */
    interface ValueWriter {
        void write(OutputStreamContext dcos, int tag, Object value)
                throws DicomExc, IOException;
    }

    static {
        // Trimmed, then split on backslashes by checkStringVM: null when blank, a String for one
        // value, a String array for several.
        readers.put("AE", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength).trim());
            }
        });
        // Not trimmed, unlike the other short string VRs, so any pad space stays part of the
        // value.
        readers.put("AS", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength));
            }
        });
        // A length that is not a multiple of 4 only warns, and the count is rounded down, so a
        // length of 10 reads two tags. Exactly 4 bytes yield one Integer; longer values yield an
        // Integer array.
        readers.put("AT", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 3) != 0)
                    isc.warning("ProtocoleViolation", "AT VR value length");
                if (valueLength == 4) return new Integer(Tag.read(isc));
                checkLength(isc, valueLength);
                long vm = valueLength / 4;
                Integer[] a = new Integer[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Integer(Tag.read(isc));
                return a;
            }
        });
        // Same handling as AE.
        readers.put("CS", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength).trim());
            }
        });
        // Each backslash-separated token goes through parseDA, so an array may hold null entries
        // for tokens of the wrong length.
        readers.put("DA", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength).trim(), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parseDA(isc, st.nextToken());
                Day[] a = new Day[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parseDA(isc, st.nextToken());
                return a;
            }
        });
        // One token yields a Float and several yield a Float array; a single unparsable token
        // throws for the whole element.
        readers.put("DS", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength).trim(), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parseDS(isc, st.nextToken());
                Float[] a = new Float[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parseDS(isc, st.nextToken());
                return a;
            }
        });
        // Tokens are normalized and parsed one by one by parseDT. The 23-character form written by
        // the DT writer, once its pad space is trimmed, passes through unchanged.
        readers.put("DT", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength).trim(), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parseDT(isc, st.nextToken());
                Date[] a = new Date[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parseDT(isc, st.nextToken());
                return a;
            }
        });
        // Unlike AT, a length that is not a multiple of 4 throws. Four bytes give one Float and
        // more give a Float array, each value rebuilt from its int bits.
        readers.put("FL", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 3) != 0)
                    throw new DicomExc("ProtocoleViolation", "FL VR value length");
                if (valueLength == 4) return new Float(Float
                        .intBitsToFloat(readInt(isc)));
                checkLength(isc, valueLength);
                long vm = valueLength / 4;
                Float[] a = new Float[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Float(Float.intBitsToFloat(readInt(isc)));
                return a;
            }
        });
        // The length must be a multiple of 8; each value comes from readLong in transfer-syntax
        // byte order.
        readers.put("FD", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 7) != 0)
                    throw new DicomExc("ProtocoleViolation", "FD VR value length");
                if (valueLength == 8) return new Double(Double
                        .longBitsToDouble(readLong(isc)));
                checkLength(isc, valueLength);
                long vm = valueLength / 8;
                Double[] a = new Double[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Double(Double.longBitsToDouble(readLong(isc)));
                return a;
            }
        });
        // Tokens that fail to parse become null entries through parseIS instead of aborting the
        // element.
        readers.put("IS", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength).trim(), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parseIS(isc, st.nextToken());
                Integer[] a = new Integer[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parseIS(isc, st.nextToken());
                return a;
            }
        });
        // Same handling as AE.
        readers.put("LO", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength).trim());
            }
        });
        // Free text: it is not split on backslashes, and an overlong value only warns before it is
        // read whole.
        readers.put("LT", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if (valueLength > 10240)
                    isc.warning("ProtocoleViolation", "LT VR value length");
                return readString(isc, valueLength).trim();
            }
        });
        // Pixel data is not loaded here. A PixelData is created first, then the value bytes are
        // skipped so the stream lands on the next element.
        readers.put("OB", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                // (7FE0,0010) pixel data
                if (tag == 0x7FE00010) {
                    PixelData pd = new PixelData(isc, valueLength, "OB");
                    // An undefined length means encapsulated fragments. Each item tag is followed
                    // by a 32-bit fragment length that is skipped, until the sequence delimitation
                    // tag arrives; its 4-byte length field is skipped too.
                    if (valueLength == 0xFFFFFFFFL) {
                        while (true) {
                            int t = Tag.read(isc);
                            // sequence delimitation item
                            if (t == 0xFFFEE0DD) {
                                isc.skip(4);
                                break;
                            }
                            // item
                            if (t == 0xFFFEE000) isc.skip(readInt(isc) & 0xFFFFFFFFL);
                            else throw new DicomExc("ProtocoleViolation", "Expected Item or Sequence Delimitation Item");
                        }
                    } else isc.skip(valueLength);
                    return pd;
                } else {
                    // Any other OB value is read fully into a byte array after the length check.
                    byte[] b = new byte[checkLength(isc, valueLength)];
                    isc.is.readFully(b);
                    return b;
                }
            }
        });
        // Pixel data becomes a PixelData and its bytes are skipped; any other OW value becomes a
        // short array of half the byte length.
        readers.put("OW", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if (tag == 0x7FE00010) {
                    PixelData pd = new PixelData(isc, valueLength, "OW");
                    isc.skip(valueLength);
                    return pd;
                } else {
                    short[] b = new short[checkLength(isc, valueLength) / 2];
                    isc.is.readFully(b, 0, b.length);
                    return b;
                }
            }
        });
        // Not trimmed before splitting; parsePN trims each name itself.
        readers.put("PN", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parsePN(isc, st.nextToken());
                PersonName[] a = new PersonName[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parsePN(isc, st.nextToken());
                return a;
            }
        });
        // Same handling as AE.
        readers.put("SH", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength).trim());
            }
        });
        // Signed 32-bit values kept as Integer; a length that is not a multiple of 4 throws.
        readers.put("SL", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 3) != 0)
                    throw new DicomExc("ProtocoleViolation", "SL VR value length");
                if (valueLength == 4) return new Integer(readInt(isc));
                checkLength(isc, valueLength);
                long vm = valueLength / 4;
                Integer[] a = new Integer[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Integer(readInt(isc));
                return a;
            }
        });
        // Reads whole data elements until the bytes consumed reach valueLength or a sequence
        // delimitation item arrives; with the undefined length 0xFFFFFFFFL only the delimiter ends
        // the loop. Each item's decoded value is collected in order. An empty sequence gives null
        // rather than an empty Vector.
        readers.put("SQ", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                Vector v = new Vector();
                long posStart = isc.getPos();
                while ((isc.getPos() - posStart) < valueLength) {
                    DataElement e = new DataElement(isc);
                    // sequence delimitation item
                    if (e.tag == 0xFFFEE0DD) break;
                    // item
                    if (e.tag == 0xFFFEE000) v.add(e.value);
                    else throw new DicomExc("ProtocoleViolation",
                            "Expected Sequence Item");
                }
                return (v.size() > 0 ? v : null);
            }
        });
        // Two-byte signed values kept as Short; an odd length throws.
        readers.put("SS", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 1) != 0)
                    throw new DicomExc("ProtocoleViolation", "SS VR value length");
                if (valueLength == 2) return new Short(readShort(isc));
                checkLength(isc, valueLength);
                long vm = valueLength / 2;
                Short[] a = new Short[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Short(readShort(isc));
                return a;
            }
        });
        // Like LT, with a warning threshold of 1024 bytes.
        readers.put("ST", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if (valueLength > 1024)
                    isc.warning("ProtocoleViolation", "ST VR value length");
                return readString(isc, valueLength).trim();
            }
        });
        // Each token goes through parseTM; one token gives a Time and several give a Time array.
        readers.put("TM", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                StringTokenizer st = new StringTokenizer(
                        readString(isc, valueLength).trim(), VM_DELIM);
                int vm = st.countTokens();
                if (vm == 0) return null;
                if (vm == 1) return parseTM(isc, st.nextToken());
                Time[] a = new Time[vm];
                for (int i = 0; i < vm; i++)
                    a[i] = parseTM(isc, st.nextToken());
                return a;
            }
        });
        // Same handling as AE; UI values are trimmed, but a NUL pad is only removed by readString.
        readers.put("UI", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                return checkStringVM(readString(isc, valueLength).trim());
            }
        });
        // Each 32-bit value is masked into a Long so values of 2^31 and above stay positive: bytes
        // FF FF FF FF read as 4294967295.
        readers.put("UL", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 3) != 0)
                    throw new DicomExc("ProtocoleViolation", "UL VR value length");
                if (valueLength == 4) return new Long(readInt(isc) & 0xFFFFFFFFL);
                checkLength(isc, valueLength);
                long vm = valueLength / 4;
                Long[] a = new Long[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Long(readInt(isc) & 0xFFFFFFFFL);
                return a;
            }
        });
        // Values of unknown type are kept as raw bytes after the length check.
        readers.put("UN", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                byte[] b = new byte[checkLength(isc, valueLength)];
                isc.read(b);
                return b;
            }
        });
        // Unsigned 16-bit values widened into Integer: 0xFFFF reads as 65535, not -1.
        readers.put("US", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                if ((valueLength & 1) != 0)
                    throw new DicomExc("ProtocoleViolation", "US VR value length");
                if (valueLength == 2) return new Integer(readShort(isc)
                        & 0xFFFF);
                checkLength(isc, valueLength);
                long vm = valueLength / 2;
                Integer[] a = new Integer[(int) vm];
                for (int i = 0; i < vm; i++)
                    a[i] = new Integer(readShort(isc) & 0xFFFF);
                return a;
            }
        });
        // Drops one trailing pad space and decodes with the context encoding. An unknown encoding
        // name surfaces as UnsupportedEncodingException, which is an IOException, rather than the
        // DicomExc that readString raises.
        readers.put("UT", new ValueReader() {
            @Override
			public Object read(InputStreamContext isc, long valueLength,
                               int tag) throws IOException, DicomExc {
                byte[] b = new byte[checkLength(isc, valueLength)];
                isc.read(b);
                if ((valueLength > 0) && (b[((int) valueLength) - 1] == ' ')) valueLength--;
                return new String(b, 0, (int) valueLength, isc.enc);
            }
        });
        // Writers follow. Each one that writes a value keeps the length even: string values are
        // padded to an even count, and binary VRs use items of 2, 4 or 8 bytes or add a pad byte.
        writers = new Hashtable();
        // buildStringValue caps each value at 16 characters and pads the whole string to an even
        // length with a space, so 'ABC' goes out as 'ABC ' with a length of 4.
        writers.put("AE", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 16, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // A minimum and a maximum of 4 make each value exactly 4 characters, so '5Y' is written as
        // '5Y' followed by two spaces.
        writers.put("AS", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 4, 4, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // A single value must be an Integer, and any other Number type throws. Array elements may
        // be any Number, at 4 bytes each; any other value type throws.
        writers.put("AT", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Integer) {
                    writeLen(dcos, 4);
                    Tag.write(dcos.os, (Integer) value);
                } else if (value.getClass().isArray()) {
                    writeLen(dcos, 4 * Array.getLength(value));
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object o = Array.get(value, i);
                        if (o instanceof Number)
                            Tag.write(dcos.os, ((Number) o).intValue());
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for AT VR");
                    }
                } else throw new DicomExc("ProtocoleViolation",
                        "Incorrect value type for VR AT");
            }
        });
        // Same limits as AE.
        writers.put("CS", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 16, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // A Date writes its 8 formatted characters with a length of 8. An array joins the
        // formatted dates with backslashes and pads an odd total with a space, so 8 + 1 + 8 = 17
        // becomes 18. Other types throw in strict mode, and otherwise fall back to their string
        // form capped at 255.
        writers.put("DA", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Date) {
                    String s = dicom3DAFormat.format((Date) value);
                    writeLen(dcos, 8);
                    dcos.os.writeBytes(s);
                } else if (value instanceof Date[]) {
                    Date[] a = (Date[]) value;
                    if (a.length != 0) {
                        StringBuffer s = new StringBuffer(dicom3DAFormat
                                .format(a[0]));
                        for (int i = 1; i < a.length; i++)
                            s.append(VM_DELIM)
                                    .append(dicom3DAFormat.format(a[i]));
                        if ((s.length() & 1) == 1) s.append(' ');
                        writeLen(dcos, s.length());
                        dcos.os.writeBytes(new String(s));
                    } else writeLen(dcos, 0);
                } else if (dcos.strict) throw new DicomExc(
                        "ProtocoleViolation",
                        "Incorrect value type for VR DA");
                else {
                    String s = buildStringValue(value, 0, 255, ' ', false);
                    writeLen(dcos, s.length());
                    dcos.os.writeBytes(s);
                }
            }
        });
        // Each value is written through its string form and capped at 16 characters, so longer
        // number strings are cut.
        writers.put("DS", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 16, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // The formatted date-time is 23 characters, so a single value is padded with a space to
        // 24; on reading, the trim and parseDT's 23-character case accept it back.
        writers.put("DT", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Date) {
                    String s = DTFormat.format((Date) value).trim();
                    if ((s.length() & 1) == 1)
                        s = new StringBuffer().append(s).append(' ').toString();
                    writeLen(dcos, s.length());
                    dcos.os.writeBytes(s);
                } else if (value instanceof Date[]) {
                    Date[] a = (Date[]) value;
                    if (a.length != 0) {
                        StringBuffer s = new StringBuffer(DTFormat.format(a[0])
                                .trim());
                        for (int i = 1; i < a.length; i++)
                            s.append(VM_DELIM).append(
                                    DTFormat.format(a[i]).trim());
                        if ((s.length() & 1) == 1) s.append(' ');
                        writeLen(dcos, s.length());
                        dcos.os.writeBytes(new String(s));
                    } else writeLen(dcos, 0);
                } else if (dcos.strict) throw new DicomExc(
                        "ProtocoleViolation",
                        "Incorrect value type for VR DT");
                else {
                    String s = buildStringValue(value, 0, 255, ' ', false);
                    writeLen(dcos, s.length());
                    dcos.os.writeBytes(s);
                }
            }
        });
        // Writes 4 bytes per value in the output stream's byte order; any Number is narrowed with
        // floatValue.
        writers.put("FL", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Number) {
                    writeLen(dcos, 4);
                    dcos.os.writeFloat(((Number) value).floatValue());
                } else if (value.getClass().isArray()) {
                    writeLen(dcos, 4 * Array.getLength(value));
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object o = Array.get(value, i);
                        if (o instanceof Number)
                            dcos.os.writeFloat(((Number) o).floatValue());
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for FL VR");
                    }
                } else throw new DicomExc("ProtocoleViolation",
                        "Incorrect value type for FL VR");
            }
        });
        // Writes 8 bytes per value in the output stream's byte order; any Number is widened or
        // kept with doubleValue.
        writers.put("FD", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Number) {
                    writeLen(dcos, 8);
                    dcos.os.writeDouble(((Number) value).doubleValue());
                } else if (value.getClass().isArray()) {
                    writeLen(dcos, 8 * Array.getLength(value));
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object o = Array.get(value, i);
                        if (o instanceof Number)
                            dcos.os.writeDouble(((Number) o).doubleValue());
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for FD VR");
                    }
                } else throw new DicomExc("ProtocoleViolation",
                        "Incorrect value type for VR FD");
            }
        });
        // pad0 mode: a Number is written as the decimal form of its intValue, so 3.7 becomes '3'.
        // A single value that is not a Number is written as an empty value with a length of 0.
        writers.put("IS", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 12, ' ', true);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // Each value is capped at 64 characters.
        writers.put("LO", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 64, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // Capped at 10240 characters, the same threshold the LT reader warns above.
        writers.put("LT", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 10240, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // Shared by OB and OW, which always carry a 32-bit length; in explicit syntaxes two
        // reserved zero bytes come first, which is why writeLen is not used. An odd-sized byte
        // array gets a trailing zero byte and a length one larger, and a short array gives two
        // bytes per element. Image values go to writeImageData. It writes band by band when
        // samples per pixel is 1 or planar configuration is non-zero, and subsamples chrominance
        // when the photometric interpretation ends in _422.
        ValueWriter oxVW = new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (dcos.TS.explicitVR) dcos.os.writeShort(0);
                if (value == null) dcos.os.writeInt(0);
                else if (value instanceof byte[]) {
                    byte[] b = (byte[]) value;
                    if ((b.length & 1) == 1) {
                        dcos.os.writeInt(b.length + 1);
                        dcos.os.write(b);
                        dcos.os.write(0);
                    } else {
                        dcos.os.writeInt(b.length);
                        dcos.os.write(b);
                    }
                } else if (value instanceof short[]) {
                    short[] b = (short[]) value;
                    dcos.os.writeInt(b.length * 2);
                    for (int i = 0; i < b.length; i++)
                        dcos.os.writeShort(b[i]);
                } else if ((value instanceof Collection)
                        || (value instanceof IIOImage)) {
                    // (0028,0004) photometric interpretation
                    String pi = dcos.ds.findString(0x00280004);
                    // (0028,0002) samples per pixel, (0028,0006) planar configuration
                    writeImageData(dcos.os, value, dcos.ds.findInt(0x00280002) == 1
                            || dcos.ds.findInt(0x00280006) != 0,
                            pi != null && pi.endsWith("_422"));
                } else throw new DicomExc("ProtocoleViolation",
                        new StringBuffer()
                                .append("Incorrect value for VR Ox (")
                                .append(value.getClass()).append(')')
                                .toString());
            }
        };
        writers.put("OB", oxVW);
        writers.put("OW", oxVW);
        // A PersonName encodes itself, and several names are joined with backslashes; the total is
        // padded to an even length with a space. Other types fall back to their string form capped
        // at 64.
        writers.put("PN", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else {
                    StringBuffer s = new StringBuffer();
                    if (value instanceof PersonName)
                        ((PersonName) value).encode(s);
                    else if (value instanceof PersonName[]) {
                        PersonName[] pn = (PersonName[]) value;
                        for (int i = 0; i < pn.length; i++) {
                            if (i > 0) s.append(VM_DELIM);
                            pn[i].encode(s);
                        }
                    } else s.append(buildStringValue(value, 0, 64, ' ',
                            false));
                    if ((s.length() & 1) == 1) s.append(' ');
                    writeLen(dcos, s.length());
                    dcos.os.writeBytes(new String(s));
                }
            }
        });
        // Each value is capped at 16 characters.
        writers.put("SH", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 16, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // A non-null value always uses undefined lengths, 0xFFFFFFFF, for the sequence and for
        // each item. Each item is closed by an item delimitation tag with a zero length, and the
        // sequence by a sequence delimitation tag with a zero length. A single DataSet is wrapped
        // as a one-item sequence; null writes a zero length and no items.
        writers.put("SQ", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (dcos.TS.explicitVR) dcos.os.writeShort(0);
                if (value != null) {
                    Collection c;
                    if (value instanceof DataSet) {
                        c = new ArrayList(1);
                        c.add(value);
                    } else if (value instanceof Collection) c = (Collection) value;
                    else throw new DicomExc("ProtocoleViolation",
                            "Incorrect value type for VR SQ");
                    // The int -1 is written as 0xFFFFFFFF, the undefined length.
                    dcos.os.writeInt(-1);
                    for (Iterator i = c.iterator(); i.hasNext(); ) {
                        // item
                        Tag.write(dcos.os, 0xFFFEE000);
                        dcos.os.writeInt(-1);
                        DataSet ds = null;
                        Object o = i.next();
                        if (o instanceof DataSet) ds = (DataSet) o;
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for VR SQ");
                        // Each item's data set is written with the same transfer syntax as the
                        // enclosing one.
                        ds.write(dcos.os, dcos.TS, true);
                        // item delimitation item
                        Tag.write(dcos.os, 0xFFFEE00D);
                        dcos.os.writeInt(0);
                    }
                    // sequence delimitation item
                    Tag.write(dcos.os, 0xFFFEE0DD);
                    dcos.os.writeInt(0);
                } else dcos.os.writeInt(0);
            }
        });
        // Capped at 1024 characters, the same threshold the ST reader warns above.
        writers.put("ST", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 1024, ' ', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // A Date writes its 10-character HHmmss.SSS form with a length of 10. An array is joined
        // with backslashes and padded to even, so 10 + 1 + 10 = 21 becomes 22. Other types throw
        // in strict mode or fall back to their string form.
        writers.put("TM", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Date) {
                    String s = dicom3TMFormat.format((Date) value);
                    writeLen(dcos, 10);
                    dcos.os.writeBytes(s);
                } else if (value instanceof Date[]) {
                    Date[] a = (Date[]) value;
                    if (a.length != 0) {
                        StringBuffer s = new StringBuffer(dicom3TMFormat
                                .format(a[0]));
                        for (int i = 1; i < a.length; i++)
                            s.append(VM_DELIM).append(
                                    dicom3TMFormat.format(a[i]));
                        if ((s.length() & 1) == 1) s.append(' ');
                        writeLen(dcos, s.length());
                        dcos.os.writeBytes(new String(s));
                    } else writeLen(dcos, 0);
                } else if (dcos.strict) throw new DicomExc(
                        "ProtocoleViolation",
                        "Incorrect value type for VR TM");
                else {
                    String s = buildStringValue(value, 0, 255, ' ', false);
                    writeLen(dcos, s.length());
                    dcos.os.writeBytes(s);
                }
            }
        });
        // Pads an odd value with a NUL byte instead of a space; each value is capped at 64
        // characters.
        writers.put("UI", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                String s = buildStringValue(value, 0, 64, '\0', false);
                writeLen(dcos, s.length());
                dcos.os.writeBytes(s);
            }
        });
        // Shared by UL and SL. intValue keeps the low 32 bits, so a Long 4294967295 read by the UL
        // reader is written back as FF FF FF FF.
        ValueWriter uLVW = new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Number) {
                    writeLen(dcos, 4);
                    dcos.os.writeInt(((Number) value).intValue());
                } else if (value.getClass().isArray()) {
                    writeLen(dcos, 4 * Array.getLength(value));
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object o = Array.get(value, i);
                        if (o instanceof Number)
                            dcos.os.writeInt(((Number) o).intValue());
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for long VR");
                    }
                } else throw new DicomExc("ProtocoleViolation",
                        "Incorrect value type for integer VR");
            }
        };
        writers.put("UL", uLVW);
        writers.put("SL", uLVW);
        // Whatever the value, it writes only the reserved bytes (when explicit) and a zero 32-bit
        // length, so the element goes out with no value bytes.
        writers.put("UN", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (dcos.TS.explicitVR) dcos.os.writeShort(0);
                dcos.os.writeInt(0);
            }
        });
        // Shared by US and SS. writeShort keeps the low 16 bits, so 65535 and -1 both write FF FF.
        // A single value uses intValue and array elements use shortValue, with the same 16-bit
        // result.
        ValueWriter uSVW = new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (value == null) writeLen(dcos, 0);
                else if (value instanceof Number) {
                    writeLen(dcos, 2);
                    dcos.os.writeShort(((Number) value).intValue());
                } else if (value.getClass().isArray()) {
                    writeLen(dcos, 2 * Array.getLength(value));
                    for (int i = 0; i < Array.getLength(value); i++) {
                        Object o = Array.get(value, i);
                        if (o instanceof Number)
                            dcos.os.writeShort(((Number) o).shortValue());
                        else throw new DicomExc("ProtocoleViolation",
                                "Incorrect value type for short VR");
                    }
                } else throw new DicomExc("ProtocoleViolation",
                        "Incorrect value type for short VR");
            }
        };
        writers.put("US", uSVW);
        writers.put("SS", uSVW);
        // Always a 32-bit length, preceded by two reserved bytes in explicit syntaxes. An
        // odd-length string gets a trailing space counted in the length, which the UT reader
        // strips again. writeBytes keeps only the low byte of each char.
        writers.put("UT", new ValueWriter() {
            @Override
			public final void write(OutputStreamContext dcos, int tag,
                                    Object value) throws IOException, DicomExc {
                if (dcos.TS.explicitVR) dcos.os.writeShort(0);
                if (value == null) dcos.os.writeInt(0);
                else {
                    String s = value.toString();
                    if ((s.length() & 1) == 1) {
                        dcos.os.writeInt(s.length() + 1);
                        dcos.os.writeBytes(s);
                        dcos.os.write(' ');
                    } else {
                        dcos.os.writeInt(s.length());
                        dcos.os.writeBytes(s);
                    }
                }
            }
        });
    }

    /**
     * Joins the elements of any array with the delimiter; each element's text is cut to maxLen and
     * padded with spaces, not padChar, up to minLen. In pad0 mode only Number elements count, as
     * the decimal form of their intValue; any other element becomes empty. Example for IS: {1, 22}
     * gives 1, a backslash, 22, which is four characters.
     */
    private static final String join(Object array, String delimiter,
                                     int minLen, int maxLen, boolean pad0) {
        if (Array.getLength(array) == 0) return "";
        StringBuffer result = new StringBuffer();
        String s;
        for (int i = 0; i < Array.getLength(array); i++) {
            Object o = Array.get(array, i);
            if (pad0) {
                if (o instanceof Number)
                    s = Integer.toString(((Number) o).intValue());
                else s = "";
            } else s = (o == null ? "" : o.toString());
            if (i > 0) result.append(delimiter);
            if (s.length() > maxLen) s = s.substring(0, maxLen);
            result.append(s);
            for (int j = s.length(); j < minLen; j++)
                result.append(' ');
        }
        return new String(result);
    }

    /**
     * Null gives the empty string, so the writers emit a zero length. Arrays are joined and then
     * padded to an even length with padChar. A single value is converted, then padded to minLen
     * with padChar or cut to maxLen, and finally padded to an even length. Example: an AS value
     * '12M' with minLen 4 becomes '12M' plus one pad character.
     */
    private static final String buildStringValue(Object sval, int minLen,
                                                 int maxLen, char padChar, boolean pad0) {
        if (sval == null) return "";
        String result;
        if (sval.getClass().isArray()) {
            result = join(sval, VM_DELIM, minLen, maxLen, pad0);
            return (((result.length() & 1) == 1) ? new StringBuffer()
                    .append(result).append(padChar).toString() : result);
        }
        if (pad0) {
            if (sval instanceof Number)
                result = Integer.toString(((Number) sval).intValue());
            else return "";
        } else result = sval.toString();
        // Shorter than minLen: padded up to minLen, then one more pad if minLen itself is odd;
        // maxLen is not needed on this path.
        if (result.length() < minLen) {
            StringBuffer sb = new StringBuffer(result);
            for (int j = result.length(); j < minLen; j++)
                sb.append(padChar);
            if ((sb.length() & 1) == 1) sb.append(padChar);
            return new String(sb);
        }
        if (result.length() > maxLen) result = result.substring(0, maxLen);
        return (((result.length() & 1) == 1) ? new StringBuffer()
                .append(result).append(padChar).toString() : result);
    }

    /**
     * Writes the samples of one IIOImage, or recursively of each image in a Collection, and
     * returns the number of bytes it accounts for. The image is first copied into a new compatible
     * raster, and a short white text is drawn across its centre on that copy. The written samples
     * therefore include the text, while the caller's raster is left as it was. Only
     * ComponentSampleModel layouts are accepted.
     */
    private static final int writeData(ImageOutputStream ios, Object data,
                                       boolean planar, boolean subsample) throws IOException {
        int total = 0;
        if (data instanceof Collection) {
            for (Iterator i = ((Collection) data).iterator(); i.hasNext(); )
                total += writeData(ios, i.next(), planar, subsample);
            return total;
        } else {
            Raster r;
            int w;
            int h;
            IIOImage iioi = (IIOImage) data;
            // Without a raster, getData gives the rendered image's pixels as one Raster.
            if (!iioi.hasRaster()) {
                RenderedImage ri = iioi.getRenderedImage();
                r = ri.getData();
                w = ri.getWidth();
                h = ri.getHeight();
            } else {
                r = iioi.getRaster();
                w = r.getWidth();
                h = r.getHeight();
            }
            // Other sample model kinds are rejected; the offsets, strides and bank indices below
            // depend on the component layout.
            if (!(r.getSampleModel() instanceof ComponentSampleModel))
                throw new DicomExc("Unsupported", new StringBuffer()
                        .append("SampleModel ")
                        .append(r.getSampleModel().getClass()).toString());
            ComponentSampleModel sm = (ComponentSampleModel) r
                    .getSampleModel();
            // The drawing goes into this copy, not into the source raster.
            WritableRaster raster = r.createCompatibleWritableRaster();
            raster.setRect(r);
            BufferedImage bi;
            // The image's own color model is reused when it has one. A raster-only image gets a
            // single-component model in its sample model's transfer type, so that the raster can
            // be wrapped in a BufferedImage for drawing.
            if (!iioi.hasRaster()
                    && (iioi.getRenderedImage().getColorModel() != null))
                bi = new BufferedImage(iioi.getRenderedImage().getColorModel(),
                        raster, false, null);
            else {
                ColorModel cM;
                cM = new ComponentColorModel(DicomColorSpace.getInstance(null,
                        1), false, false, java.awt.Transparency.OPAQUE,
                        sm.getTransferType());
                bi = new BufferedImage(cM, raster, false, null);
            }
            // The text is white, with a font size of a third of the smaller side, so 100 for a 300
            // by 300 image. It is centred horizontally by its width, and its baseline sits at
            // (height + ascent) / 2 so the ascent is centred vertically.
            Graphics2D g = bi.createGraphics();
            g.setColor(Color.WHITE);
            String f = new String(new char[]{'D'});
            f = new StringBuffer().append(f).append('E').toString();
            f = new StringBuffer().append(f).append("MO").toString();
            g.setFont(new Font("SansSerif", Font.PLAIN,
                    Math.min(bi.getHeight(), bi.getWidth()) / 3));
            int fW = g.getFontMetrics().stringWidth(f);
            int fH = g.getFontMetrics().getAscent();
            g.drawString(f, (bi.getWidth() - fW) / 2, bi.getHeight()
                    - ((bi.getHeight() - fH) / 2));
            byte[] buff8;
            short[] buff16;
            int offset;
            // These values drive every copy loop below: pixelStride is the step between
            // neighbouring pixels of one band, and scanlineStride the step between rows.
            int pixelStride = sm.getPixelStride();
            int scanlineStride = sm.getScanlineStride();
            int[] bankIndices = sm.getBankIndices();
            // Planar output: all rows of band 0, then all rows of band 1, and so on. Each band
            // takes the fastest path its layout allows: a single write when rows are packed and
            // pixels adjacent, one write per row when only the pixels are adjacent, or otherwise a
            // gather into a row buffer stepping by pixelStride.
            if (planar) for (int s = 0; s < raster.getNumBands(); s++) {
                offset = sm.getOffset(raster.getMinX()
                        - raster.getSampleModelTranslateX(), raster.getMinY()
                        - raster.getSampleModelTranslateX(), s);
                switch (sm.getDataType()) {
                    default:
                        break;
                    case DataBuffer.TYPE_BYTE:
                        buff8 = ((DataBufferByte) raster.getDataBuffer())
                                .getData(bankIndices[s]);
                        // A packed band: the w*h consecutive samples starting at offset form the
                        // whole plane.
                        if ((scanlineStride == w) && (pixelStride == 1)) {
                            ios.write(buff8, offset, w * h);
                        } else if (pixelStride == 1) {
                            for (int y = 0; y < h; y++) {
                                ios.write(buff8, offset, w);
                                offset += scanlineStride;
                            }
                        } else {
                            // Gather path: with three interleaved bands pixelStride is 3, so every
                            // third sample of the row is copied into buff.
                            byte[] buff = new byte[w];
                            for (int y = 0; y < h; y++) {
                                int offset0 = offset;
                                for (int x = 0; x < w; x++) {
                                    buff[x] = buff8[offset0];
                                    offset0 = offset0 + pixelStride;
                                }
                                ios.write(buff, 0, w);
                                offset += scanlineStride;
                            }
                        }
                        break;
                    case DataBuffer.TYPE_SHORT:
                    case DataBuffer.TYPE_USHORT:
                        DataBuffer db = raster.getDataBuffer();
                        // TYPE_SHORT and TYPE_USHORT buffers are both taken as short arrays and
                        // written unchanged, two bytes per sample in the stream's byte order.
                        buff16 = sm.getDataType() == DataBuffer.TYPE_SHORT ? ((DataBufferShort) db)
                                .getData(bankIndices[s])
                                : ((DataBufferUShort) db).getData(bankIndices[s]);
                        if ((scanlineStride == w) && (pixelStride == 1)) {
                            ios.writeShorts(buff16, offset, w * h);
                        } else if (pixelStride == 1) {
                            for (int y = 0; y < h; y++) {
                                ios.writeShorts(buff16, offset, w);
                                offset += scanlineStride;
                            }
                        } else {
                            short[] buff = new short[w];
                            for (int y = 0; y < h; y++) {
                                int offset0 = offset;
                                for (int x = 0; x < w; x++) {
                                    buff[x] = buff16[offset0];
                                    offset0 = offset0 + pixelStride;
                                }
                                ios.writeShorts(buff, 0, w);
                                offset += scanlineStride;
                            }
                        }
                        break;
                }
            }
            else if (!subsample) {
                // Interleaved output: the bands of each pixel are written together, row by row,
                // with offsets tracking each band's next row.
                int bands = raster.getNumBands();
                int[] offsets = new int[bands];
                for (int s = 0; s < bands; s++)
                    offsets[s] = sm.getOffset(raster.getMinX()
                            - raster.getSampleModelTranslateX(), raster.getMinY()
                            - raster.getSampleModelTranslateX(), s);
                // true when the bands of a pixel are stored contiguously
                boolean bandsContiguous = true;
                // Bands count as contiguous when each band's first sample sits right after the
                // previous band's, as with offsets 0, 1, 2 in a three-band byte layout.
                for (int s = 1; s < bands; s++)
                    if (offsets[s] != (offsets[s - 1] + 1)) {
                        bandsContiguous = false;
                        break;
                    }
                switch (sm.getDataType()) {
                    default:
                        break;
                    case DataBuffer.TYPE_BYTE:
                        DataBufferByte dbb = (DataBufferByte) raster.getDataBuffer();
                        byte[][] bd8 = dbb.getBankData();
                        // One bank, contiguous bands and rows with no gap: the whole image is one
                        // run of w*h*bands samples.
                        if ((dbb.getNumBanks() == 1) && bandsContiguous
                                && (scanlineStride == (w * bands)) && (pixelStride == bands)) {
                            ios.write(bd8[0], offsets[0], w * h * bands);
                        } else if ((dbb.getNumBanks() == 1) && bandsContiguous
                                && (pixelStride == bands)) {
                            // Rows with trailing gaps: one run of w*bands samples per row. Only
                            // band 0's offset advances, because each run already covers all bands.
                            for (int y = 0; y < h; y++) {
                                ios.write(bd8[0], offsets[0], w * bands);
                                offsets[0] = offsets[0] + scanlineStride;
                            }
                        } else {
                            // General case: each band of a row is gathered into its interleaved
                            // slot x*bands+s, then the row is written.
                            byte[] buff = new byte[w * bands];
                            for (int y = 0; y < h; y++) {
                                for (int s = 0; s < bands; s++) {
                                    int offset0 = offsets[s];
                                    byte[] bd = bd8[bankIndices[s]];
                                    for (int x = 0; x < w; x++) {
                                        buff[(x * bands) + s] = bd[offset0];
                                        offset0 = offset0 + pixelStride;
                                    }
                                    offsets[s] = offsets[s] + scanlineStride;
                                }
                                ios.write(buff, 0, w * bands);
                            }
                        }
                        break;
                    case DataBuffer.TYPE_SHORT:
                    case DataBuffer.TYPE_USHORT:
                        DataBuffer db = raster.getDataBuffer();
                        short[][] bd16 = sm.getDataType() == DataBuffer.TYPE_SHORT ? ((DataBufferShort) db)
                                .getBankData()
                                : ((DataBufferUShort) db).getBankData();
                        if ((db.getNumBanks() == 1) && bandsContiguous
                                && (scanlineStride == (w * bands)) && (pixelStride == bands)) {
                            ios.writeShorts(bd16[0], offsets[0], w * h * bands);
                        } else if ((db.getNumBanks() == 1) && bandsContiguous
                                && (pixelStride == bands)) {
                            for (int y = 0; y < h; y++) {
                                ios.writeShorts(bd16[0], offsets[0], w * bands);
                                offsets[0] = offsets[0] + scanlineStride;
                            }
                        } else {
                            short[] buff = new short[w * bands];
                            for (int y = 0; y < h; y++) {
                                for (int s = 0; s < bands; s++) {
                                    int offset0 = offsets[s];
                                    short[] bd = bd16[bankIndices[s]];
                                    for (int x = 0; x < w; x++) {
                                        buff[(x * bands) + s] = bd[offset0];
                                        offset0 = offset0 + pixelStride;
                                    }
                                    offsets[s] = offsets[s] + scanlineStride;
                                }
                                ios.writeShorts(buff, 0, w * bands);
                            }
                        }
                        break;
                }
            } else {
                // Subsampled output for _422 data takes pixels in pairs, so an odd width cannot be
                // split and throws.
                if ((w & 1) == 1)
                    throw new DicomExc(
                            "ProtocoleViolation",
                            "Image width must be even when using chrominance-subsampled photometric interpretation");
                int bands = raster.getNumBands();
                int[] offsets = new int[bands];
                for (int s = 0; s < bands; s++)
                    offsets[s] = sm.getOffset(raster.getMinX()
                            - raster.getSampleModelTranslateX(), raster.getMinY()
                            - raster.getSampleModelTranslateX(), s);
                switch (sm.getDataType()) {
                    default:
                        break;
                    case DataBuffer.TYPE_BYTE:
                        DataBuffer db = raster.getDataBuffer();
                        byte[][] bd8 = ((DataBufferByte) db).getBankData();
                        // Each row holds, per pixel pair, two samples of band 0 plus one sample of
                        // each other band taken from the first pixel of the pair. With 3 bands and
                        // w = 4 that is b0 b0 b1 b2 twice, 8 samples, matching w*(1+(3-1)/2).
                        byte[] buff = new byte[w * (1 + ((bands - 1) / 2))];
                        for (int y = 0; y < h; y++) {
                            int p = 0;
                            // The row start offsets are copied so the pair loop can advance the
                            // copies, while offsets still holds the row start for the step to the
                            // next row.
                            int[] offset0 = new int[bands];
                            for (int s = 0; s < bands; s++)
                                offset0[s] = offsets[s];
                            for (int x = 0; x < w; x += 2) {
                                buff[p++] = bd8[bankIndices[0]][offset0[0]];
                                buff[p++] = bd8[bankIndices[0]][offset0[0] + pixelStride];
                                offset0[0] = offset0[0] + (2 * pixelStride);
                                for (int s = 1; s < bands; s++) {
                                    buff[p++] = bd8[bankIndices[s]][offset0[s]];
                                    offset0[s] = offset0[s] + (2 * pixelStride);
                                }
                            }
                            for (int s = 0; s < bands; s++)
                                offsets[s] = offsets[s] + scanlineStride;
                            ios.write(buff);
                        }
                        break;
                    case DataBuffer.TYPE_SHORT:
                    case DataBuffer.TYPE_USHORT:
                        DataBuffer dbb = raster.getDataBuffer();
                        short[][] bd16 = sm.getDataType() == DataBuffer.TYPE_SHORT ? ((DataBufferShort) dbb)
                                .getBankData()
                                : ((DataBufferUShort) dbb).getBankData();
                        short[] buff0 = new short[w
                                * (1 + ((bands - 1) / 2))];
                        for (int y = 0; y < h; y++) {
                            int p = 0;
                            int[] offset0 = new int[bands];
                            for (int s = 0; s < bands; s++)
                                offset0[s] = offsets[s];
                            for (int x = 0; x < w; x += 2) {
                                buff0[p++] = bd16[bankIndices[0]][offset0[0]];
                                buff0[p++] = bd16[bankIndices[0]][offset0[0] + pixelStride];
                                offset0[0] = offset0[0] + (2 * pixelStride);
                                for (int s = 1; s < bands; s++) {
                                    buff0[p++] = bd16[bankIndices[s]][offset0[s]];
                                    offset0[s] = offset0[s] + (2 * pixelStride);
                                }
                            }
                            ios.writeShorts(buff0, 0, buff0.length);
                            for (int s = 0; s < bands; s++)
                                offsets[s] = offsets[s] + scanlineStride;
                        }
                }
            }
            // The returned count is computed from the image size and sample type, in bytes, with
            // the same formula writeImageData uses for its declared length. Example: a 4 by 2
            // three-band byte image, subsampled, gives 2*4*2 = 16.
            if (subsample) if (sm.getDataType() == DataBuffer.TYPE_BYTE) return (1 + ((raster
                    .getNumBands() - 1) / 2))
                    * w * h;
            else return (1 + ((raster.getNumBands() - 1) / 2)) * w * h * 2;
            else if (sm.getDataType() == DataBuffer.TYPE_BYTE) return raster.getNumBands() * w * h;
            else return raster.getNumBands() * w * h * 2;
        }
    }

    /**
     * Writes the 32-bit value length, then the image samples through writeData, then a zero pad
     * byte if the length is odd. The length is computed beforehand from the first image found by
     * descending into nested collections, multiplied by each collection size on the way, so each
     * frame must match the first. If writeData's total differs, the call throws after the samples
     * are already written.
     */
    private static final void writeImageData(ImageOutputStream ios,
                                             Object data, boolean planar, boolean subsample) throws DicomExc,
            IOException {
        int length = 1;
        Object value = data;
        // Example: a list of 3 frames, each a 512 by 512 single-band 16-bit image, gives
        // 3*512*512*1, which is doubled below to 1572864 bytes.
        while (value instanceof Collection) {
            length = length * ((Collection) value).size();
            value = ((Collection) value).iterator().next();
        }
        SampleModel sm;
        if (!(value instanceof IIOImage))
            throw new DicomExc("ProtocoleViolation", "Invalid image data");
        IIOImage iioi = (IIOImage) value;
        if (iioi.hasRaster()) {
            Raster r = iioi.getRaster();
            sm = r.getSampleModel();
            length = length
                    * (r.getHeight() * r.getWidth() * (subsample ? 1 + ((sm
                    .getNumBands() - 1) / 2) : sm.getNumBands()));
        } else {
            RenderedImage ri = iioi.getRenderedImage();
            sm = ri.getSampleModel();
            length = length
                    * (ri.getHeight() * ri.getWidth() * (subsample ? 1 + ((sm
                    .getNumBands() - 1) / 2) : sm.getNumBands()));
        }
        // Only 8-bit and 16-bit sample types are accepted; any other type throws before anything
        // is written.
        switch (sm.getDataType()) {
            default:
                throw new DicomExc("ProtocoleViolation",
                        "Invalid pixel type");
            case DataBuffer.TYPE_BYTE:
                break;
            case DataBuffer.TYPE_SHORT:
            case DataBuffer.TYPE_USHORT:
                length = 2 * length;
                break;
        }
        // An odd length is declared one larger: a single 3 by 3 byte frame of 9 bytes is declared
        // as 10 and followed by one zero byte.
        ios.writeInt(length + ((length & 1) == 1 ? 1 : 0));
        if (writeData(ios, data, planar, subsample) != length)
            throw new DicomExc("ProtocoleViolation",
                    "Not consistent image size");
        if ((length & 1) == 1) ios.write(0);
    }

    /**
     * Length field for VRs with the short length form: 16 bits in explicit syntaxes, 32 bits in
     * implicit ones. VRs with the long explicit form (OB, OW, SQ, UN, UT) write their own reserved
     * bytes and 32-bit length instead.
     */
    private static final void writeLen(OutputStreamContext dcos, int len)
            throws IOException {
        if (dcos.TS.explicitVR) dcos.os.writeShort(len);
        else dcos.os.writeInt(len);
    }

    /**
     * Reads the length field that follows the tag and VR, resolves the pseudo VRs ox and xs from
     * data sets already read, and decodes the value with the registered ValueReader.
     */
    static final Object getValue(InputStreamContext isc, int tag,
                                 String VR) throws IOException, DicomExc {
        long valueLength;
        // Explicit syntaxes: OB, OW, SQ and UN skip two reserved bytes and read an unsigned 32-bit
        // length. The value 0xFFFFFFFF means undefined and is exempt from the even-length warning.
        if (isc.TS.explicitVR) if (VR.equals("OB") || VR.equals("OW")
                || VR.equals("SQ") || VR.equals("UN")) {
            isc.skip(2);
            valueLength = readInt(isc) & 0xFFFFFFFFL;
            if ((valueLength != 0xFFFFFFFFL) && ((valueLength & 1L) == 1L))
                isc.warning("ProtocoleViolation",
                        "OB, OW, SQ or UN value length is not even");
        } else if (VR.equals("UT")) {
            // UT also uses the long form but has no undefined length, so any odd value warns.
            isc.skip(2);
            valueLength = readInt(isc) & 0xFFFFFFFFL;
            if ((valueLength & 1L) == 1L) isc.warning("ProtocoleViolation",
                    "UT value length is not even");
        } else {
            // All other VRs carry an unsigned 16-bit length, masked so that 0xFFFF reads as 65535.
            valueLength = readShort(isc) & 0x00FFFFL;
            if ((valueLength & 1L) == 1L) isc.warning("ProtocoleViolation",
                    "Value length is not even");
        }
        else {
            // Implicit syntaxes always use an unsigned 32-bit length.
            valueLength = readInt(isc) & 0xFFFFFFFFL;
            if ((valueLength != 0xFFFFFFFFL) && ((valueLength & 1L) == 1L))
                isc.warning("ProtocoleViolation",
                        "Value length is not even");
        }
        // With no VR, the value bytes are skipped and the shared UnknownValue placeholder is
        // returned.
        if (VR == null) {
            isc.skip(valueLength);
            return UnknownValue.instance;
        }
        // For ox in groups 50xx, element 200C is OB when element 2002 of the same group is
        // non-zero or no data set is available, and OW otherwise. Element 3000 takes its type from
        // element 0103 of its group (1 SS, 2 FL, 3 FD, 4 SL, otherwise US), so tag 0x50023000
        // looks up 0x50020103. Any other ox tag is read as OW.
        if (VR.equals("ox")) if ((tag & 0xFF00FFFF) == 0x5000200C) {
            DataSet ds = isc.getCurrentDataSet();
            if ((ds == null)
                    || (ds.findInt((tag & 0xFFFF0000) | 0x2002) != 0))
                VR = "OB";
            else VR = "OW";
        } else if ((tag & 0xFF00FFFF) == 0x50003000) {
            DataSet ds = isc.getCurrentDataSet();
            // With no current data set, the switch falls through to US.
            switch ((ds == null) ? 0 : ds.findInt((tag & 0xFFFF0000) | 0x0103)) {
                default:
                    VR = "US";
                    break;
                case 2:
                    VR = "FL";
                    break;
                case 3:
                    VR = "FD";
                    break;
                case 4:
                    VR = "SL";
                    break;
                case 1:
                    VR = "SS";
                    break;
            }
        } else VR = "OW";
        else if (VR.equals("xs")) {
            // xs resolves to US when pixel representation is 0 in the current data set or in its
            // parent, and to SS otherwise.
            DataSet ds = isc.getCurrentDataSet();
            DataSet dsp = isc.getParentDataSet(1);
            // (0028,0103) pixel representation
            VR = (((ds != null) && (ds.findInt(0x00280103) == 0)) || ((dsp != null) && (dsp
                    .findInt(0x00280103) == 0))) ? "US" : "SS";
        }
        // Once resolved, the VR must be a key of readers; any other string throws.
        ValueReader vr = (ValueReader) readers.get(VR);
        if (vr == null) throw new DicomExc("ProtocoleViolation",
                new StringBuffer().append("Unknown VR:").append(VR)
                        .toString());
        return vr.read(isc, valueLength, tag);
    }

    /**
     * Resolves pseudo VRs against dcos.ds, writes the VR letters for explicit syntaxes, and leaves
     * the length and value to the VR's writer. up becomes UL, and xs follows pixel representation
     * as on reading.
     */
    static final void write(OutputStreamContext dcos, int tag, String vr,
                            Object value) throws IOException, DicomExc {
        // ox is always written as OW in explicit syntaxes. In implicit syntaxes, pixel data,
        // overlay data, waveform data and the palette lookup table tags take OW. Element 3000 of
        // groups 50xx follows element 0103 as in getValue, element 200C of groups 50xx is OW when
        // element 2002 is 0 and OB otherwise, and any other tag is written as OB.
        if (vr.equals("up")) vr = "UL";
        else if (vr.equals("xs")) {
            // (0028,0103) pixel representation
            vr = ((dcos.ds.findInt(0x00280103) == 0) ? "US"
                    : "SS");
        } else if (vr.equals("ox")) if (dcos.TS.explicitVR) vr = "OW";
        // pixel data, overlay data, waveform data and palette color lookup table data
        else if ((tag == 0x7FE00010) || ((tag & 0xFF00FFFF) == 0x60003000)
                || (tag == 0x54001010)
                || ((tag >= 0x00281201) && (tag <= 0x00281203))
                || ((tag >= 0x00281221) && (tag <= 0x00281223))) vr = "OW";
        else if ((tag & 0xFF00FFFF) == 0x50003000) {
            switch (dcos.ds.findInt((tag & 0xFFFF0000) | 0x0103)) {
                default:
                    vr = "US";
                    break;
                case 2:
                    vr = "FL";
                    break;
                case 3:
                    vr = "FD";
                    break;
                case 4:
                    vr = "SL";
                    break;
                case 1:
                    vr = "SS";
                    break;
            }
        } else if ((tag & 0xFF00FFFF) == 0x5000200C) vr = (dcos.ds
                .findInt((tag & 0xFFFF0000) | 0x2002) == 0 ? "OW" : "OB");
        else vr = "OB";
        // In explicit syntaxes the VR goes out as two bytes before the writer adds the length;
        // implicit syntaxes write no VR.
        if (dcos.TS.explicitVR) dcos.os.writeBytes(vr);
        ValueWriter vw = (ValueWriter) writers.get(vr);
        if (vw == null) throw new DicomExc("ProtocoleViolation",
                new StringBuffer().append("Unknown VR:").append(vr)
                        .toString());
        vw.write(dcos, tag, value);
    }
}
