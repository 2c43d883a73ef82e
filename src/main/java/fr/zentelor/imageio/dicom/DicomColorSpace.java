/*
 * Maps DICOM photometric interpretation names to Java colour spaces and back, and builds palette
 * colour models. getInstance creates a ColorSpace for each name and keeps it in a shared map, so
 * later calls for that name reuse it. getDicomType goes the other way, from a ColorSpace type to a
 * name, and tagToIIOStandard gives the Image I/O colour space name. Three nested ColorSpace
 * classes handle inverted grey and the two YCbCr ranges, converting only to and from RGB.
 * getIndexColorModel stretches three channel tables into one IndexColorModel.
 */
package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;
import java.util.HashMap;

/**
 *  Espaces de couleur DICOM et correspondances avec les espaces java.
 */
 
abstract class DicomColorSpace 
    implements Constants
{
    /**
     * Cache from interpretation name to ColorSpace, read and filled only inside the synchronized
     * getInstance.
     */
    private static HashMap instances = new HashMap();
    /**
     * Built on the first tagToIIOStandard call, then only read.
     */
    private static HashMap iioStandards;


    /**
     * A YCbCr space maps to YBR_PARTIAL_422 only if it is a YbrPartial, and any other YCbCr,
     * YbrFull included, gives YBR_FULL. Types other than YCbCr, RGB, HSV and CMYK throw DicomExc.
     */
    static String getDicomType(ColorSpace cspace) 
        throws DicomExc
    {
        switch (cspace.getType()) {
        case ColorSpace.TYPE_YCbCr:
            return cspace instanceof YbrPartial ? YBR_PARTIAL_422 : YBR_FULL;
        case ColorSpace.TYPE_RGB:
            return RGB;
        case ColorSpace.TYPE_HSV:
            return HSV;
        case ColorSpace.TYPE_CMYK:
            return CMYK;
        }
        throw new DicomExc ("Unsupported", "Colorspace");
    }


    /**
     * Returns null for any name not in the table. Both monochrome names map to GRAY, and all three
     * YBR names map to YCbCr.
     */
    static synchronized String tagToIIOStandard (String s)
    {
        if (iioStandards == null) {
            iioStandards = new HashMap();
            iioStandards.put (MONOCHROME1, "GRAY");
            iioStandards.put (MONOCHROME2, "GRAY");
            iioStandards.put(PALETTE_COLOR, "RGB");
            iioStandards.put (RGB, "RGB");
            iioStandards.put(HSV, "HSV");
            iioStandards.put ("ARGB","4CLR");
            iioStandards.put ("CMYK","CMYK");
            iioStandards.put(YBR_FULL, "YCbCr");
            iioStandards.put(YBR_FULL_422, "YCbCr");
            iioStandards.put(YBR_PARTIAL_422, "YCbCr");
        }
        return (String) iioStandards.get(s);
    }


    static synchronized ColorSpace getInstance(String dicomType, int samplesPerPixel)
    {
        // Sans interprétation photométrique, déduction depuis le nombre d'échantillons
        if (dicomType == null) {
            switch (samplesPerPixel) {
            case 1:
                dicomType = MONOCHROME2;
                break;
            case 3:
                dicomType = RGB;
                break;
            case 4:
                dicomType = CMYK;
                break;
            }
        }

        // A cached space is returned as is, so callers share one instance per name.
        ColorSpace cspace = (ColorSpace) instances.get (dicomType);
        if (cspace != null)
            return cspace;
        if (dicomType.equals(MONOCHROME2)) {
            cspace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        }
        else if (dicomType.equals(MONOCHROME1)) {
            cspace = new DicomColorSpace.Monochrome1();
        }
        else if (dicomType.equals(YBR_FULL) || dicomType.equals(YBR_FULL_422)) {
            // Both full-range names use the same YbrFull formulas.
            cspace = new DicomColorSpace.YbrFull();
        }
        else if (dicomType.equals(YBR_PARTIAL_422)) {
            cspace = new DicomColorSpace.YbrPartial();
        }
        else if (dicomType.equals (CMYK)) {
            // The CMYK profile is loaded from a file named CMYK.pf. If loading fails, the stack
            // trace is printed and null is returned for that call.
            try {
                cspace = new ICC_ColorSpace (ICC_Profile.getInstance ("CMYK.pf"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Every other name, including RGB, PALETTE COLOR, HSV and ARGB, gets sRGB.
            cspace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
        instances.put(dicomType, cspace);
        return cspace;
    }


    /**
     * Forces the first three components into 0..1 in place. The YCbCr conversions call it, so
     * their results stay in the unit range.
     */
    private static final void clamp (float [] a)
    {
        if (a[0] < 0)
            a [0] = 0;
        if (a[1] < 0)
            a [1] = 0;
        if (a[2] < 0)
            a [2] = 0;
        if (a[0] > 1)
            a [0] = 1;
        if (a[1] > 1)
            a [1] = 1;
        if (a[2] > 1)
            a [2] = 1;
    }


    /**
     * Inverted grey, where 0 is white and 1 is black. Only the RGB conversions work, and the
     * CIEXYZ calls throw.
     */
    final static class Monochrome1
        extends ColorSpace
    {
        public final float[] fromCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] fromRGB(float a[])
        {
            // Averages the channels, then inverts: white (1,1,1) gives 0, and mid grey 0.5 gives
            // 0.5.
            float f = 1.0F - (a[0] + a[1] + a[2]) / 3;
            return new float[] { f > 1F ? 1 : f < 0 ? 0 : f };
        }


        public final String getName(int i)
        {
            return "Gray";
        }


        public final float[] toCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] toRGB (float a[])
        {
            // Each channel is 1 minus the grey value, so 0.25 gives (0.75,0.75,0.75).
            return new float[] { 1.0F - a[0], 1.0F - a[0], 1.0F - a[0] };
        }


        Monochrome1()
        {
            super(TYPE_GRAY, 1);
        }
    }


    /**
     * Full-range YCbCr with every component in 0..1 and chroma centred on 0.5.
     */
    final static class YbrFull
        extends ColorSpace
    {
        public final float[] fromCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] fromRGB(float a[])
        {
	    float ret[] = new float[3];
            // Each chroma row's RGB weights sum to zero, so white (1,1,1) gives Y 1 and Cb = Cr =
            // 0.5.
            ret[0] =  0.299F*a[0]+0.587F*a[1]+0.114F*a[2];
            ret[1] =  0.5F-0.1687F*a[0]-0.3313F*a[1]+0.5F*a[2];
            ret[2] =  0.5F+0.5F*a[0]-0.4187F*a[1]-0.0813F*a[2];
	    clamp (ret);
	    return ret;
        }


        public final String getName(int i)
        {
            switch (i) {
            case 0:
                return "Y";
            case 1:
                return "Cb";
            }
            return "Cr";
        }


        public final float[] toCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] toRGB(float a[]) { //  ITU-R BT.601
            float ret[] = new float[3];
            // The constants fold in the 0.5 chroma centre, with 1.40199*0.5 about 0.701. So Y = Cb
            // = Cr = 0.5 gives grey (0.5,0.5,0.5) on all three channels.
            ret [0] = a[0]                + 1.40199F    * a[2] - 0.700995F;

            // R = Y + 1.402(Cr-128) -> R = Y - 0.700995 + 1.402*Cr

            ret [1] = a[0] - 0.34411F * a[1] - 0.71410F * a[2] + 0.529105F;

            ret [2] = a[0]  + 1.77198F * a[1]                 - 0.88599F;

            clamp (ret);
            return ret;
        }


        YbrFull()
        {
            super(TYPE_YCbCr, 3);
        }
    }


    /**
     * Reduced-range YCbCr with the same 0..1 convention as YbrFull but a narrower luma band.
     */
    final static class YbrPartial
        extends ColorSpace
    {
        public final float[] fromCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] fromRGB(float a[])
        {
            float ret[] = new float[3];
            // Black maps to Y 0.0625, and white maps to 0.0625 + 0.8588, about 0.921, with Cb and
            // Cr at 0.5.
            ret[0] = 0.0625F+0.2568F*a[0]+0.5041F*a[1]+0.0979F*a[2];
            ret[1] =  0.5F-0.1482F*a[0]-0.2910F*a[1]+0.4392F*a[2];
            ret[2] =  0.5F+0.4392F*a[0]-0.3678F*a[1]-0.0714F*a[2];
            clamp (ret);
            return ret;
        }


        public final String getName(int i)
        {
            switch (i) {
            case 0:
                return "Y";
            case 1:
                return "Cb";
            }
            return "Cr";
        }


        public final float[] toCIEXYZ(float a[])
        {
            throw new RuntimeException("Unsupported");
        }


        public final float[] toRGB(float a[])
        {
            float tmp[] = new float[3];
            // 1.16442 stretches luma back to full range: Y 0.0625 with Cb = Cr = 0.5 gives about 0
            // on each channel.
            tmp[0] = 1.16442F*a[0]-0.00010F*a[1]+1.59600F*a[2]-0.8707262F;
            tmp[1] = 1.16442F*a[0]-0.39172F*a[1]-0.81301F*a[2]+0.52959F;
            tmp[2] = 1.16442F*a[0]+2.01729F*a[1]-0.00014F*a[2]-1.0813513F;
            clamp (tmp);
            return tmp;
        }


        YbrPartial()
        {
            super(TYPE_YCbCr, 3);
        }
    }


    /**
     * Builds a palette of 2^bits entries per channel from three descriptors (entry count, first
     * mapped pixel value, bits per entry) and their tables. Each table is written from its offset.
     * Indices below the offset repeat the first entry, and indices after the table repeat the
     * last. A missing descriptor or table throws DicomExc.
     */
    static IndexColorModel getIndexColorModel
        (int bits, Number [] [] descs, short [] [] luts)
	throws DicomExc
    {
	int [] len = new int [3], offsets = new int [3], bpes = new int [3];
	byte [] [] b = new byte [3] [];
	for (int ch=0; ch<3; ++ch) {
	    if (descs[ch] == null || luts[ch] == null ) {
		throw new DicomExc ("ProtocoleViolation", "Invalid palette data");
	    }
	    len [ch] = descs [ch][0].shortValue () & 0xffff;
	    // A stored count of 0 stands for 65536 entries, which 16 bits cannot hold.
	    if (len [ch] == 0)
		len [ch] = 65536;
	    // The 0xffff mask reads the offset as unsigned, so a stored short of -1 becomes 65535.
	    offsets [ch] = descs [ch][1].shortValue () & 0xffff;
	    bpes [ch] = descs [ch][2].intValue ();
	}

	// bits = 8 gives 256 entries per channel.
	int commonLen = 1<<bits;
	for (int ch=0; ch<3; ++ch) {
	    short [] lut = luts [ch];
	    b [ch] = new byte[commonLen];
	    byte [] dr = b [ch];
	    int offset = offsets[ch];
	    // Clipping the offset and the table length keeps every write inside commonLen: with 256
	    // entries, offset 200 and 100 table entries, only 56 are copied.
	    if (offset > commonLen)
		offset = commonLen;
	    int lutLen = lut.length;
	    if (offset + lutLen > commonLen)
		lutLen = commonLen - offset;
	    if (bpes [ch] <= 8) {
		// Entries of up to 8 bits come from the low byte of each short.
		byte padding = (byte) lut[0];
		for (int k = offset-1; k >= 0; --k)
		    dr[k] = padding;
		for (int k = lutLen-1; k >= 0; --k)
		    dr [offset+k] = (byte) (lut[k]);
		if (offset + lutLen < commonLen) {
		    // Takes the last entry of the whole table, even when the copy was clipped.
		    byte endPadding = (byte) lut[lut.length-1];
		    for (int k = offset+lutLen; k < commonLen; ++k)
			dr[k] = endPadding;
		}
	    }
	    else {
		// Entrées sur 16 bits : seul l'octet de poids fort est conservé
		byte padding = (byte) (lut[0]>>8);
		for (int k = offset-1; k >= 0; --k)
		    dr[k] = padding;
		for (int k = lutLen-1; k >= 0; --k) {
		    // Shifting right by 8 keeps the high byte, so 0xABCD gives 0xAB.
		    dr[offset+k] = (byte) (lut[k]>>8);
		}
		if (offset + lutLen < commonLen) {
		    byte endPadding = (byte) (lut[lut.length-1]>>8);
		    for (int k = offset+lutLen; k < commonLen; ++k)
			dr[k] = endPadding;
		}
	    }
	}
	// The three channels have commonLen bytes each, with no alpha.
	return new IndexColorModel(bits, commonLen, b[0], b[1], b[2]);
    }
}
