/*
 * Writes DICOM objects through the Image I/O writer API, either one image with write or several
 * frames with prepareWriteSequence, then writeToSequence or writeInsert, then endWriteSequence.
 * Both paths take a copy of the caller's stream metadata through getMD and fill its image
 * attributes from the first image. They then store the pixel data under tag 7FE0,0010 and pass the
 * object to normalizeAndWrite, which sends it to an ImageOutputStream or a StorageSCU. The fields
 * md and sequence carry state between the sequence calls, so those calls need prepareWriteSequence
 * first. endWriteSequence, abort and dispose clear both fields.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

public class DicomWriter extends ImageWriter
{
	/**
	 * Images queued for the current sequence; it is null outside a sequence, which makes
	 * canRemoveImage and canInsertImage return false.
	 */
	private ArrayList sequence;
	/**
	 * Metadata of the sequence being written, filled from the first image queued.
	 */
	private DicomMetadata md;

	/**
	 * Passes DICOM warnings to the writer's registered listeners with the type localized; the
	 * image index is always 0.
	 */
	final DicomWarningListener wl = new DicomWarningListener()
	{
		public final void warning(String type, String msg)
		{
			processWarningOccurred(0, DicomExc.localize(type) + ": " + msg);
		}
	};

	public boolean canWriteRasters()
	{
		return true;
	}

	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param)
	{
		return new DicomMetadata();
	}

	/**
	 * The writer has no per-image metadata: all attributes travel in the stream metadata.
	 */
	public IIOMetadata getDefaultImageMetadata(
		ImageTypeSpecifier imageType,
		ImageWriteParam param)
	{
		return null;
	}

	public IIOMetadata convertStreamMetadata(
		IIOMetadata inData,
		ImageWriteParam param)
	{
		if (inData instanceof DicomMetadata)
		{
			DicomMetadata dicomMetadata = (DicomMetadata) inData;
			DataSet ds = new DataSet();
			for (Iterator it = dicomMetadata.obj.ds.values().iterator(); it.hasNext();)
			{
				DataElement de = (DataElement) it.next();
				// skip pixel data (7FE0,0010) and group length elements
				if ((de.tag != 0x7FE00010)
					&& (Tag.getElementNumber(de.tag) != 0))
					ds.add(de);
			}
			// The SOP class and instance are carried over unchanged with the filtered elements.
			return new DicomMetadata(
				ds,
				dicomMetadata.obj.sopClass,
				dicomMetadata.obj.sopInstance);
		} else if (inData.isStandardMetadataFormatSupported())
		{
			Node root = inData.getAsTree(
				IIOMetadataFormatImpl.standardMetadataFormatName);
			if (root != null)
				try
				{
					DicomMetadata newmd =
						new DicomMetadata(new DataSet(), null, null);
					newmd.mergeTree(
						IIOMetadataFormatImpl.standardMetadataFormatName,
						root);
					return newmd;
				} catch (IIOInvalidTreeException ex)
				{
					return null;
				}
		}
		return null;
	}

	public IIOMetadata convertImageMetadata(
		IIOMetadata inData,
		ImageTypeSpecifier imageType,
		ImageWriteParam param)
	{
		return null;
	}

	/**
	 * A Raster has no color model, so null is passed for it, while a RenderedImage supplies its
	 * own.
	 */
	private final void updateFromImage(DicomMetadata md, IIOImage image)
		throws DicomExc
	{
		if (image.hasRaster())
		{
			Raster raster = image.getRaster();
			md.updateFromImage(
				raster.getWidth(),
				raster.getHeight(),
				raster.getSampleModel(),
				null);
		} else
		{
			RenderedImage rimage = image.getRenderedImage();
			md.updateFromImage(
				rimage.getWidth(),
				rimage.getHeight(),
				rimage.getSampleModel(),
				rimage.getColorModel());
		}
	}

	public void write(
		IIOMetadata streamMetadata,
		IIOImage image,
		ImageWriteParam param)
		throws IOException
	{
		clearAbortRequest();
		DicomMetadata md = getMD(streamMetadata);
		if (image != null)
		{
			updateFromImage(md, image);
			// The IIOImage itself is stored as the value of the pixel data element; with a null
			// image the object is written without pixel data.
			md.obj.ds.add(0x7FE00010, image);
		}
		normalizeAndWrite(md);
	}

	private final void normalizeAndWrite(DicomMetadata md)
		throws IOException
	{
		// Normalization runs before either kind of output, reporting problems through wl; with no
		// output set, it still runs before the IllegalStateException.
		md.normalize(wl);
		if (output instanceof ImageOutputStream)
			md.obj.write((ImageOutputStream) output);
		else if (output instanceof StorageSCU)
			((StorageSCU) output).store(md.obj, wl);
		else
			throw new IllegalStateException("Output not set");
	}

	public boolean canWriteSequence()
	{
		return true;
	}

	/**
	 * With 3 images queued, indexes up to 2 can be removed, while canInsertImage also allows 3,
	 * which appends.
	 */
	public boolean canRemoveImage(int imageIndex)
	{
		boolean ret = false;
		if ((sequence != null) && (sequence.size() > imageIndex))
			ret = true;
		return ret;
	}

	public boolean canInsertImage(int imageIndex)
	{
		boolean ret = false;
		if ((sequence != null) && (sequence.size() >= imageIndex))
			ret = true;
		return ret;
	}

	public void prepareWriteSequence(IIOMetadata streamMetadata)
	{
		clearAbortRequest();
		md = getMD(streamMetadata);
		sequence = new ArrayList();
	}

	public void abort()
	{
		super.abort();
		sequence = null;
		md = null;
	}

	/**
	 * Only the first image queued sets the image attributes; later images are not checked against
	 * them.
	 */
	public void writeToSequence(IIOImage image, ImageWriteParam param)
		throws DicomExc
	{
		if (sequence.isEmpty())
			updateFromImage(md, image);
		sequence.add(image);
	}

	public void removeImage(int imageIndex)
	{
		sequence.remove(imageIndex);
	}

	public void writeInsert(int imageIndex, IIOImage image, ImageWriteParam param)
		throws DicomExc
	{
		if (sequence.isEmpty())
			updateFromImage(md, image);
		// A negative index appends; otherwise later images shift up, and an index above the size
		// makes ArrayList throw IndexOutOfBoundsException.
		if (imageIndex < 0)
			sequence.add(image);
		else
			sequence.add(imageIndex, image);
	}

	public void endWriteSequence() throws IOException
	{

		// Several images are stored as the whole list, a single one directly, and with none the
		// object has no pixel data element.
		if (sequence.size() > 1)
			md.obj.ds.add(0x7FE00010, sequence);
		else if (sequence.size() == 1)
			md.obj.ds.add(0x7FE00010, sequence.get(0));
		normalizeAndWrite(md);
		// The fields are cleared only after a successful write; if writing throws, they keep their
		// values.
		sequence = null;
		md = null;
	}

	private final DicomMetadata getMD(IIOMetadata streamMetadata)
	{
		// Null metadata, or metadata that cannot be converted, gives empty default metadata;
		// otherwise a converted copy is used, so the caller's object is not filled in.
		IIOMetadata converted = (streamMetadata == null)
			? null
			: convertStreamMetadata(streamMetadata, null);
		return (DicomMetadata) (converted == null
			? getDefaultStreamMetadata(null)
			: converted);
	}

	public void dispose()
	{
		super.dispose();
		md = null;
		sequence = null;
	}

	/**
	 * A PeerAE is wrapped in a StorageSCU so that normalizeAndWrite stores over the network;
	 * anything else goes unchanged to ImageWriter.setOutput, which rejects types not listed in the
	 * provider's outputTypes.
	 */
	public void setOutput(Object o)
	{
		if (o instanceof PeerAE)
			o = new StorageSCU((PeerAE) o);
		super.setOutput(o);
	}

	/**
	 * Package-private: instances come from DicomWriterSpi.createWriterInstance.
	 */
	DicomWriter(ImageWriterSpi spi)
	{
		super(spi);
	}
}
