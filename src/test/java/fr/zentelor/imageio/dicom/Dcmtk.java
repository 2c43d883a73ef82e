package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test helpers: Debian's dcmtk programs as the DICOM peers, test images, free ports.
 */
final class Dcmtk
{
	static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	/** Runs a dcmtk command, returns its exit code. */
	static int exit(File dir, String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, cmd[0] + ".log")).start();
		return p.waitFor();
	}

	/** Runs a dcmtk command that must succeed, returns what it printed. */
	static String run(File dir, String... cmd) throws Exception
	{
		assertEquals(String.join(" ", cmd), 0, exit(dir, cmd));
		return new String(java.nio.file.Files.readAllBytes(new File(dir, cmd[0] + ".log").toPath()),
			StandardCharsets.ISO_8859_1);
	}

	/** Starts a dcmtk server and waits until it listens on port. */
	static Process start(File dir, int port, String... cmd) throws Exception
	{
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, cmd[0] + ".log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(LOCALHOST, port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException(cmd[0] + " does not listen");
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** 64 x 48 gray image whose sample at (x, y) is x * 4 + frame. */
	static BufferedImage gray(int frame)
	{
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				image.getRaster().setSample(x, y, 0, x * 4 + frame);
		return image;
	}

	static File write(BufferedImage image, File file) throws IOException
	{
		assertEquals(true, ImageIO.write(image, "dicom", file));
		return file;
	}

	/** Writes one image with the given metadata through an ImageWriter. */
	static File write(IIOMetadata md, BufferedImage image, File file) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(file);
		writer.setOutput(os);
		writer.write(md, new IIOImage(image, null, null), null);
		os.close();
		return file;
	}

	static DicomReader reader(Object input) throws IOException
	{
		ImageReader reader = ImageIO.getImageReadersByFormatName("dicom").next();
		reader.setInput(input instanceof File ? ImageIO.createImageInputStream(input) : input);
		return (DicomReader) reader;
	}
}
