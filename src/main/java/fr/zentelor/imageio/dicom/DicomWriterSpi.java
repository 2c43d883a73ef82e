/*
 * Registers the DICOM writer with Image I/O, advertising its format name, suffix, MIME type,
 * metadata format and accepted output types, and creates DicomWriter instances. canEncodeImage
 * decides which image layouts the writer is offered.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public final class DicomWriterSpi extends ImageWriterSpi
{

	/**
	 * Accepts only 1, 3 or 4 bands of byte, short or unsigned short samples: a 3-band TYPE_BYTE
	 * RGB image passes, but a packed TYPE_INT ARGB image fails on its data type.
	 */
	public final boolean canEncodeImage(ImageTypeSpecifier type)
	{
		SampleModel sm = type.getSampleModel();
		int nb = sm.getNumBands();
		if ((nb != 1) && (nb != 3) && (nb != 4))
			return false;
		int dt = sm.getDataType();
		if ((dt != DataBuffer.TYPE_BYTE)
			&& (dt != DataBuffer.TYPE_SHORT)
			&& (dt != DataBuffer.TYPE_USHORT))
			return false;
		return true;
	}

	public final ImageWriter createWriterInstance(Object extension)
	{
		return new DicomWriter(this);
	}

	public final String getDescription(Locale locale)
	{
		return "DICOM V3.0 writer";
	}

	public DicomWriterSpi()
	{
		vendorName = "Zentelor";
		version = "1.0";
		names = new String[] { "dicom" };
		MIMETypes = new String[] { "application/dicom" };
		nativeStreamMetadataFormatClassName = "fr.zentelor.imageio.dicom.DicomMetadataFormat";
		nativeStreamMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
		pluginClassName = "fr.zentelor.imageio.dicom.DicomWriter";
		suffixes = new String[] { "dcm" };
		supportsStandardStreamMetadataFormat = true;
		// PeerAE is listed so that setOutput accepts it before DicomWriter wraps it in a
		// StorageSCU.
		outputTypes = new Class[] {
			ImageOutputStream.class,
			StorageSCU.class,
			PeerAE.class
		};
		readerSpiNames = new String[] { "fr.zentelor.imageio.dicom.DicomReaderSpi" };
	}
}
