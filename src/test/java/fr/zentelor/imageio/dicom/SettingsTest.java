/*
 * Exercises settings that reach beyond one reader or writer: attributes taught to Dictionary, the
 * encoding of PersonName, the Plugin's ARTIM timeout, and running from a jar of the classes
 * without their .ser files. Dictionary.learn and Plugin.setARTIM are static calls, so their effect
 * is not tied to any one object; the ARTIM test puts the default back in a finally block.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.Dcmtk.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dictionary.learn, PersonName and the Plugin settings.
 */
public class SettingsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void learnedAttributeIsReadFromImplicitVr() throws Exception
	{
		File dir = tmp.getRoot();
		Dcmtk.write(Dcmtk.gray(0), new File(dir, "g.dcm"));
		// The value is inserted before conversion, so implicit.dcm carries it without a VR; until
		// the tag is learned, the reader can only give UnknownValue.instance.
		run(dir, "dcmodify", "-nb", "-i", "(0018,0060)=120", "g.dcm");
		run(dir, "dcmconv", "+ti", "g.dcm", "implicit.dcm");
		assertEquals(UnknownValue.instance, Dcmtk.reader(new File(dir, "implicit.dcm")).getDicomMetadata().getAttribute(0x00180060));
		// Once learned as DS named KVP, the same file reads 120 as a Float and prints under that
		// name.
		Dictionary.learn(0x00180060, "DS", "KVP");
		DicomMetadata md = Dcmtk.reader(new File(dir, "implicit.dcm")).getDicomMetadata();
		assertEquals(Float.valueOf(120), md.getAttribute(0x00180060));
		assertTrue(md.toString(), md.toString().contains("(0018,0060) KVP: 120.0"));
	}

	@Test
	public void dictionaryWithoutItsCacheServesFromAJar() throws Exception
	{
		File dir = tmp.getRoot();
		Path classes = Paths.get("target/classes");
		// Copies each regular file of target/classes except .ser files into nocache.jar, with
		// paths relative to target/classes so that class names resolve.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "nocache.jar")));
			Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				if (!p.toString().endsWith(".ser")) {
					jar.putNextEntry(new JarEntry(classes.relativize(p).toString()));
					Files.copy(p, jar);
				}
		}
		ImageIO.write(Dcmtk.gray(0), "png", new File(dir, "g.png"));
		// java runs the example source file directly with only that jar on the class path,
		// converting g.png to g.dcm; the sample check shows the conversion worked without the .ser
		// files.
		run(dir, "java", "-cp", "nocache.jar", new File("example/Convert.java").getAbsolutePath(), "g.png", "g.dcm");
		assertEquals(248, ImageIO.read(new File(dir, "g.dcm")).getRaster().getSample(62, 46, 0));
	}

	@Test
	public void personNameComponentsAndGroups() throws Exception
	{
		PersonName pn = new PersonName();
		// Null components are written as empty ones and the trailing null is dropped, giving
		// Doe^John^^Dr; the second group follows after =.
		pn.add(new String[] { "Doe", "John", null, "Dr", null });
		pn.add(new String[] { "Yamada", "Tarou" });
		DicomMetadata md = new DicomMetadata();
		md.setAttribute(0x00100010, pn);
		File file = Dcmtk.write(md, Dcmtk.gray(0), new File(tmp.getRoot(), "pn.dcm"));
		assertTrue(run(tmp.getRoot(), "dcmdump", "pn.dcm").contains("(0010,0010) PN [Doe^John^^Dr=Yamada^Tarou]"));
		PersonName read = (PersonName) Dcmtk.reader(file).getDicomMetadata().getAttribute(0x00100010);
		// toString puts the prefix, the given name and the upper-cased family name; size counts
		// the two groups.
		assertEquals("Dr John DOE", read.toString());
		assertEquals(2, read.size());

		md.setAttribute(0x00080090, new PersonName());
		Dcmtk.write(md, Dcmtk.gray(0), new File(tmp.getRoot(), "empty.dcm"));
		assertTrue(run(tmp.getRoot(), "dcmdump", "empty.dcm").contains("(0008,0090) PN (no value available)"));
	}

	@Test
	public void artimLimitsTheWaitForAnAssociationAnswer() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0)) {
			Plugin.setARTIM(300);
			long start = System.currentTimeMillis();
			try {
				ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
				// The socket accepts the connection but never answers, so the association request
				// waits until the 300 ms ARTIM expires; the 5000 ms bound shows it did not wait
				// the default 30000.
				writer.setOutput(new PeerAE(Dcmtk.LOCALHOST, silent.getLocalPort(), "SILENT"));
				writer.write(Dcmtk.gray(0));
				fail();
			} catch (SocketTimeoutException e) {
				assertTrue(System.currentTimeMillis() - start < 5000);
			} finally {
				Plugin.setARTIM(30000);
			}
		}
	}
}
