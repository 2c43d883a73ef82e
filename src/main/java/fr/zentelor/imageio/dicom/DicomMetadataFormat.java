package fr.zentelor.imageio.dicom;

import java.util.Iterator;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;

/**
 * The native metadata format, fr_zentelor_imageio_dicom_1.0, of DicomMetadata: under the root, one
 * element per data element, named by its attribute in the Dictionary, whose user object is the
 * DataElement.
 */
public final class DicomMetadataFormat extends IIOMetadataFormatImpl
{
	private static DicomMetadataFormat instance;

	private DicomMetadataFormat()
	{
		super("fr_zentelor_imageio_dicom_1.0", CHILD_POLICY_SOME);
		for (Iterator it = Dictionary.getAttributes().iterator(); it.hasNext();)
		{
			Attribute att = (Attribute) it.next();
			addElement(att.name, getRootName(), CHILD_POLICY_EMPTY);
			addObjectValue(att.name, DataElement.class, true, null);
		}
	}

	public boolean canNodeAppear(String elementName, ImageTypeSpecifier imageType)
	{
		return true;
	}

	public static synchronized IIOMetadataFormat getInstance()
	{
		if (instance == null)
			instance = new DicomMetadataFormat();
		return instance;
	}
}
