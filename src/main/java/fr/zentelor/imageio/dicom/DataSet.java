package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.imageio.stream.ImageOutputStream;

/**
 *  Ensemble de DataElements.
 */

public class DataSet
    extends TreeMap
{
    /**
     * Shared by every set so tags sort as unsigned 32-bit values.
     */
    static Comparator comparator = new Comp();
    transient long offset;

    /**
     * A second element with the same tag replaces the first.
     */
    final void add(DataElement de)
    {
        put(new Integer(de.tag), de);
    }


    final void write(ImageOutputStream os, TransferSyntax ts,
		     boolean strict)
	throws DicomExc, IOException
    {
	new OutputStreamContext(os, ts, this, strict).write();
    }


    /**
     * Byte length of this set in implicit little endian, found by encoding it into a counting
     * stream; nothing is kept.
     */
    final int getLength() throws IOException
    {
	CounterImageOutputStream os = new CounterImageOutputStream();
	new OutputStreamContext(os, TransferSyntax.IMPLICIT_LITTLEENDIAN,
				this, true).write();
	return os.getCounter();
    }


    /**
     *  Ajout d'un data element
     *  @param tag tag du data element
     *  @param value valeur du data element
     */

    public final void add(int tag, Object value)
    {
        add(new DataElement(tag, value));
    }


    /**
     *  Ajout d'un data element
     *  @param tag tag du data element
     *  @param value valeur du data element
     */

    public final void add(int tag, int value)
    {
        add(new DataElement(tag, new Integer(value)));
    }


    /**
     *  Ajout d'un data element
     *  @param tag tag du data element
     *  @param value valeur du data element
     */

    public final void add(int tag, long value)
    {
        add(new DataElement(tag, new Long(value)));
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator iter = values().iterator();
        while (iter.hasNext()) {
            sb.append(iter.next().toString());
	    sb.append('\n');
        }
        return sb.toString();
    }


    final DataElement find(int tag)
    {
        return (DataElement) get(new Integer(tag));
    }


    /**
     *  Test d'existence d'un DataElement
     *  @return vrai si le DataElement est trouvé
     */

    public final boolean has(int tag)
    {
        return containsKey(new Integer(tag));
    }


    /**
     *  Recherche d'un tag particulier
     *  @param tag tag recherché
     *  @return la valeur du tag ou null
     */

    public final Object findValue(int tag)
    {
        // Any non-null value matches; a null value still gives null.
        return findValue(tag, Object.class);
    }


    final Object findValue(int tag, Class clazz)
    {
	DataElement de = find(tag);
        return de != null && clazz.isInstance(de.value) ? de.value : null;
    }


    /**
     *  Convenience method to find a tag and express the
     *  result as a string.
     *  @param tag tag cherché
     *  @return la valeur du tag cherché ou null
     */

    public String findString(int tag)
    {
        DataElement de = find(tag);
        return de != null && de.value != null ? de.value.toString() : null;
    }


    /**
     * Convenience method to find a tag and express the
     * result as a java integer.
     * @param tag tag cherché
     * @return la valeur du tag cherché sous la forme d'un entier java ou 0
     */

    public int findInt(int tag)
    {
	DataElement de = find(tag);
	// Returns 0 both when the tag is absent and when its value is not a Number.
	return (de == null || !(de.value instanceof Number)) ?
	    0 : ((Number) de.value).intValue();
    }


    /**
     *  Rechreche d'une variable longue
     *  @return la valeur de la variable longue recherchée ou 0 si non trouvée
     */

    public long findLong(int tag)
    {
	DataElement de = find(tag);
	return (de == null || !(de.value instanceof Number)) ?
	    0L : ((Number) de.value).longValue();
    }


    DataSet(InputStreamContext is, long length) throws IOException, DicomExc
    {
	super(comparator);
	// The set stays on the context's stack while its elements are parsed; the pop in finally keeps
	// the stack balanced if a read fails.
	is.ds.push(this);
	try {
	    is.initByteOrder();
	    long position = is.getPos();
	    // Stops once length bytes are consumed or on the delimitation tag 0xfffee00d, which is not
	    // stored.
	    while (is.getPos() - position < length) {
		DataElement de = new DataElement(is);
		if (de.tag == 0xfffee00d)
		    break;
		add(de);
	    }
	}
	finally {
	    is.ds.pop();
	}
    }


    DataSet(InputStreamContext is, boolean eot) throws IOException,DicomExc
    {
	super(comparator);
	is.ds.push(this);
	try {
	    is.initByteOrder();
	    try {
		// Reads elements until the stream ends; EOFException ends the set normally.
		for (;;) {
		    add(new DataElement(is));
		}
	    }
	    catch (EOFException e) {
	    }
	}
	finally {
	    is.ds.pop();
	}
    }


    DataSet(InputStreamContext is) throws IOException,DicomExc
    {
	super(comparator);
	is.ds.push(this);
	try {
	    is.initByteOrder();
	    long maxPos = Long.MAX_VALUE;
	    while (is.getPos() < maxPos) {
		DataElement de = new DataElement(is);
		// A group length element, element number 0, must hold a UL value; it limits the rest of
		// the group, counted from just after it.
		if (Tag.getElementNumber(de.tag) == 0) {
		    if (!(de.value instanceof Long))
			throw new DicomExc("ProtocoleViolation",
					   "Group length VR is not UL");
		    maxPos = is.getPos() + ((Long) de.value).longValue();
		}
		add(de);
	    }
	}
	finally {
	    is.ds.pop();
	}
    }


    /**
     *  Constructeur sans paramètres.
     */

    public DataSet()
    {
        super(comparator);
    }


    /**
     * Compares tags as unsigned: 0xfffee00d sorts after 0x00080010, not before it as a negative
     * int would.
     */
    static class Comp
	implements Serializable, Comparator
    {
	public final int compare(Object a, Object b)
	{
	    long i = ((Integer) a).intValue() & 0xffffffffL;
	    long j = ((Integer) b).intValue() & 0xffffffffL;
	    // Returns -1 when smaller, 0 when equal, otherwise 1.
	    return i < j ? -1 : 1-(a.equals(b) ? 1 : 0);
	}
    }
}
