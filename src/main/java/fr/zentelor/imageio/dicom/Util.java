/*
 * Static helpers for the image writer and for service replies. The model lookups accept either an
 * IIOImage or a Collection, in which case they use its first element. genericStatus turns the
 * status of a DICOM response DataSet into a listener warning or a DicomExc.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.util.Collection;

import javax.imageio.IIOImage;

abstract class Util
{
    /**
     * Follows the same rules as getSampleModel for collections and raster-backed images.
     */
    static int getNumBands (Object o) {
	return getSampleModel(o).getNumBands();
    }

    /**
     * Only the first element of a collection is inspected, recursively, so nested collections are
     * descended. An empty collection makes iterator().next() throw NoSuchElementException. Any
     * other object must be an IIOImage, or the cast throws ClassCastException.
     */
    static SampleModel getSampleModel (Object o) {
	if (o instanceof Collection)
	    return getSampleModel(((Collection)o).iterator().next());
	else {
	    IIOImage img = (IIOImage) o;
	    return img.hasRaster()
		   ? img.getRaster().getSampleModel()
		   : img.getRenderedImage().getSampleModel();
	}
    }

    static ColorModel getColorModel (Object o)
    {
        if (o instanceof Collection) {
            return getColorModel(((Collection)o).iterator().next());
        } else {
            IIOImage img = (IIOImage) o;
            // A raster carries no color model, so callers must handle null here.
            if (img.hasRaster()) {
                return null;
            } else {
                return img.getRenderedImage().getColorModel();
            }
        }
    }
    
    /**
     * Reads the status and the optional detail fields once, then branches. Codes 0x0107 and 0x0116
     * only warn: the warning is dropped when warnings is null, and the method returns normally.
     * Every other code, including any code not listed, throws a DicomExc.
     */
    static void genericStatus(DataSet ds, DicomWarningListener warnings)
        throws DicomExc
    {
        int status = ds.findInt(Tag.Status);
        String statusDetail = ds.findString(Tag.ErrorComment);
	// A fixed default keeps the messages that cite the detail from printing null.
	if (statusDetail==null) statusDetail="No additionnal message";
        String instanceUID = ds.findString(Tag.AffectedSOPInstanceUID);
        String instanceText = (instanceUID == null) ? "SOP instance not specified" : "SOP instance "+instanceUID;
        String classUID = ds.findString(Tag.AffectedSOPClassUID);
        String classText = (classUID == null) ? "SOP class not specified" : "SOP class "+classUID;
        // Built up front, but it is only used by 0x0105, 0x0107 and 0x0120.
        String txt= "Attribute list: "+Tag.tagListToString(ds.find(0x1005));  // (0000,1005) attribute identifier list
	switch (status) {

        case 0x0105:  // no such attribute
            throw new DicomExc("ServiceError", "No such attribute"+" ("+txt+")");
        case 0x0106:  // invalid attribute value
            throw new DicomExc("ServiceError", "Invalid attribute value");
	case 0x0107:  // attribute list error
	    if (warnings != null) {
	    warnings.warning("ServiceWarning",
			     "attribute list error"+" ("+txt+")");
            }
	    return;
	case 0x0110:  // processing failure
	    // Any value type is accepted. The error code is appended only when the field is present.
	    Object val = ds.findValue(0x0903, Object.class);  // (0000,0903) error ID
	    throw new DicomExc("ServiceError", "Processing failure"+
	    " ("+statusDetail+", "+classUID+", "+classText+ ((val == null) ? ")" : (", error code "+val+")")));
        case 0x0111:  // duplicate SOP instance
            throw new DicomExc("ServiceError", "Duplicate SOP instance"+" ("+classText+")");
	case 0x0112:  // no such object instance
	    throw new DicomExc("ServiceError", "No such object instance"+" ("+classText+")");
        case 0x0113:  // no such event type
            throw new DicomExc("ServiceError", "No such event type"+" ("+classUID+")");
        case 0x0114:  // no such argument
            throw new DicomExc("ServiceError", "No such argument"+" ("+classUID+")");
        case 0x0115:  // invalid argument value
            throw new DicomExc("ServiceError", "Invalid argument value"+" ("+classText+", "+classUID+")");
	case 0x0116:  // attribute value out of range
	    if (warnings != null) {
	    warnings.warning("ServiceWarning", "attribute value out of range");
            }
	    return;
        case 0x0117:  // invalid object instance
            throw new DicomExc("ServiceError", "Invalid object instance"+" ("+classText+")");
	case 0x0118:  // no such SOP class
	    throw new DicomExc("ServiceError", "No such SOP class"+" ("+classUID+")");
	case 0x0119:  // class-instance conflict
	    String requestedClass = ds.findString(0x0003);  // (0000,0003) requested SOP class UID
	    String requestedInstance = ds.findString(0x1001);  // (0000,1001) requested SOP instance UID
	    // The requested class and instance are cited only when both fields are present; otherwise
	    // the bare text is used.
	    throw new DicomExc("ServiceError", "Class-instance conflict" +
		(((requestedClass == null) || (requestedInstance == null)) ? "" :
			" ("+requestedInstance+" not an instance of "+requestedClass+")"));
        case 0x0120:  // missing attribute
            throw new DicomExc("ServiceError", "Missing attribute"+" ("+txt+")");
        case 0x0121:  // missing attribute value
            throw new DicomExc("ServiceError", "Missing attribute value");
        case 0x0122:  // SOP class not supported
            // The only case that uses the code ServiceRefused, so callers can tell a refusal apart
            // from the ServiceError cases.
            throw new DicomExc("ServiceRefused", "SOP class not supported ("+statusDetail+")");
        case 0x0123:  // no such action type
            throw new DicomExc("ServiceError", "No such action type"+" ("+classUID+")");
        case 0x0210:  // duplicate invocation
            throw new DicomExc("ServiceError", "Duplicate invocation");
        case 0x0211:  // unrecognized operation
            throw new DicomExc("ServiceError", "Unrecognized operation");
        case 0x0212:  // mistyped argument
            throw new DicomExc("ServiceError", "Mistyped argument");
        case 0x0213:  // resource limitation
            throw new DicomExc("ServiceError", "Resource limitation");
        case 0xFE00:  // cancel
            throw new DicomExc("ServiceError", "Canceled"); 
            
        default:
            // For example, status 0xA700 gives "Unknown status code a700" (lower case, no zero
            // padding).
            throw new DicomExc("ServiceError", "Unknown status code "
		+ Integer.toHexString(status));            
	}
    }
}
