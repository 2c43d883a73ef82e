/*
 * Holds one tag and its value. The stream constructor reads an element in the context's transfer
 * syntax and takes the VR from the stream, or from the Dictionary when VR is implicit. write and
 * toString look the tag up in the Dictionary again.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Arrays;

/**
 * A tag and its value.
 */
final class DataElement
{
    final int tag;
    Object value;

    DataElement(int tag, Object value)
    {
	this.tag = tag;
	this.value = value;
    }

    /**
     * Reads one element. An item (FFFE,E000) gets its data set as value; the delimitation items
     * get none.
     */
    DataElement(InputStreamContext isc) throws IOException, DicomExc
    {
	long pos = isc.getPos();
	tag = Tag.read(isc);
	if (tag == 0xFFFEE000) {
	    // The length is masked to unsigned 32 bits, so a stored 0xFFFFFFFF arrives as 4294967295
	    // rather than -1.
	    DataSet ds = new DataSet(isc, Attribute.readInt(isc) & 0xFFFFFFFFL);
	    // pos was taken before the tag was read, so the offset is where the item starts.
	    ds.offset = pos;
	    value = ds;
	} else if ((tag == 0xFFFEE00D) || (tag == 0xFFFEE0DD)) {
	    // A delimiter's 4-byte length is only consumed, and value stays null.
	    Attribute.readInt(isc);
	} else {
	    String vr;
	    if (isc.TS.explicitVR)
		vr = isc.readVR();
	    else {
		Attribute att = getAttribute();
		// An implicit-VR tag missing from the Dictionary gets a null VR.
		vr = (att == null) ? null : att.VR;
	    }
	    value = Attribute.getValue(isc, tag, vr);
	}
    }

    Attribute getAttribute()
    {
	return Dictionary.getAttribute(tag);
    }

    void write(OutputStreamContext osc) throws IOException, DicomExc
    {
	Tag.write(osc.os, tag);
	Attribute att = getAttribute();
	// A tag the Dictionary lacks is written as UN.
	Attribute.write(osc, tag, (att == null) ? "UN" : att.VR, value);
    }

    public String toString()
    {
	Attribute att = getAttribute();
	StringBuffer sb = new StringBuffer(Tag.toString(tag));
	if (att != null)
	    sb.append(' ').append(att.name);
	sb.append(": ");
	// Array values print through a List, so their elements show.
	sb.append((value instanceof Object[]) ? Arrays.asList((Object[]) value) : value);
	return sb.toString();
    }
}
