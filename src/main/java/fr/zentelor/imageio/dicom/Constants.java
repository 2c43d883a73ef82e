/*
 * Holds the photometric interpretation names as string constants. DicomColorSpace implements this
 * interface so it can use them unqualified when mapping names to colour spaces.
 */
package fr.zentelor.imageio.dicom;

/**
 *  Type des photometric interpretations
 */

interface Constants
{
    public final static String MONOCHROME2 = "MONOCHROME2";
    public final static String MONOCHROME1 = "MONOCHROME1";
    /**
     * Unlike the other names, this one contains a space.
     */
    public final static String PALETTE_COLOR = "PALETTE COLOR";
    public final static String YBR_FULL = "YBR_FULL";
    public final static String YBR_FULL_422 = "YBR_FULL_422";
    public final static String YBR_PARTIAL_422 = "YBR_PARTIAL_422";
    public final static String RGB = "RGB";
    public final static String HSV = "HSV";
    public final static String CMYK = "CMYK";
    public final static String ARGB = "ARGB";
}
