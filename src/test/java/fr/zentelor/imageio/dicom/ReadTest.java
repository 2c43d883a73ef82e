/*
 * Checks that the DICOM ImageIO reader decodes files produced by dcmtk tools: a gray image in
 * other transfer syntaxes, RGB from img2dcm, 16-bit unsigned and signed samples, palette color,
 * multi-frame, YBR_FULL_422, and files it must refuse. Each test writes a source image into the
 * per-test temporary folder, converts it with dcmtk commands through run() and reads the results
 * back. Samples are compared exactly, or within a tolerance where dcmtk compressed with lossy
 * JPEG. The expected values follow the pattern the tests assume for Dcmtk.gray(n): 4 + n at (1,1)
 * and 248 at (62, 46) for n = 0.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading files that dcmtk wrote, through ImageIO. Pixels are compared away from the DEMO mark.
 */
public class ReadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Passes when actual lies within tolerance of expected on either side; the message shows both
	 * values.
	 */
	private static void assertNear(int expected, int actual, int tolerance)
	{
		assertTrue(expected + " expected, " + actual, Math.abs(expected - actual) <= tolerance);
	}

	@Test
	public void readsEachTransferSyntaxThatDcmtkWrites() throws Exception
	{
		File dir = tmp.getRoot();
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "g.dcm"));
		run(dir, "dcmconv", "+ti", "g.dcm", "implicit.dcm");
		run(dir, "dcmconv", "+tb", "g.dcm", "big.dcm");
		run(dir, "dcmcrle", "g.dcm", "rle.dcm");
		run(dir, "dcmcjpeg", "+eb", "g.dcm", "jpeg.dcm");
		for (String name : new String[] { "implicit.dcm", "big.dcm", "rle.dcm", "jpeg.dcm" }) {
			BufferedImage image = ImageIO.read(new File(dir, name));
			assertEquals(name, 64, image.getWidth());
			// Only the JPEG baseline copy is lossy, so it alone gets a tolerance of 2; the other
			// syntaxes must give back the exact samples.
			assertNear(4, image.getRaster().getSample(1, 1, 0), name.equals("jpeg.dcm") ? 2 : 0);
			assertNear(248, image.getRaster().getSample(62, 46, 0), name.equals("jpeg.dcm") ? 2 : 0);
		}
	}

	@Test
	public void readsRgbFromImg2dcmUncompressedRleAndJpeg() throws Exception
	{
		File dir = tmp.getRoot();
		BufferedImage bmp = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				bmp.getRaster().setPixel(x, y, new int[] { 200, y * 5, x * 4 });
		ImageIO.write(bmp, "bmp", new File(dir, "c.bmp"));
		run(dir, "img2dcm", "-i", "BMP", "c.bmp", "rgb.dcm");
		run(dir, "dcmcrle", "rgb.dcm", "rle.dcm");
		run(dir, "dcmcjpeg", "+eb", "rgb.dcm", "jpeg.dcm");
		for (String name : new String[] { "rgb.dcm", "rle.dcm", "jpeg.dcm" }) {
			Raster r = ImageIO.read(new File(dir, name)).getRaster();
			// JPEG on color data drifts further than on gray, hence 6 rather than 2.
			int tolerance = name.equals("jpeg.dcm") ? 6 : 0;
			int[] pixel = r.getPixel(62, 46, (int[]) null);
			assertNear(200, pixel[0], tolerance);
			assertNear(230, pixel[1], tolerance);
			assertNear(248, pixel[2], tolerance);
		}
	}

	@Test
	public void reads16BitUnsignedAndSigned() throws Exception
	{
		File dir = tmp.getRoot();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				image.getRaster().setSample(x, y, 0, x * 1000 + y);
		Dcmtk.write(image, new File(dir, "u16.dcm"));
		run(dir, "dcmconv", "+ti", "u16.dcm", "implicit.dcm");
		run(dir, "dcmcrle", "u16.dcm", "rle.dcm");
		// Setting pixel representation to 1 in place makes the same bits signed: 62046 reads as
		// 62046 - 65536 = -3490, while 1001 at (1,1) is below 32768 and stays as it is.
		run(dir, "dcmodify", "-nb", "-m", "(0028,0103)=1", "implicit.dcm");
		assertEquals(62046, ImageIO.read(new File(dir, "rle.dcm")).getRaster().getSample(62, 46, 0));
		Raster signed = ImageIO.read(new File(dir, "implicit.dcm")).getRaster();
		assertEquals(62046 - 65536, signed.getSample(62, 46, 0));
		assertEquals(1001, signed.getSample(1, 1, 0));
	}

	@Test
	public void readsPaletteColor() throws Exception
	{
		File dir = tmp.getRoot();
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		// The palette maps index i to red i, green 255 - i and blue i / 2, so a wrong lookup shows
		// up as a different RGB value.
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) i;
			g[i] = (byte) (255 - i);
			b[i] = (byte) (i / 2);
		}
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_INDEXED,
			new IndexColorModel(8, 256, r, g, b));
		// The indices come from the gray(0) raster, so the pixel at (62, 46) compares the color
		// the table gives its index.
		image.setData(Dcmtk.gray(0).getRaster());
		Dcmtk.write(image, new File(dir, "pal.dcm"));
		run(dir, "dcmconv", "+ti", "pal.dcm", "implicit.dcm");
		BufferedImage read = ImageIO.read(new File(dir, "implicit.dcm"));
		assertTrue(read.getColorModel() instanceof IndexColorModel);
		assertEquals(image.getRGB(62, 46), read.getRGB(62, 46));
	}

	@Test
	public void readsMultiFrameThroughTheImageReaderCalls() throws Exception
	{
		File dir = tmp.getRoot();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(new File(dir, "mf.dcm"));
		writer.setOutput(os);
		writer.prepareWriteSequence(null);
		for (int f = 0; f < 3; f++)
			writer.writeToSequence(new IIOImage(Dcmtk.gray(f * 3), null, null), null);
		writer.endWriteSequence();
		os.close();
		run(dir, "dcmcrle", "mf.dcm", "rle.dcm");
		run(dir, "dcmcjpeg", "+eb", "mf.dcm", "jpeg.dcm");
		for (String name : new String[] { "mf.dcm", "rle.dcm", "jpeg.dcm" }) {
			DicomReader reader = Dcmtk.reader(new File(dir, name));
			assertEquals(3, reader.getNumImages(true));
			assertEquals(64, reader.getWidth(0));
			assertEquals(48, reader.getHeight(0));
			Iterator types = reader.getImageTypes(2);
			assertEquals(1, ((ImageTypeSpecifier) types.next()).getNumBands());
			assertNear(10, reader.readRaster(2, null).getSample(1, 1, 0), 1);
			assertNear(7, reader.read(1).getRaster().getSample(1, 1, 0), 1);
			assertNear(4, reader.read(0).getRaster().getSample(1, 1, 0), 1);
			reader.reset();
		}
	}

	@Test
	public void readsChrominanceSubsampledYbrFull422() throws Exception
	{
		// two rows of 4 pixels: Y1 Y2 Cb Cr for each pair
		byte[] pixels = new byte[16];
		for (int i = 0; i < 16; i++)
			pixels[i] = (byte) (10 + i);
		// Three samples per pixel, 2 rows, 4 columns, 8 bits allocated and stored, high bit 7,
		// unsigned, interleaved as planar configuration 0.
		DataSet ds = new DataSet();
		ds.add(0x00280002, 3);
		ds.add(0x00280004, "YBR_FULL_422");
		ds.add(0x00280006, 0);
		ds.add(0x00280010, 2);
		ds.add(0x00280011, 4);
		ds.add(0x00280100, 8);
		ds.add(0x00280101, 8);
		ds.add(0x00280102, 7);
		ds.add(0x00280103, 0);
		ds.add(0x7FE00010, pixels);
		File file = new File(tmp.getRoot(), "ybr.dcm");
		ImageOutputStream os = ImageIO.createImageOutputStream(file);
		new DicomObject(ds, UID.SecondaryCaptureImageStorage, "1.2.3").write(os);
		os.close();
		Raster r = Dcmtk.reader(file).readRaster(0, null);
		// Row 0 holds bytes 10 to 17, so its second pair has Y1 14 at x 2, Y2 15 at x 3, then Cb
		// 16 and Cr 17 shared by both; row 1 starts at 18, giving Cr 25 at (3, 1). readRaster
		// hands back the stored values without color conversion.
		assertEquals(14, r.getSample(2, 0, 0));
		assertEquals(15, r.getSample(3, 0, 0));
		assertEquals(16, r.getSample(3, 0, 1));
		assertEquals(17, r.getSample(3, 0, 2));
		assertEquals(25, r.getSample(3, 1, 2));
	}

	@Test
	public void refusesWhatItCannotRead() throws Exception
	{
		File dir = tmp.getRoot();
		ImageIO.write(Dcmtk.gray(0), "png", new File(dir, "g.png"));
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "g.dcm"));
		run(dir, "dcmconv", "+td", "g.dcm", "deflated.dcm");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(new File(dir, "mf.dcm"));
		writer.setOutput(os);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(Dcmtk.gray(0), null, null), null);
		writer.writeToSequence(new IIOImage(Dcmtk.gray(1), null, null), null);
		writer.endWriteSequence();
		os.close();
		// Erasing (0028,0009) leaves a two-frame file without its frame increment pointer.
		run(dir, "dcmodify", "-nb", "-e", "(0028,0009)", "mf.dcm");
		String[][] cases = {
			{ "g.png", "No DICOM file header" },
			{ "deflated.dcm", "Unsupported feature: Transfer syntax 1.2.840.10008.1.2.1.99" },
			{ "mf.dcm", "FrameIncrementPointer not present" }
		};
		// Each case pairs a file with a fragment its DicomExc message must contain: a PNG without
		// DICOM header, a deflated transfer syntax, and the multi-frame file above.
		for (String[] c : cases)
			try {
				Dcmtk.reader(new File(dir, c[0])).read(0);
				fail(c[0]);
			} catch (DicomExc e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
	}
}
