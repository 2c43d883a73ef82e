package fr.zentelor.imageio.dicom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Maps tags to attributes (VR and name). It is loaded once when the class is initialized, from the
 * serialized resource or else from the text dictionary.
 */
public class Dictionary
{
	private static Hashtable dico;
	/**
	 * Repeating-group ranges, each added here by its constructor, or read from the serialized
	 * dictionary. They are used only when no exact tag matches.
	 */
	private static Vector groups = new Vector();

	static
	{
		// try reading serialized dictionary in dictionary path
		InputStream is =
			ClassLoader.getSystemResourceAsStream(
				"fr/zentelor/imageio/dicom/dicom.dic.ser");
		if (is != null)
		{
			try
			{
				// If this fails, dico stays null and the text dictionary is parsed instead. The
				// repeating groups come before the exact tags.
				ObjectInputStream ois = new ObjectInputStream(is);
				groups = (Vector) ois.readObject();
				dico = (Hashtable) ois.readObject();
				is.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (dico == null)
		{
			System.err.println("Cannot read serialized dicom dictionary");
			URL src =
				ClassLoader.getSystemResource("fr/zentelor/imageio/dicom/dicom.dic");
			dico = new Hashtable();
			// fall back on parsing the text dictionary, then cache it serialized
			try
			{
				is = src.openStream();
				(new Tokenizer(is)).parse();
				is.close();
			} catch (IOException ex)
			{
				ex.printStackTrace();
				// Any I/O error while parsing ends the JVM.
				System.exit(1);
			}
			// The cache cannot be written where dicom.dic is not a file (inside a jar): the
			// parsed dictionary serves all the same.
			try
			{
				ObjectOutputStream oos =
					new ObjectOutputStream(
						new FileOutputStream(src.getPath() + ".ser"));
				oos.writeObject(groups);
				oos.writeObject(dico);
				oos.close();
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private final static void put(int tag, Attribute att)
	{
		dico.put(new Integer(tag), att);
	}
	/**
	 * 
	 * Add a new attribute description in dictionary.
	 * @param tag the tag integer.
	 * @param vr the VR of the attribute.
	 * @param name the name of the attribute.
	 */
	public static void learn(int tag, String vr, String name)
	{
		Attribute att = new Attribute();
		att.tag = tag;
		att.name = name;
		att.VR = vr;
		put(tag, att);
	}

	/**
	 * Inclusive group and element ranges with a parity filter. Parity defaults to EVEN; "u" in the
	 * file gives ALL and "o" gives ODD.
	 */
	static class RepeatingGroup implements Serializable
	{
		static final int ODD = 1;
		static final int EVEN = 2;
		static final int ALL = 0;
		int group1, group2, element1, element2;
		int gtype, etype;
		Attribute attribute;

		private final void init()
		{
			gtype = EVEN;
			etype = EVEN;
		}

		RepeatingGroup()
		{
			init();
			groups.add(this);
		}
	}

	/**
	 * The attributes it knows: exact tags, then repeating groups.
	 */
	static Vector getAttributes()
	{
		Vector all = new Vector(dico.values());
		for (Iterator it = groups.iterator(); it.hasNext();)
			all.add(((RepeatingGroup) it.next()).attribute);
		return all;
	}

	static Attribute getAttribute(int tag)
	{
		// An exact match wins. Otherwise the first repeating group, in file order, whose parity
		// and ranges both match is returned.
		Attribute att = (Attribute) dico.get(new Integer(tag));
		if (att != null)
			return att;
		int group = Tag.getGroupNumber(tag);
		int element = Tag.getElementNumber(tag);
		for (Iterator it = groups.iterator(); it.hasNext();)
		{
			RepeatingGroup grp = (RepeatingGroup) it.next();
			if ((grp.gtype == RepeatingGroup.ODD) && (group % 2 == 0))
				continue;
			if ((grp.gtype == RepeatingGroup.EVEN) && (group % 2 == 1))
				continue;
			if ((grp.etype == RepeatingGroup.ODD) && (element % 2 == 0))
				continue;
			if ((grp.etype == RepeatingGroup.EVEN) && (element % 2 == 1))
				continue;
			if ((group < grp.group1) || (group > grp.group2))
				continue;
			if ((element < grp.element1) || (element > grp.element2))
				continue;
			return grp.attribute;
		}
		return null;
	}

	static class Tokenizer extends StreamTokenizer
	{
		void error(String msg)
		{
			System.err.println(lineno() + ": " + msg);
			// A syntax error ends the JVM.
			System.exit(1);
		}
		void parse() throws IOException
		{
			// Entry syntax is "(group,element) VR Name", with ranges written as "6000-60FF",
			// "6000-u-60FF" or "6000-o-60FF". A one-character word after '-' must be u or o.
			while (nextToken() != StreamTokenizer.TT_EOF)
			{
				if ((ttype == StreamTokenizer.TT_EOL)
					|| (ttype == '\r'))
					continue;
				RepeatingGroup r = null;
				int group, element;
				if (ttype != '(')
					error("Expected (");
				nextToken();
				if (ttype != StreamTokenizer.TT_WORD)
					error("Group number expected");
				// Parsed as hex, so "7FE0" becomes 0x7FE0. A word that is not hex throws
				// NumberFormatException instead of going through error().
				group = Integer.parseInt(sval, 16);
				nextToken();
				if (ttype == '-')
				{
					r = new RepeatingGroup();
					r.group1 = group;
					nextToken();
					if (ttype != StreamTokenizer.TT_WORD)
						error("u, o or group number expected");
					if (sval.length() == 1)
					{
						if (sval.equals("u"))
							r.gtype = RepeatingGroup.ALL;
						else if (sval.equals("o"))
							r.gtype = RepeatingGroup.ODD;
						else
							error("u or o expected");
						nextToken();
						if (ttype != '-')
							error("- expected");
						nextToken();
						if (ttype != StreamTokenizer.TT_WORD)
							error("Group number expected");
					}
					r.group2 = Integer.parseInt(sval, 16);
					nextToken();
				}
				if (ttype != ',')
					error(", expected");
				nextToken();
				if (ttype != StreamTokenizer.TT_WORD)
					error("Element number expected");
				element = Integer.parseInt(sval, 16);
				nextToken();
				if (ttype == '-')
				{
					if (r == null)
					{
						r = new RepeatingGroup();
						// An element range with a single group matches that group whatever its
						// parity.
						r.group1 = r.group2 = group;
						r.gtype = RepeatingGroup.ALL;
					}
					r.element1 = element;
					nextToken();
					if (ttype != StreamTokenizer.TT_WORD)
						error("u, o or element number expected");
					if (sval.length() == 1)
					{
						if (sval.equals("u"))
							r.etype = RepeatingGroup.ALL;
						else if (sval.equals("o"))
							r.etype = RepeatingGroup.ODD;
						else
							error("u or o expected");
						nextToken();
						if (ttype != '-')
							error("- expected");
						nextToken();
						if (ttype != StreamTokenizer.TT_WORD)
							error("Element number expected");
					}
					r.element2 = Integer.parseInt(sval, 16);
					nextToken();
				} else if (r != null)
				{
					// A group range with a single element.
					r.element1 = r.element2 = element;
					r.etype = RepeatingGroup.ALL;
				}
				if (ttype != ')')
					error(") expected");
				Attribute att = new Attribute();
				nextToken();
				if (ttype != StreamTokenizer.TT_WORD)
					error("VR expected");
				if (sval.length() != 2)
					error("VR is not 2 character long");
				att.VR = sval;
				nextToken();
				if (ttype != StreamTokenizer.TT_WORD)
					error("Name expected");
				// The name is one word, and everything after it up to the end of the line is
				// ignored.
				att.name = sval;
				// skip the rest of the line
				while (true)
				{
					if (nextToken() == StreamTokenizer.TT_EOL)
						break;
					if (ttype == '\r')
						break;
					if (ttype == StreamTokenizer.TT_EOF)
						break;
				}
				if (r != null)
					r.attribute = att;
				else
					put(Tag.create(group, element), att);
			}
		}
		Tokenizer(InputStream is)
		{
			super(new InputStreamReader(is));
			// Without resetSyntax, digits would be parsed as numbers and "7FE0" would split. '\r',
			// '(', ',' and '-' stay ordinary characters, which is why the parser checks for '\r'
			// itself.
			resetSyntax();
			eolIsSignificant(true);
			wordChars('a', 'z');
			wordChars('A', 'Z');
			wordChars(0xA0, 0xFF);
			whitespaceChars(' ', ' ');
			whitespaceChars('\t', '\t');
			wordChars('0', '9');
			commentChar('#');
		}
	}
}
