package fr.zentelor.imageio.dicom;

import javax.imageio.IIOException;

/**
 * Exception of the plug-in. Its type word (ProtocoleViolation, ServiceError, ServiceRefused,
 * Unsupported, EnvironmentError, Impossible) says what went wrong; the message is the type's label
 * followed by the detail, as the warning listeners print them.
 */
public class DicomExc extends IIOException
{
    private static final String[][] LABELS = {
	{ "ProtocoleViolation", "Protocol violation" },
	{ "ServiceError", "Service error" },
	{ "ServiceRefused", "Service refused" },
	{ "ServiceWarning", "Service warning" },
	{ "Unsupported", "Unsupported feature" },
	{ "EnvironmentError", "Environment error" },
	{ "Impossible", "Internal error" }
    };

    /**
     * Readable label of a type word; an unknown type is returned as it is.
     */
    static String localize(String type)
    {
	for (int i = 0; i < LABELS.length; i++)
	    if (LABELS[i][0].equals(type))
		return LABELS[i][1];
	return type;
    }

    DicomExc(String type, String detail)
    {
	super(detail == null ? localize(type) : localize(type) + ": " + detail);
    }
}
