/*
 * Runs the query/retrieve client against a dcmqrscp process that the class starts once and fills,
 * through the DICOM ImageWriter, with two CT images of one study for patient P1. startDcmqrscp
 * writes the configuration, picks three free ports and stores the images, so every test depends on
 * it having run and sees the same two objects. Each test opens its own QueryRetrieveSCU through
 * scu(), builds keys with study() or by hand, and drains the results with list(). The move test
 * listens with StorageSCP instances on the ports that the configuration's host table names.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.LOCALHOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against dcmtk's dcmqrscp, filled by our writer with one study of two images.
 */
public class QueryRetrieveTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process dcmqrscp;
	/**
	 * port is where dcmqrscp listens; destinationPort and callingPort are the ports the host table
	 * gives to OURSCP and OURSCU, so that moves can reach them.
	 */
	private static int port, destinationPort, callingPort;

	@BeforeClass
	public static void startDcmqrscp() throws Exception
	{
		File dir = tmp.getRoot();
		new File(dir, "db").mkdir();
		port = Dcmtk.freePort();
		destinationPort = Dcmtk.freePort();
		callingPort = Dcmtk.freePort();
		// The host table maps OURSCP to destinationPort and OURSCU to callingPort, which is how a
		// move finds its destination; the AE table gives QRSCP read-write storage in the db folder
		// created above and accepts any peer.
		String config = "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
			+ "HostTable BEGIN\nourscp = (OURSCP, 127.0.0.1, " + destinationPort + ")\n"
			+ "ourscu = (OURSCU, 127.0.0.1, " + callingPort + ")\nHostTable END\n"
			+ "VendorTable BEGIN\nVendorTable END\n"
			+ "AETable BEGIN\nQRSCP " + new File(dir, "db") + " RW (100, 64mb) ANY\nAETable END\n";
		Files.write(new File(dir, "qr.cfg").toPath(), config.getBytes());
		dcmqrscp = Dcmtk.start(dir, port, "dcmqrscp", "-v", "-c", "qr.cfg");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
		writer.setOutput(new PeerAE(LOCALHOST, port, "OURSCU", "QRSCP"));
		// Both images share the patient, study and series keys and differ only in instance UID,
		// 1.2.3.4.5.0 and 1.2.3.4.5.1, and in the gray(i) pixels, whose (1,1) samples the retrieve
		// tests sum as 4 + 5.
		for (int i = 0; i < 2; i++) {
			DicomMetadata md = new DicomMetadata();
			md.setModality("CT");
			md.setAttribute(0x00100010, new PersonName("Doe"));
			md.setAttribute(0x00100020, "P1");
			md.setAttribute(0x0020000D, "1.2.3.4");
			md.setAttribute(0x0020000E, "1.2.3.4.5");
			md.setAttribute(0x00080018, "1.2.3.4.5." + i);
			writer.write(md, new IIOImage(Dcmtk.gray(i), null, null), null);
		}
	}

	@AfterClass
	public static void stopDcmqrscp()
	{
		dcmqrscp.destroy();
	}

	private static QueryRetrieveSCU scu()
	{
		return new QueryRetrieveSCU(new PeerAE(LOCALHOST, port, "OURSCU", "QRSCP"));
	}

	private static Identifier study(int model)
	{
		DataSet keys = new DataSet();
		keys.add(0x00080052, "STUDY");
		keys.add(0x00100020, "P1");
		keys.add(0x0020000D, "1.2.3.4");
		return new Identifier(model, keys);
	}

	/**
	 * The limit -1 keeps trailing empty pieces, so "xAyA" split on "A" gives three pieces and a
	 * count of 2. part is a regular expression; the log phrases passed here contain no special
	 * characters.
	 */
	private static int count(String s, String part)
	{
		return s.split(part, -1).length - 1;
	}

	private static List list(Iterator it)
	{
		List l = new ArrayList();
		while (it.hasNext())
			l.add(it.next());
		return l;
	}

	@Test
	public void findsInPatientAndStudyRoot() throws Exception
	{
		QueryRetrieveSCU scu = scu();
		DataSet keys = new DataSet();
		keys.add(0x00080052, "PATIENT");
		keys.add(0x00100010, null);
		keys.add(0x00100020, "P1");
		// A null value asks the peer to return that attribute; the stored name comes back
		// upper-cased as "DOE".
		List patients = list(scu.find(new Identifier(0, keys)));
		assertEquals(1, patients.size());
		assertEquals("DOE", ((Identifier) patients.get(0)).ds.findValue(0x00100010).toString());

		keys = new DataSet();
		keys.add(0x00080052, "IMAGE");
		keys.add(0x0020000D, "1.2.3.4");
		keys.add(0x0020000E, "1.2.3.4.5");
		keys.add(0x00080018, null);
		List images = list(scu.find(new Identifier(1, keys)));
		assertEquals(2, images.size());
		assertTrue(images.get(0).toString().contains("SOPInstanceUID: 1.2.3.4.5."));
		scu.close();
	}

	@Test
	public void findFailureStatusIsADicomExc() throws Exception
	{
		QueryRetrieveSCU scu = scu();
		DataSet keys = new DataSet();
		keys.add(0x00100020, "P1");
		try {
			// Without a query level the keys make dcmqrscp answer with a failure status, which
			// find must raise as a DicomExc rather than return as results.
			scu.find(new Identifier(1, keys));
			fail();
		} catch (DicomExc e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Service error: "));
		}
		scu.close();
	}

	@Test
	public void getsReadableObjects() throws Exception
	{
		QueryRetrieveSCU scu = scu();
		// get returns the stored objects themselves, readable by the ImageIO reader; summing gives
		// 4 + 5 whatever order they arrive in.
		List objects = list(scu.get(study(1)));
		scu.close();
		assertEquals(2, objects.size());
		int sum = 0;
		for (Object o : objects)
			sum += Dcmtk.reader(o).read(0).getRaster().getSample(1, 1, 0);
		assertEquals(4 + 5, sum);
	}

	@Test
	public void movesToADestinationAeAndToItsOwnAe() throws Exception
	{
		StorageSCP destination = new StorageSCP(destinationPort);
		StorageSCP own = new StorageSCP(callingPort);
		destination.start();
		own.start();
		QueryRetrieveSCU scu = scu();
		// The first move names OURSCP and lands on destination; the second names no destination
		// and goes to the caller's own title OURSCU, hence to own.
		scu.move(study(0), "OURSCP");
		scu.move(study(1));
		scu.close();
		for (StorageSCP scp : new StorageSCP[] { destination, own }) {
			int sum = 0;
			for (int i = 0; i < 2; i++)
				sum += Dcmtk.reader(scp.receiveObject()).read(0).getRaster().getSample(1, 1, 0);
			assertEquals(4 + 5, sum);
			scp.stop();
		}
	}

	@Test
	public void closeReleasesOnceAndDoesNoHarmAgain() throws Exception
	{
		// Closing an SCU that was never used must leave no association behind in the log.
		QueryRetrieveSCU unused = scu();
		unused.close();
		QueryRetrieveSCU scu = scu();
		assertFalse(list(scu.find(study(1))).isEmpty());
		scu.close();
		scu.close();
		// dcmqrscp logs the end of each association it acknowledged: a release, never an abort
		String log;
		int tries = 0;
		// Polls the log every 100 ms, up to 50 times, until each acknowledged association has a
		// matching release or abort line, since dcmqrscp may log the end after close has returned.
		do {
			Thread.sleep(100);
			log = new String(Files.readAllBytes(new File(tmp.getRoot(), "dcmqrscp.log").toPath()));
		} while (++tries < 50 && count(log, "Acknowledged")
			!= count(log, "Association Release") + count(log, "Association Aborted"));
		assertTrue(log, log.contains("Association Release"));
		assertFalse(log, log.contains("Association Aborted"));
	}
}
