/*
 * Writes images with the DICOM ImageWriter and checks them through dcmdump output and by reading
 * them back: generated UIDs, given metadata, metadata converted from the standard ImageIO tree,
 * date-times, SOP classes chosen from the modality and the other way round, and multi-frame
 * sequences. line() cuts one attribute's line out of a dump so that each assertion targets a
 * single tag.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class WriteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the dump from the tag to the end of its line, after asserting the tag is there; the
	 * dump prints tags with lower-case hex digits, as callers pass them.
	 */
	private static String line(String dump, String tag)
	{
		int i = dump.indexOf(tag);
		assertTrue(tag + " in\n" + dump, i >= 0);
		return dump.substring(i, dump.indexOf('\n', i));
	}

	@Test
	public void writesWhatDcmtkReadsWithNewUids() throws Exception
	{
		File dir = tmp.getRoot();
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "a.dcm"));
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "b.dcm"));
		String a = run(dir, "dcmdump", "a.dcm");
		String b = run(dir, "dcmdump", "b.dcm");
		assertTrue(line(a, "(0002,0002)").contains("=SecondaryCaptureImageStorage"));
		assertTrue(line(a, "(0028,0010)").contains("US 48"));
		// Each write gets fresh instance, study and series UIDs under the same root, so a.dcm and
		// b.dcm must differ on each of them.
		for (String tag : new String[] { "(0008,0018)", "(0020,000d)", "(0020,000e)" }) {
			assertTrue(line(a, tag).contains("[1.2.826.0.1.3680043.2.228."));
			assertFalse(line(a, tag).equals(line(b, tag)));
		}
		// In a dcmdump line the value starts after the 16 characters of "(gggg,eeee) VR [", so
		// characters 16 to 60 compare the media storage instance UID with the SOP instance UID.
		assertEquals(line(a, "(0002,0003)").substring(16, 60), line(a, "(0008,0018)").substring(16, 60));
		assertEquals(248, ImageIO.read(new File(dir, "a.dcm")).getRaster().getSample(62, 46, 0));
	}

	@Test
	public void writesTheMetadataItIsGiven() throws Exception
	{
		DicomMetadata md = new DicomMetadata();
		md.setModality("CT");
		md.setAttribute(0x00100010, new PersonName("Doe"));
		// Modality CT selects CT Image Storage as SOP class; an unknown modality is refused when
		// set, with exactly this message.
		md.setAttribute(0x00200013, 7);
		String dump = run(tmp.getRoot(), "dcmdump", Dcmtk.write((DicomMetadata) md, Dcmtk.gray(0), tmp.newFile()).getPath());
		assertTrue(line(dump, "(0008,0016)").contains("=CTImageStorage"));
		assertTrue(line(dump, "(0008,0060)").contains("[CT]"));
		assertTrue(line(dump, "(0010,0010)").contains("[Doe]"));
		assertTrue(line(dump, "(0020,0013)").contains("[7]"));
		try {
			md.setModality("XX");
			fail();
		} catch (DicomExc e) {
			assertEquals("Unsupported feature: Unknown modality XX", e.getMessage());
		}
	}

	@Test
	public void convertsAnotherFormatsStandardTree() throws Exception
	{
		ImageWriter png = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata pngMetadata = png.getDefaultImageMetadata(
			ImageTypeSpecifier.createFromRenderedImage(Dcmtk.gray(0)), null);
		IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
		IIOMetadataNode document = new IIOMetadataNode("Document");
		IIOMetadataNode time = new IIOMetadataNode("ImageModificationTime");
		String[][] fields = { { "year", "2024" }, { "month", "3" }, { "day", "9" },
			{ "hour", "10" }, { "minute", "20" }, { "second", "30" } };
		for (String[] f : fields)
			time.setAttribute(f[0], f[1]);
		document.appendChild(time);
		root.appendChild(document);
		// The time enters as a standard-format ImageModificationTime merged into PNG metadata and
		// then converted by the DICOM writer; it comes out in (0018,1012) as 20240309 and in
		// (0018,1014) starting 102030, month and day zero-padded.
		pngMetadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		IIOMetadata md = writer.convertStreamMetadata(pngMetadata, null);
		String dump = run(tmp.getRoot(), "dcmdump", Dcmtk.write((DicomMetadata) md, Dcmtk.gray(0), tmp.newFile()).getPath());
		assertTrue(line(dump, "(0018,1012)").contains("[20240309]"));
		assertTrue(line(dump, "(0018,1014)").contains("[102030"));

		// metadata that cannot be converted is left aside, as null metadata is
		IIOMetadata foreign = new IIOMetadata()
		{
			public boolean isReadOnly() { return true; }
			public Node getAsTree(String formatName) { return null; }
			public void mergeTree(String formatName, Node root) { }
			public void reset() { }
		};
		dump = run(tmp.getRoot(), "dcmdump", Dcmtk.write(foreign, Dcmtk.gray(0), tmp.newFile()).getPath());
		assertTrue(line(dump, "(0008,0016)").contains("=SecondaryCaptureImageStorage"));
	}

	@Test
	public void writesAnAfternoonDateTimeThatReadsBack() throws Exception
	{
		Calendar time = new GregorianCalendar(2024, Calendar.MARCH, 9, 15, 20, 30);
		DicomMetadata md = new DicomMetadata();
		md.setAttribute(0x0008002A, time.getTime());
		File file = Dcmtk.write(md, Dcmtk.gray(0), tmp.newFile());
		String dump = run(tmp.getRoot(), "dcmdump", file.getPath());
		// Hour 15 must appear as 15, followed by milliseconds and a four-digit zone offset; the
		// optional space allows padding the value to even length. Reading back must give the same
		// instant.
		assertTrue(line(dump, "(0008,002a)"), line(dump, "(0008,002a)").matches(".*\\[20240309152030\\.000[+-]\\d{4} ?\\].*"));
		assertEquals(time.getTime(), Dcmtk.reader(file).getDicomMetadata().getAttribute(0x0008002A));
	}

	@Test
	public void intraOralAndHardcopyHaveTheirOwnSopClasses() throws Exception
	{
		// Each case gives a modality or a SOP class, the tag to check and its expected text: IO
		// and HC pick their own SOP classes, and the intra-oral SOP class alone makes the modality
		// IO.
		String[][] cases = {
			{ "IO", null, "(0008,0016)", "=DigitalIntraOralXRayImageStorageForPresentation" },
			{ "HC", null, "(0008,0016)", "=RETIRED_HardcopyGrayscaleImageStorage" },
			{ null, UID.DigitalIntraOralXRayImageStorageForProcessing, "(0008,0060)", "[IO]" }
		};
		for (String[] c : cases) {
			DicomMetadata md = new DicomMetadata();
			if (c[0] != null)
				md.setModality(c[0]);
			md.setSOPClass(c[1]);
			String dump = run(tmp.getRoot(), "dcmdump", Dcmtk.write(md, Dcmtk.gray(0), tmp.newFile()).getPath());
			assertTrue(line(dump, c[2]), line(dump, c[2]).contains(c[3]));
		}
	}

	@Test
	public void writesAMultiFrameSequence() throws Exception
	{
		File file = new File(tmp.getRoot(), "mf.dcm");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(file);
		writer.setOutput(os);
		DicomMetadata md = new DicomMetadata();
		md.setModality("US");
		writer.prepareWriteSequence(md);
		writer.writeToSequence(new IIOImage(Dcmtk.gray(0), null, null), null);
		writer.writeToSequence(new IIOImage(Dcmtk.gray(1).getRaster(), null, null), null);
		// writeInsert puts gray(2) in front, giving gray(2), gray(0), gray(1); removing index 1
		// leaves gray(2) and gray(1), which read 6 and 5 at (1,1).
		writer.writeInsert(0, new IIOImage(Dcmtk.gray(2), null, null), null);
		writer.removeImage(1);
		writer.endWriteSequence();
		os.close();
		String dump = run(tmp.getRoot(), "dcmdump", file.getPath());
		// Modality US written as a sequence selects the ultrasound multi-frame SOP class, and the
		// frame count is the two frames left.
		assertTrue(line(dump, "(0008,0016)").contains("=UltrasoundMultiframeImageStorage"));
		assertTrue(line(dump, "(0028,0008)").contains("[2]"));
		DicomReader reader = Dcmtk.reader(file);
		assertEquals(2, reader.getNumImages(true));
		assertEquals(6, reader.read(0).getRaster().getSample(1, 1, 0));
		assertEquals(5, reader.read(1).getRaster().getSample(1, 1, 0));
	}
}
