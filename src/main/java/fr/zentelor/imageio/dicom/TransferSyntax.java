package fr.zentelor.imageio.dicom;

import java.util.Arrays;
import java.util.List;

/**
 * Encoding rules of a transfer syntax. There is one shared instance per UID, so instances are
 * compared with ==.
 */
final class TransferSyntax
{
    static final TransferSyntax IMPLICIT_LITTLEENDIAN =
	new TransferSyntax(UID.ImplicitLittleEndianTS, false, false, false);
    static final TransferSyntax EXPLICIT_LITTLEENDIAN =
	new TransferSyntax(UID.ExplicitLittleEndianTS, false, true, false);
    static final TransferSyntax EXPLICIT_BIGENDIAN =
	new TransferSyntax(UID.ExplicitBigEndianTS, true, true, false);
    static final TransferSyntax JPEG_BASELINE_1 =
	new TransferSyntax(UID.JPEGBaseline_1TS, false, true, true);
    static final TransferSyntax JPEG_EXTENDED_2_4 =
	new TransferSyntax(UID.JPEGExtended_2_4TS, false, true, true);
    static final TransferSyntax RLE_COMPRESSION =
	new TransferSyntax(UID.RLECompressionTS, false, true, true);

    private static final TransferSyntax[] ALL = {
	IMPLICIT_LITTLEENDIAN, EXPLICIT_LITTLEENDIAN, EXPLICIT_BIGENDIAN,
	JPEG_BASELINE_1, JPEG_EXTENDED_2_4, RLE_COMPRESSION
    };

    /**
     * UIDs of the syntaxes the writer produces, the preferred first.
     */
    static final List SUPPORTED_OUTPUT = Arrays.asList(new String[] {
	UID.ExplicitLittleEndianTS, UID.ImplicitLittleEndianTS, UID.ExplicitBigEndianTS
    });

    final String uid;
    final boolean bigEndian;
    final boolean explicitVR;
    final boolean encapsulated;

    /**
     * The instance of a UID, null when the UID is not known.
     */
    static TransferSyntax get(String uid)
    {
	for (int i = 0; i < ALL.length; i++)
	    if (ALL[i].uid.equals(uid))
		return ALL[i];
	return null;
    }

    public String toString()
    {
	return uid;
    }

    private TransferSyntax(String uid, boolean bigEndian, boolean explicitVR,
			   boolean encapsulated)
    {
	this.uid = uid;
	this.bigEndian = bigEndian;
	this.explicitVR = explicitVR;
	this.encapsulated = encapsulated;
    }
}
