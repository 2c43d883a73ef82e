package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.stream.FileImageInputStream;

/**
 * This class provides easy access to data found in a directory file. It does
 * not provide any mean to consult actual file referenced in the directory or
 * subdirectories.
 */

public class FileSet {

	/**
	 * ds is the directory's data set. recordsByOffset maps each record's offset in the file to its
	 * Record and must be filled before any Directory is built.
	 */
	private final DataSet ds;
	private final Directory root;
	private HashMap recordsByOffset;

	/**
	 * Path components are joined with the platform separator; for example {"A","B"} gives "A/B" on
	 * Unix. An empty array or any other type gives null.
	 */
	private final static File objectToFile(Object v) {
		if (v instanceof String)
			return new File((String) v);
		if (v instanceof String[]) {
			String[] vs = (String[]) v;
			if (vs.length < 1)
				return null;
			StringBuffer sb = new StringBuffer(vs[0]);
			for (int i = 1; i < vs.length; i++) {
				sb.append(File.separator);
				sb.append(vs[i]);
			}
			return new File(sb.toString());
		}
		return null;
	}
	
   /**
	 * 
	 * Returns the dicom directory id (file set id).
	 * @return the dicom directory id if defined, null otherwise.
	 */   
	
	
	public String getID( ) {
		// File-set ID (0004,1130)
		return ds.findString(0x00041130);	
	}

   /**
	 * 
	 * Returns the dicom directory file-set descriptor file.
	 * @return the dicom directory descriptor file reference if defined, null otherwise.
	 */	
		
	public File getDescriptorFile() {
		// File-set Descriptor File ID (0004,1141)
		return objectToFile(ds.findValue(0x00041141));
	}

   /**
	 * 
	 * Returns the dicom directory root directory, which is, technically, a
	 * dicom directory record.
	 * @return the dicom directory root directory.
	 */	
		
	public Directory getRootDirectory() {
		return root;
	}
	
  /**
	 * 
	 * Retrieves the directory record found at the given offset.
	 * @return the record at that offset.
	 * @param off the record offset in dicom directory file.
	 */	
		
	
	
	private final Record getRecordByOff(long off) throws DicomExc {
		// The offset must equal the stored offset of a record's data set exactly.
		Record rec = (Record) recordsByOffset.get(new Long(off));
		if (rec == null)
			throw new DicomExc("ProtocoleViolation",
				"Invalid offset in dicom directory");
		return rec;
	}
	
	public String toString() {
	 return new StringBuffer("Dicom File Set\n" +
	 	"Id:")
	 	.append(getID())
	 	.append("\n" +
	 	"Descriptor file:")
	 	.append(getDescriptorFile())
	 	.append("\n" +
	 	"Root directory:\n")
	 	.append(root).toString(); 	
	}

	private final void init() {
		recordsByOffset = new HashMap();
	}
	
	public class Directory {
		
		private ArrayList records;
		
		public Record getRecord(int i) {
			return (Record) records.get(i);
		}
		
		public int getNumRecords() {
			return records.size();
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (int i =0; i< records.size(); i++) {
				sb.append(records.get(i));
				sb.append("\n");
			}
		  return new String(sb);	
		}
		
		private final void init() {
			records = new ArrayList();
		}
		

		
		Directory(long offset) throws DicomExc {
			init();
			// Follows the chain of next-record offsets; an offset of 0 ends it.
			while (offset>0) {
				Record r = getRecordByOff(offset);
				records.add(r);
				// Offset of the Next Directory Record (0004,1400)
				offset = r.ds.findLong(0x00041400);
			}
		}
		
	}
	
	public class Record {

		final DataSet ds;
		final long lowerlevel;
		
		public String getType() {
			// Directory Record Type (0004,1430)
			return ds.findString(0x00041430);
		}
		
		/**
		 * A new Directory is built on every call.
		 */
		public Directory getLowerLevelDirectory() throws DicomExc {
			if (lowerlevel == 0)
				return null;
			return new Directory(lowerlevel);
		}
		
		public File getFile() throws DicomExc {
			// Referenced File ID (0004,1500)
			final Object o = ds.findValue(0x00041500);
			if (o != null)
				return objectToFile(o);
			// MRDR Directory Record Offset (0004,1504)
			long o2 = ds.findLong(0x00041504);
			if (o2 == 0)
				return null;
			return getRecordByOff(o2).getFile();
		}
		
		public String getSOPInstance() {
			// Referenced SOP Instance UID in File (0004,1511)
			return ds.findString(0x00041511);
		}
		
		public String getSOPClass() {
			// Referenced SOP Class UID in File (0004,1510)
			return ds.findString(0x00041510);
		}
		
		public Object getAttribute(int id) {
			return ds.findValue(id);
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer("Record type:");
			sb.append(getType());
			// Errors are printed inline, so toString never throws while printing the whole tree.
			try {
				File f = getFile();
				if (f != null) {
					sb.append(", file:");
					sb.append(f);
				}
			} catch (DicomExc ex) {
				sb.append(", file: error");
			}
			try {
				Directory d = getLowerLevelDirectory();
				if (d != null) {
					sb.append("\n");
					sb.append(d);
				}
			} catch (DicomExc ex) {
				sb.append("\nLower level: error");
			}
			return sb.toString();
		}

		Record(DataSet nds) {
			ds = nds;
			// Offset of Referenced Lower-Level Directory Entity (0004,1420)
			lowerlevel = ds.findLong(0x00041420);
		}
	}
	
	public FileSet(File dicomdir, DicomReader reader) throws IOException {
		init();
		DicomObject obj =
			new DicomObject(new FileImageInputStream(dicomdir), reader.wl);
	
		// Only Media Storage Directory Storage objects are accepted.
		if (!obj.sopClass.equals(UID.MediaStorageDirectoryStorage))
			throw new DicomExc(
				"ProtocoleViolation",
				"Object in file " + dicomdir + " is not a directory");
		// now read records into the offset map
		ds = obj.ds;
		// Directory Record Sequence (0004,1220)
		Collection col = (Collection) ds.findValue(0x00041220, Collection.class);
		// Without a record sequence, getRootDirectory() returns null.
		if (col != null) {
			for (Iterator it = col.iterator(); it.hasNext(); ) {
				DataSet nds = (DataSet) it.next();
				recordsByOffset.put(new Long(nds.offset),new Record(nds));
			}
			// Offset of the First Directory Record of the Root Directory Entity (0004,1200)
			root = new Directory(ds.findLong(0x00041200));
		} else
		  root = null;
	}
	
}
