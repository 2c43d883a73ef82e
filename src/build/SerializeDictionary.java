/**
 * Build step: loading Dictionary from target/classes makes it write dicom.dic.ser there, so that
 * the jar holds the serialized dictionary.
 */
class SerializeDictionary
{
	public static void main(String[] args) throws ClassNotFoundException
	{
		Class.forName("fr.zentelor.imageio.dicom.Dictionary");
	}
}
