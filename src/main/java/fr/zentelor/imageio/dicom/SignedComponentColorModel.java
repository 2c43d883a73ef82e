/*
 * Adapts a component color model to signed samples. A negative first component normalizes to 0. A
 * negative pixel is converted through its absolute value, and only the lowest byte of the
 * resulting ARGB int is kept.
 */
package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;

//----------------------------------------------------------------------------------------------------------------------

final class SignedComponentColorModel extends ComponentColorModel {
    public final float[] getNormalizedComponents(Object pixel, float[] normComponents, int normOffset) {
	float[] retVal = super.getNormalizedComponents(pixel, normComponents, normOffset);

	// For example, a normalized value of -0.25 becomes 0.
	if (retVal[0] < 0)
	    retVal[0] = 0;
	
	return retVal;
    }
   
    public final int getRGB(int pixel) {
	// For example, -5 gives getRGB(5) & 0xff, which clears alpha, red and green.
	if (pixel < 0)
	    return super.getRGB(-pixel) & 0xff;
	else
	    return super.getRGB(pixel);
    }
   
    public final int getRGB(Object inData) {
	// The pixel must be a short array. A negative value is negated into a new array, so the
	// caller's array is left unchanged.
	short[] pixel = (short[]) inData;

	if (pixel[0] < 0) {
	    short[] npixel = new short[1];

	    // Negating -32768 and casting back to short gives -32768 again.
	    npixel[0] = (short) -pixel[0];

	    return super.getRGB(npixel) & 0xff;
	} else
	    return super.getRGB(inData);
    }

    public SignedComponentColorModel(ColorSpace colorSpace,
			     int bits[], boolean hasAlpha,
			     boolean isAlphaPremultiplied,
			     int  transparency,
			     int transferType) {
	super(colorSpace, bits, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }
}

//----------------------------------------------------------------------------------------------------------------------
