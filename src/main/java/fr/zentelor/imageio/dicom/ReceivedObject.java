/*
 * Pairs a received object with the warnings gathered while it was received; toString shows only
 * the object.
 */
package fr.zentelor.imageio.dicom;

//----------------------------------------------------------------------------------------------------------------------

public final class ReceivedObject {
    final DicomObject obj;
    final Warnings warnings;

    public final String toString() {
	return obj.toString();
    }

    ReceivedObject(DicomObject obj, Warnings warnings) {
	this.obj = obj;
	this.warnings = warnings;
    }
}

//----------------------------------------------------------------------------------------------------------------------
