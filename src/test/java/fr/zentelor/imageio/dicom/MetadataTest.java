/*
 * Writes small images with the plug-in and reshapes them with dcmtk tools. It then checks what
 * DicomMetadata reads back: values in explicit and implicit VR, absent attributes, the native
 * tree, and the standard ImageIO tree with its compression and palette nodes. It also checks that
 * reader, writer and metadata share one native format object.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MetadataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes the first element named node, then its first descendant named child, and returns that
	 * descendant's "value" attribute. It assumes both exist.
	 */
	private static String value(Node tree, String node, String child)
	{
		IIOMetadataNode n = (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(node).item(0);
		return ((IIOMetadataNode) n.getElementsByTagName(child).item(0)).getAttribute("value");
	}

	@Test
	public void readsMetadataOfAnImplicitVrFile() throws Exception
	{
		File dir = tmp.getRoot();
		DicomMetadata md = new DicomMetadata();
		md.setAttribute(0x00100010, new PersonName("Doe"));
		// The first value is row spacing and the second is column spacing. The standard tree's
		// horizontal spacing is therefore expected to be 0.25.
		md.setAttribute(0x00280030, new Float[] { Float.valueOf(0.5f), Float.valueOf(0.25f) });
		md.setAttribute(0x00080020, new Day());
		Dcmtk.write(md, Dcmtk.gray(0), new File(dir, "g.dcm"));
		// implicit.dcm exercises the Dictionary-VR path of the reader, and rle.dcm an encapsulated
		// syntax.
		run(dir, "dcmconv", "+ti", "g.dcm", "implicit.dcm");
		run(dir, "dcmcrle", "g.dcm", "rle.dcm");

		DicomMetadata read = (DicomMetadata) Dcmtk.reader(new File(dir, "implicit.dcm")).getStreamMetadata();
		assertEquals("DOE", read.getAttribute(0x00100010).toString());
		// Rows is 48 and Columns is 64, from the 64 x 48 test image.
		assertEquals(48, read.getAttributeInt(0x00280010));
		assertEquals(8L, read.getAttributeLong(0x00280100));
		assertEquals(UID.SecondaryCaptureImageStorage, read.getAttributeString(0x00080016));
		assertTrue(read.hasAttribute(0x00280011));
		assertFalse(read.hasAttribute(0x00080060));
		assertTrue(read.toString(), read.toString().contains("(0028,0011) Columns: 64"));

		Node nativeTree = read.getAsTree(read.getNativeMetadataFormatName());
		assertEquals("PatientName", ((IIOMetadataNode) nativeTree).getElementsByTagName("PatientName").item(0).getNodeName());

		Node standard = read.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		assertEquals("GRAY", ((IIOMetadataNode) ((IIOMetadataNode) standard).getElementsByTagName("ColorSpaceType").item(0)).getAttribute("name"));
		assertEquals("0.25", value(standard, "Dimension", "HorizontalPhysicalPixelSpacing"));
		assertEquals("8", value(standard, "Data", "BitsPerSample"));
		assertNotNull(((IIOMetadataNode) standard).getElementsByTagName("ImageCreationTime").item(0));
		// An uncompressed file yields no Compression node, while the RLE file below yields
		// CompressionTypeName RLE.
		assertEquals(0, ((IIOMetadataNode) standard).getElementsByTagName("Compression").getLength());

		Node rle = Dcmtk.reader(new File(dir, "rle.dcm")).getDicomMetadata()
			.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		assertEquals("RLE", value(rle, "Compression", "CompressionTypeName"));
		// An attribute the file lacks, here (0010,0020), reads as null.
		assertNull(read.getAttribute(0x00100020));
	}

	@Test
	public void readsUtTextAndOverlayAttributesInBothVrs() throws Exception
	{
		File dir = tmp.getRoot();
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "g.dcm"));
		// This inserts an empty (0010,0218), a text (0008,030E) and an overlay group element
		// (6000,0010). Each is then read from both the explicit and the implicit VR file.
		run(dir, "dcmodify", "-nb", "-i", "(0010,0218)=", "-i", "(0008,030E)=Some text", "-i", "(6000,0010)=48", "g.dcm");
		run(dir, "dcmconv", "+ti", "g.dcm", "implicit.dcm");
		for (String name : new String[] { "g.dcm", "implicit.dcm" }) {
			DicomMetadata md = Dcmtk.reader(new File(dir, name)).getDicomMetadata();
			// An element of zero length reads as an empty String, not null.
			assertEquals(name, "", md.getAttribute(0x00100218));
			assertEquals(name, "Some text", md.getAttribute(0x0008030E));
			assertEquals(name, 48, md.getAttributeInt(0x60000010));
		}
	}

	@Test
	public void standardPaletteCoversTablesThatStartApart() throws Exception
	{
		File dir = tmp.getRoot();
		// This identity ramp makes red, green and blue each equal to the index, so entry 255 holds
		// 255 in every channel.
		byte[] lut = new byte[256];
		for (int i = 0; i < 256; i++)
			lut[i] = (byte) i;
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_INDEXED,
			new IndexColorModel(8, 256, lut, lut, lut));
		Dcmtk.write(image, new File(dir, "pal.dcm"));
		// The green descriptor becomes 256 entries whose first mapped value is 16, while red still
		// starts at 0. The palette must span 0 to 16 + 256 - 1 = 271, which is 272 entries.
		run(dir, "dcmodify", "-nb", "-m", "(0028,1102)=256\\16\\8", "pal.dcm");
		Node standard = Dcmtk.reader(new File(dir, "pal.dcm")).getDicomMetadata()
			.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		NodeList entries = ((IIOMetadataNode) standard).getElementsByTagName("PaletteEntry");
		assertEquals(256 + 16, entries.getLength());
		String lastRed = ((IIOMetadataNode) entries.item(255)).getAttribute("red");
		// At entry 271, red is past the end of its table and is expected to repeat its last value,
		// 255. Green at 271 is the last entry of its own table, also 255.
		assertEquals(lastRed, ((IIOMetadataNode) entries.item(271)).getAttribute("red"));
		assertEquals(lastRed, ((IIOMetadataNode) entries.item(271)).getAttribute("green"));
	}

	@Test
	public void describesItsNativeFormat() throws Exception
	{
		String name = new DicomMetadata().getNativeMetadataFormatName();
		IIOMetadataFormat format = ImageIO.getImageReadersByFormatName("dicom").next()
			.getOriginatingProvider().getStreamMetadataFormat(name);
		assertEquals(name, format.getRootName());
		// Each attribute element holds a DataElement as its user object.
		assertEquals(DataElement.class, format.getObjectClass("PatientName"));
		// The reader and writer providers and the metadata must return the same format instance.
		assertSame(format, ImageIO.getImageWritersByFormatName("dicom").next()
			.getOriginatingProvider().getStreamMetadataFormat(name));
		assertSame(format, new DicomMetadata().getMetadataFormat(name));
	}
}
