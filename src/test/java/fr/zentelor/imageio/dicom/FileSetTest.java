/*
 * Builds a DICOMDIR with dcmtk's dcmmkdir over two files this plug-in wrote, then walks it with
 * FileSet. It checks the file-set ID, the patient, study, series and image record levels, and each
 * image record's file, SOP class and instance. It also checks that an ordinary image file is
 * refused.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSetTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsADicomdirThatDcmmkdirMade() throws Exception
	{
		File dir = tmp.getRoot();
		new File(dir, "IMAGES").mkdir();
		// Both files share this metadata, so the same study and series UIDs put the two images
		// under a single series record.
		DicomMetadata md = new DicomMetadata();
		md.setModality("OT");
		md.setAttribute(0x00100010, new PersonName("Doe"));
		md.setAttribute(0x0020000D, "1.2.3.4");
		md.setAttribute(0x0020000E, "1.2.3.4.5");
		String[] instances = new String[2];
		for (int i = 0; i < 2; i++) {
			Dcmtk.write(md, Dcmtk.gray(i), new File(dir, "IMAGES/IMG" + i));
			// No SOP instance UID is set in the metadata, so the one each written file carries is
			// read back for comparison with the image records.
			instances[i] = Dcmtk.reader(new File(dir, "IMAGES/IMG" + i)).getDicomMetadata().getAttributeString(0x00080018);
		}
		// MYSET is the file-set ID that getID must return.
		run(dir, "dcmmkdir", "+I", "+F", "MYSET", "+r", "IMAGES");

		FileSet fs = new FileSet(new File(dir, "DICOMDIR"), Dcmtk.reader(new File(dir, "IMAGES/IMG0")));
		assertEquals("MYSET", fs.getID());
		assertNull(fs.getDescriptorFile());
		FileSet.Directory root = fs.getRootDirectory();
		assertEquals(1, root.getNumRecords());
		FileSet.Record patient = root.getRecord(0);
		assertEquals("PATIENT", patient.getType());
		// The name was set as "Doe" and is expected back as "DOE".
		assertEquals("DOE", patient.getAttribute(0x00100010).toString());
		FileSet.Record study = patient.getLowerLevelDirectory().getRecord(0);
		assertEquals("STUDY", study.getType());
		FileSet.Record series = study.getLowerLevelDirectory().getRecord(0);
		assertEquals("SERIES", series.getType());
		FileSet.Directory images = series.getLowerLevelDirectory();
		assertEquals(2, images.getNumRecords());
		for (int r = 0; r < 2; r++) {
			FileSet.Record image = images.getRecord(r);
			assertEquals("IMAGE", image.getType());
			assertNull(image.getLowerLevelDirectory());
			// dcmmkdir takes the files in directory order
			int i = image.getFile().equals(new File("IMAGES", "IMG0")) ? 0 : 1;
			// Record paths are relative to the DICOMDIR's folder.
			assertEquals(new File("IMAGES", "IMG" + i), image.getFile());
			assertEquals(instances[i], image.getSOPInstance());
			assertEquals(UID.SecondaryCaptureImageStorage, image.getSOPClass());
		}
		assertTrue(fs.toString(), fs.toString().contains("Record type:IMAGE, file:IMAGES/IMG1"));

		try {
			// An image file is not a DICOMDIR, so the constructor must throw a DicomExc.
			new FileSet(new File(dir, "IMAGES/IMG0"), Dcmtk.reader(new File(dir, "IMAGES/IMG0")));
			fail();
		} catch (DicomExc e) {
			assertTrue(e.getMessage().endsWith("is not a directory"));
		}
	}
}
