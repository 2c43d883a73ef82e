package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * A tag is an int: group number in the high 16 bits, element number in the low 16 bits.
 */
final class Tag
{
    // Command group elements
    static final int AffectedSOPClassUID = 0x00000002;
    static final int CommandField = 0x00000100;
    static final int MessageID = 0x00000110;
    static final int MessageIDBeingRespondedTo = 0x00000120;
    static final int Priority = 0x00000700;
    static final int CommandDataSetType = 0x00000800;
    static final int Status = 0x00000900;
    static final int ErrorComment = 0x00000902;
    static final int AffectedSOPInstanceUID = 0x00001000;

    // Command Field values
    static final int CStoreReq = 0x0001;
    static final int CStoreResp = 0x8001;
    static final int CEchoReq = 0x0030;
    static final int CEchoResp = 0x8030;

    static final int CommandDataSetTypeNull = 0x0101;
    static final int PriorityMedium = 0;

    // Status values
    static final int StatusSuccess = 0;
    static final int StatusWarningCoercionOfDataElements = 0xB000;
    static final int StatusWarningDataSetDoesNotMatchSOPClass = 0xB007;
    static final int StatusWarningElementsDiscarded = 0xB006;

    static final int create(int group, int element)
    {
	return (group << 16) | (element & 0xFFFF);
    }

    static final int getGroupNumber(int tag)
    {
	return tag >>> 16;
    }

    static final int getElementNumber(int tag)
    {
	return tag & 0xFFFF;
    }

    /**
     * Group then element, each unsigned 16-bit in the stream's byte order.
     */
    static final int read(InputStreamContext isc) throws IOException
    {
	int group = isc.readUnsignedShort();
	return create(group, isc.readUnsignedShort());
    }

    static final void write(ImageOutputStream os, int tag) throws IOException
    {
	os.writeShort(getGroupNumber(tag));
	os.writeShort(getElementNumber(tag));
    }

    /**
     * "(gggg,eeee)" in upper case hexadecimal.
     */
    static final String toString(int tag)
    {
	String s = Integer.toHexString(0x10000 | getGroupNumber(tag)).substring(1)
	    + ',' + Integer.toHexString(0x10000 | getElementNumber(tag)).substring(1);
	return '(' + s.toUpperCase() + ')';
    }

    /**
     * The tags that an AT element holds (an Integer or an Integer[]), separated by spaces; empty
     * when the element is null.
     */
    static final String tagListToString(DataElement de)
    {
	StringBuffer sb = new StringBuffer();
	Object v = (de == null) ? null : de.value;
	Object[] tags = (v instanceof Object[]) ? (Object[]) v : new Object[] { v };
	for (int i = 0; i < tags.length; i++)
	    if (tags[i] instanceof Number) {
		if (sb.length() > 0)
		    sb.append(' ');
		sb.append(toString(((Number) tags[i]).intValue()));
	    }
	return sb.toString();
    }
}
