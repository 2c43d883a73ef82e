/*
 * Covers DICOM storage in both directions: the ImageWriter as a client of dcmtk's storescp, and
 * StorageSCP receiving from storescu, echoscu and the writer itself. store() sends one gray image
 * to whatever output it is given, files() prepares g.dcm with its JPEG and RLE forms, and
 * assertImage checks the (62, 46) sample. The storescp process and the StorageSCP a test starts
 * are kept in fields so that stopPeers ends them after each test, pass or fail.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.LOCALHOST;
import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process storescp;
	private StorageSCP scp;

	@After
	public void stopPeers() throws IOException
	{
		if (storescp != null)
			storescp.destroy();
		if (scp != null)
			scp.stop();
	}

	/**
	 * output is a PeerAE or a StorageSCU in these tests; frame picks the Dcmtk.gray image.
	 */
	private static void store(Object output, int frame) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		writer.setOutput(output);
		writer.write(Dcmtk.gray(frame));
	}

	/** g.dcm, its JPEG baseline and RLE forms, made by dcmtk. */
	private File files() throws Exception
	{
		File dir = tmp.getRoot();
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "g.dcm"));
		run(dir, "dcmcjpeg", "+eb", "g.dcm", "jpeg.dcm");
		run(dir, "dcmcrle", "g.dcm", "rle.dcm");
		return dir;
	}

	private static void assertImage(Object input) throws IOException
	{
		// The delta of 2 covers the lossy JPEG copy; input is a file, a received object or the
		// StorageSCP itself.
		assertEquals(248, Dcmtk.reader(input).read(0).getRaster().getSample(62, 46, 0), 2);
	}

	@Test
	public void storesToStorescpWithTheApplicationTitle() throws Exception
	{
		File dir = tmp.getRoot();
		int port = Dcmtk.freePort();
		// -od makes storescp save each received object in dir under a name of SC. followed by its
		// instance UID, which the checks below rely on.
		storescp = Dcmtk.start(dir, port, "storescp", "-d", "-aet", "STORESCP", "-od", dir.getPath(), "" + port);
		// Only the first store uses ZENTELOR; finally puts back the default title so later stores
		// and tests are unaffected.
		Plugin.setApplicationTitle("ZENTELOR");
		try {
			store(new PeerAE(LOCALHOST, port, "STORESCP"), 0);
		} finally {
			Plugin.setApplicationTitle("ImageIO Plugin");
		}
		store(new StorageSCU(new PeerAE(LOCALHOST, port, "STORESCP")), 1);
		File[] received = dir.listFiles((d, name) -> name.startsWith("SC."));
		assertEquals(2, received.length);
		String dump = run(dir, "dcmdump", received[0].getPath());
		assertTrue(dump.contains("(0008,0016) UI =SecondaryCaptureImageStorage"));
		assertTrue(dump.contains("(0008,0018) UI [" + received[0].getName().substring(3) + "]"));
		// 3072 bytes of pixel data is 64 columns by 48 rows at one byte per sample.
		assertTrue(dump.contains("# 3072, 1 PixelData"));
		String log = new String(Files.readAllBytes(new File(dir, "storescp.log").toPath()));
		assertTrue(log, log.contains("Calling Application Name:    ZENTELOR"));
	}

	@Test
	public void refusedStoreReachesTheCaller() throws Exception
	{
		int port = Dcmtk.freePort();
		try {
			// With nothing listening yet the connection itself fails; once storescp runs with
			// --refuse, the rejection has to arrive as a DicomExc instead.
			store(new PeerAE(LOCALHOST, port, "STORESCP"), 0);
			fail();
		} catch (ConnectException e) {
		}
		storescp = Dcmtk.start(tmp.getRoot(), port, "storescp", "--refuse", "" + port);
		try {
			store(new PeerAE(LOCALHOST, port, "STORESCP"), 0);
			fail();
		} catch (DicomExc e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Service refused: Association rejected"));
		}
	}

	@Test
	public void queuesWhatStorescuSends() throws Exception
	{
		File dir = files();
		int port = Dcmtk.freePort();
		scp = new StorageSCP(port);
		scp.start();
		run(dir, "storescu", "-xy", "127.0.0.1", "" + port, "g.dcm", "jpeg.dcm");
		run(dir, "storescu", "-xr", "127.0.0.1", "" + port, "rle.dcm");
		// Three objects arrive over two storescu runs, with JPEG lossy (-xy) and RLE (-xr)
		// proposed; one is read with the StorageSCP itself as reader input and the other two
		// through receiveObject.
		assertImage(scp);
		for (int i = 0; i < 2; i++)
			assertImage(scp.receiveObject());
	}

	@Test
	public void handsWhatStorescuSendsToTheListener() throws Exception
	{
		File dir = files();
		int port = Dcmtk.freePort();
		LinkedBlockingQueue received = new LinkedBlockingQueue();
		// With a listener, each received object is handed to received::add; poll waits up to 10
		// seconds and yields null if nothing came.
		scp = new StorageSCP(port, received::add);
		scp.start();
		run(dir, "storescu", "-xr", "127.0.0.1", "" + port, "g.dcm", "rle.dcm");
		for (int i = 0; i < 2; i++)
			assertImage(received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void answersEcho() throws Exception
	{
		int port = Dcmtk.freePort();
		scp = new StorageSCP(port);
		scp.start();
		assertTrue(run(tmp.getRoot(), "echoscu", "-v", "127.0.0.1", "" + port)
			.contains("Received Echo Response (Success)"));
	}

	@Test
	public void storesFromOurWriterToOurOwnScp() throws Exception
	{
		int port = Dcmtk.freePort();
		scp = new StorageSCP(port);
		scp.start();
		store(new PeerAE(LOCALHOST, port, "OURSCP"), 5);
		ReceivedObject object = scp.receiveObject();
		// gray(5) gives 9 at (1,1), by the same 4 + n pattern the other tests rely on.
		assertEquals(9, Dcmtk.reader(object).read(0).getRaster().getSample(1, 1, 0));
		assertTrue(object.toString().startsWith("SOP class " + UID.SecondaryCaptureImageStorage));
	}

	@Test
	public void refusesAssociationsOnceStoppedAndServesOnceRestarted() throws Exception
	{
		File dir = files();
		int port = Dcmtk.freePort();
		scp = new StorageSCP(port);
		scp.start();
		run(dir, "storescu", "127.0.0.1", "" + port, "g.dcm");
		scp.stop();
		// After stop the port must refuse, so storescu exits non-zero; the object received before
		// stop is still there after the restart, which is why two objects are read below.
		assertNotEquals(0, Dcmtk.exit(dir, "storescu", "127.0.0.1", "" + port, "g.dcm"));
		scp.start();
		run(dir, "storescu", "127.0.0.1", "" + port, "g.dcm");
		assertImage(scp.receiveObject());
		assertImage(scp.receiveObject());
	}
}
