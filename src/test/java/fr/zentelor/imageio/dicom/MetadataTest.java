package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class MetadataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		md.setAttribute(0x00280030, new Float[] { Float.valueOf(0.5f), Float.valueOf(0.25f) });
		md.setAttribute(0x00080020, new Day());
		Dcmtk.write(md, Dcmtk.gray(0), new File(dir, "g.dcm"));
		run(dir, "dcmconv", "+ti", "g.dcm", "implicit.dcm");
		run(dir, "dcmcrle", "g.dcm", "rle.dcm");

		DicomMetadata read = (DicomMetadata) Dcmtk.reader(new File(dir, "implicit.dcm")).getStreamMetadata();
		assertEquals("DOE", read.getAttribute(0x00100010).toString());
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
		assertEquals(0, ((IIOMetadataNode) standard).getElementsByTagName("Compression").getLength());

		Node rle = Dcmtk.reader(new File(dir, "rle.dcm")).getDicomMetadata()
			.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		assertEquals("RLE", value(rle, "Compression", "CompressionTypeName"));
		assertNull(read.getAttribute(0x00100020));
	}
}
