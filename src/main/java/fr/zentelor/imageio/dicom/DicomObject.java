package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Collection;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A DICOM object: its data set, without the file meta information, and its SOP class and
 * instance.
 */
final class DicomObject
{
    final DataSet ds;
    String sopClass;
    String sopInstance;

    DicomObject(DataSet ds, String sopClass, String sopInstance)
    {
	this.ds = ds;
	this.sopClass = sopClass;
	this.sopInstance = sopInstance;
    }

    /**
     * Reads a Part 10 stream: preamble, "DICM", the file meta group in explicit VR little endian,
     * then the data set in the transfer syntax that the meta group names.
     */
    DicomObject(ImageInputStream iis, DicomWarningListener wl) throws IOException
    {
	if (!DicomReaderSpi.readHeader(iis))
	    throw new DicomExc("ProtocoleViolation", "No DICOM file header");
	DataSet meta = new DataSet(new InputStreamContext(iis, TransferSyntax.EXPLICIT_LITTLEENDIAN, wl));
	String uid = meta.findString(0x00020010);  // (0002,0010) transfer syntax UID
	TransferSyntax ts = TransferSyntax.get(uid);
	if (ts == null)
	    throw new DicomExc("Unsupported", "Transfer syntax " + uid);
	sopClass = meta.findString(0x00020002);  // (0002,0002) media storage SOP class UID
	sopInstance = meta.findString(0x00020003);  // (0002,0003) media storage SOP instance UID
	ds = new DataSet(new InputStreamContext(iis, ts, wl), true);
    }

    void reset()
    {
	ds.clear();
	sopClass = null;
	sopInstance = null;
    }

    /**
     * Fills what a written object needs and the caller did not give: SOP class and instance,
     * study and series instance UIDs, modality, and the multi-frame attributes.
     */
    void normalize(DicomWarningListener wl) throws DicomExc
    {
	Object pixels = ds.findValue(0x7FE00010);
	if (sopClass == null)
	    sopClass = ds.findString(0x00080016);
	if ((sopClass == null) && (pixels != null))
	    sopClass = Modality.modalityToSop(ds.findString(0x00080060), pixels);
	if (sopClass == null)
	    throw new DicomExc("ProtocoleViolation", "No SOP class");
	if (sopInstance == null)
	    sopInstance = ds.findString(0x00080018);
	if (sopInstance == null)
	    sopInstance = UID.createUID(UID.SOPInstanceMagic);
	ds.add(0x00080016, sopClass);
	ds.add(0x00080018, sopInstance);
	if (!ds.has(0x0020000D))  // study instance UID
	    ds.add(0x0020000D, UID.createUID(UID.StudyInstanceMagic));
	if (!ds.has(0x0020000E))  // series instance UID
	    ds.add(0x0020000E, UID.createUID(UID.SeriesInstanceMagic));
	if (!ds.has(0x00080060) && (Modality.sopToModality(sopClass) != null))
	    ds.add(0x00080060, Modality.sopToModality(sopClass));
	if (pixels instanceof Collection) {
	    ds.add(0x00280008, ((Collection) pixels).size());  // number of frames
	    if (!ds.has(0x00280009))  // frame increment pointer: frame time
		ds.add(0x00280009, 0x00181063);
	}
    }

    /**
     * Writes a Part 10 stream in explicit VR little endian.
     */
    void write(ImageOutputStream os) throws IOException
    {
	os.write(new byte[128]);
	os.writeBytes("DICM");
	DataSet meta = new DataSet();
	meta.add(0x00020001, new byte[] { 0, 1 });  // file meta information version
	meta.add(0x00020002, sopClass);
	meta.add(0x00020003, sopInstance);
	meta.add(0x00020010, UID.ExplicitLittleEndianTS);
	meta.add(0x00020012, UID.MyImplementationClassUID);
	CounterImageOutputStream counter = new CounterImageOutputStream();
	meta.write(counter, TransferSyntax.EXPLICIT_LITTLEENDIAN, true);
	meta.add(0x00020000, counter.getCounter());  // group length
	meta.write(os, TransferSyntax.EXPLICIT_LITTLEENDIAN, true);
	ds.write(os, TransferSyntax.EXPLICIT_LITTLEENDIAN, true);
    }

    public String toString()
    {
	return "SOP class " + sopClass + ", SOP instance " + sopInstance + '\n' + ds;
    }
}
