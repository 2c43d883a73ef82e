import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Converts a DICOM file to PNG, or an image to DICOM, with ImageIO alone: the plug-in's jar on the
 * class path is all it takes. The output format follows OUT's suffix (.dcm gives DICOM).
 *
 *   java -cp target/imageio-dicom-1.0.jar example/Convert.java IN OUT
 */
public class Convert
{
	public static void main(String[] args) throws Exception
	{
		BufferedImage image = ImageIO.read(new File(args[0]));
		if (image == null)
			throw new IllegalArgumentException("No ImageIO reader for " + args[0]);
		String format = args[1].toLowerCase().endsWith(".dcm") ? "dicom" : "png";
		if (!ImageIO.write(image, format, new File(args[1])))
			throw new IllegalArgumentException("No " + format + " writer for this image");
	}
}
