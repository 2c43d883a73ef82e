/*
 * Registers the DICOM reader with Image I/O: names, suffix, MIME type, metadata format and
 * accepted input classes. StorageSCP and ReceivedObject inputs are accepted outright; a stream
 * counts as DICOM when DICM follows its 128-byte preamble, probed without moving the stream.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public final class DicomReaderSpi extends ImageReaderSpi {
    private static final byte[] HEADER = "DICM".getBytes();
    private static final int PREAMBLE = 128;

    public final String getDescription(Locale locale) {
        return "DICOM V3.0 reader";
    }

    static final boolean readHeader(ImageInputStream iis) throws IOException {
        // A stream shorter than the preamble makes skipBytes return fewer bytes, so the probe
        // fails without reading further.
        if (iis.skipBytes(PREAMBLE) != PREAMBLE) {
            return false;
        }

        byte[] b = new byte[HEADER.length];
        // Throws EOFException if the stream ends within the magic; canDecodeInput turns that into
        // false.
        iis.readFully(b);
        return Arrays.equals(b, HEADER);
    }

    public final boolean canDecodeInput(Object input)
        throws IOException {
        if ((input instanceof StorageSCP) || (input instanceof ReceivedObject))
            return true;

        if (!(input instanceof ImageInputStream))
            return false;

        ImageInputStream iis = (ImageInputStream) input;
        // mark and reset in finally restore the position whether probing succeeds, fails or
        // throws.
        iis.mark();
        try {
            return readHeader(iis);
        } catch (IOException e) {
            return false;
        } finally {
            iis.reset();
        }
    }

    /**
     * The extension object is not used.
     */
    public final ImageReader createReaderInstance(Object extension) {
        return new DicomReader(this);
    }

    public DicomReaderSpi() {
        vendorName = "Zentelor";
        version = "1.0";
        names = new String[] { "dicom" };
        MIMETypes = new String[] { "application/dicom" };
        nativeStreamMetadataFormatClassName = "fr.zentelor.imageio.dicom.DicomMetadataFormat";
        nativeStreamMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
        pluginClassName = "fr.zentelor.imageio.dicom.DicomReader";
        suffixes = new String[] { "dcm" };
        supportsStandardStreamMetadataFormat = true;
        inputTypes = new Class[] {
            ImageInputStream.class,
            StorageSCP.class,
            ReceivedObject.class
        };
        writerSpiNames = new String[] { "fr.zentelor.imageio.dicom.DicomWriterSpi" };
    }
}
