/*
 * Decodes DICOM pixel data into Java Image I/O images, one image per frame. The input is either a
 * stream parsed into a DicomObject, a ReceivedObject, or a StorageSCP that is started and waited
 * on for one received object. readObj does this lazily on the first query and caches the object
 * plus an ImageInfo holding frame offsets, sample model and color model. Each frame read goes
 * through ImageInfo.read, which locates the frame, hands its bytes to the RLE, JPEG or raw
 * decoder, then draws a text watermark over the result. setInput clears the cached state, so each
 * new input is parsed again.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * {@link ImageReader} for DICOM images.
 *
 * @see DicomReaderSpi
 */
public class DicomReader extends ImageReader {
    /**
     * DICOM object.
     */
    private DicomObject obj;

    /**
     * Raster format information.
     */
    private ImageInfo info;

    /**
     * JPEG reader for compressed pixel data.
     */
    private ImageReader jpeg;

    /**
     * Warning listener that forwards localized warnings to the
     * warning listeners of this reader.
     */
    final DicomWarningListener wl = new DicomWarningListener() {
        public final void warning(String type, String msg) {
            // The type key is localized through DicomExc and put in front of the message, so every
            // parse warning reaches the listeners registered on this reader.
            processWarningOccurred(DicomExc.localize(type) + ": " + msg);
        }
    };

    /**
     * Works only while obj is null, so later calls reuse the cached object; setInput nulls obj and
     * info to force a fresh parse for a new input.
     */
    private final void readObj() throws IOException {
        if (obj == null) {
            if (input instanceof ReceivedObject) {
                ReceivedObject ro = (ReceivedObject) input;
                obj = ro.obj;
                // Warnings gathered when the object was received are replayed now, so listeners
                // registered on this reader still see them.
                ro.warnings.dump(wl);
            } else if (input instanceof ImageInputStream) {
                ImageInputStream iis = (ImageInputStream) input;
                obj = new DicomObject(iis, wl);
            } else {
                // Any input that is neither of the two other types is taken as a StorageSCP, since
                // setInput rejects every other non-null type.
                StorageSCP scp = (StorageSCP) input;
                scp.start();

                ReceivedObject ro;
                try {
                    // Blocks until the started SCP delivers one object.
                    ro = scp.receiveObject();
                } catch (InterruptedException e) {
                    // readObj may only throw IOException, so the interrupt is rethrown as
                    // InterruptedIOException with the original as cause.
                    InterruptedIOException ioe = new InterruptedIOException();
                    ioe.initCause(e);
                    throw ioe;
                }
                ro.warnings.dump(wl);
                obj = ro.obj;
            }

            // (0028,0008) Number of Frames
            int nbFrames = obj.ds.findInt(0x00280008);
            // (0028,0010) Rows
            if (nbFrames == 0)
                nbFrames = (obj.ds.findInt(0x00280010) > 0) ? 1 : 0;
            // With no frames, info stays null; the size and count getters then answer 0, while
            // read and readRaster throw IndexOutOfBoundsException.
            if (nbFrames > 0)
                info = new ImageInfo(nbFrames, obj.ds);
        }
    }

    /**
     * The index is not checked because all frames share one height.
     */
    public int getHeight(int imageIndex) throws IOException {
        readObj();
        return (info != null) ? info.height : 0;
    }

    public int getWidth(int imageIndex) throws IOException {
        readObj();
        return (info != null) ? info.width : 0;
    }

    /**
     * No per-frame metadata; the data set is exposed only as stream metadata.
     */
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    public IIOMetadata getStreamMetadata() throws IOException {
        return getDicomMetadata();
    }

    /**
     * Wraps the cached object in a new DicomMetadata on each call.
     */
    public DicomMetadata getDicomMetadata() throws IOException {
        readObj();
        return new DicomMetadata(obj);
    }

    /**
     * Offers exactly one type, built from the same color and sample models that read uses.
     */
    public Iterator getImageTypes(int frameIndex) throws IOException {
        readObj();
        if ((info == null) || (frameIndex >= info.nbFrames))
            throw new IndexOutOfBoundsException();

        ArrayList l = new ArrayList(1);
        l.add(new ImageTypeSpecifier(info.colorModel,
                                     info.sampleModel));
        return l.iterator();
    }

    public int getNumImages(boolean allowSearch) throws IOException {
        readObj();
        return (info != null) ? info.nbFrames : 0;
    }

    /**
     * Only the destination type and destination image of param are consulted. A destination type
     * wins and yields a new width by height image; otherwise a supplied destination is decoded
     * into in place; otherwise a new image is built from the frame's own models.
     */
    public BufferedImage read(int frameIndex, ImageReadParam param)
        throws IOException {
        readObj();

        if ((info == null) ||
            (frameIndex < 0) ||
            (frameIndex >= info.nbFrames))
            throw new IndexOutOfBoundsException();

        WritableRaster raster;
        BufferedImage image;
        if (param == null) {
            raster = Raster.createWritableRaster(info.sampleModel, null);
            image = new BufferedImage(info.colorModel, raster, false, null);
        } else {
            ImageTypeSpecifier type = param.getDestinationType();
            if (type == null) {
                image = param.getDestination();
                if (image == null) {
                    raster = Raster.createWritableRaster(info.sampleModel,
                                                         null);
                    image = new BufferedImage(info.colorModel,
                                              raster, false, null);
                } else {
                    // Decoding writes straight into the caller's raster, so its layout must suit
                    // the decoder.
                    raster = image.getRaster();
                }
            } else {
                image = type.createBufferedImage(info.width, info.height);
                raster = image.getRaster();
            }
        }

        info.read(raster, frameIndex);
        return image;
    }

    /**
     * param is not consulted; each call returns a raster freshly backed by the frame's sample
     * model.
     */
    public Raster readRaster(int frameIndex, ImageReadParam param)
        throws IOException {
        readObj();

        if ((info == null) ||
            (frameIndex < 0) ||
            (frameIndex >= info.nbFrames))
            throw new IndexOutOfBoundsException();

        WritableRaster raster =
            Raster.createWritableRaster(info.sampleModel, null);
        info.read(raster, frameIndex);
        return raster;
    }

    public boolean canReadRaster() {
        return true;
    }

    public void setInput(Object input,
                         boolean seekForwardOnly,
                         boolean ignoreMetadata) {
        // Cached state is dropped before the type check, so even a rejected input leaves no stale
        // object behind.
        obj = null;
        info = null;
        // Detaching the JPEG reader stops it holding the previous stream.
        if (jpeg != null)
            jpeg.setInput(null);

        if ((input != null) &&
            !(input instanceof ImageInputStream) &&
            !(input instanceof StorageSCP) &&
            !(input instanceof ReceivedObject))
            throw new IllegalArgumentException("input is not an ImageInputStream not a StorageSCP, nor a ReceivedObject");

        super.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    public void reset() {
        // ImageReader.reset goes through setInput, so the cached object is cleared too.
        super.reset();
        if (jpeg != null)
            jpeg.reset();
    }

    /**
     * Only the delegated JPEG reader holds resources to release here.
     */
    public void dispose() {
        if (jpeg != null)
            jpeg.dispose();
    }

    public void addIIOReadWarningListener(IIOReadWarningListener listener) {
        // Listeners are mirrored onto the JPEG reader when it exists; if it is created later, read
        // copies the listener lists over.
        super.addIIOReadWarningListener(listener);
        if (jpeg != null)
            jpeg.addIIOReadWarningListener(listener);
    }

    public void addIIOReadProgressListener(IIOReadProgressListener listener) {
        super.addIIOReadProgressListener(listener);
        if (jpeg != null)
            jpeg.addIIOReadProgressListener(listener);
    }

    public void addIIOReadUpdateListener(IIOReadUpdateListener listener) {
        super.addIIOReadUpdateListener(listener);
        if (jpeg != null)
            jpeg.addIIOReadUpdateListener(listener);
    }

    /**
     * Information about a DICOM image.
     */
    private class ImageInfo {
        /**
         * Frame count; sizes offsets and bounds every frame index.
         */
        final int nbFrames;
        final int bitsAllocated;
        final int bitsStored;
        final int height;
        final int width;
        /**
         * Count of unused low-order bits below the stored bits: 1 + highBit - bitsStored, so
         * bitsStored 12 with highBit 11 gives 0, and with highBit 15 gives 4.
         */
        final int shift;
        final int pixelRepresentation;
        /**
         * Tags named by Frame Increment Pointer, with incs holding one value per frame for each
         * tag.
         */
        final Integer[] incTypes;
        final int[][] incs;
        final PixelData data;
        final int type;
        final ColorModel colorModel;
        final SampleModel sampleModel;
        /**
         * Stream position of each frame: its item tag when encapsulated, its first pixel byte
         * otherwise.
         */
        final long[] offsets;
        /**
         * Set when the photometric interpretation ends in _422, telling the decoders that
         * chrominance is subsampled.
         */
        final boolean br_subsampled;
        /**
         * Number of leading offsets already known; entries from here on are found lazily by
         * walking items.
         */
        int nextIndex;

        /**
         * Returns the DataBuffer type suitable for <tt>bitsStored</tt>
         * and <tt>pixelRepresentation</tt>.
         */
        private final int getType() throws DicomExc {
            // Unsigned data up to 8 bits maps to bytes, up to 16 bits to unsigned shorts; signed
            // data up to 16 bits, 8-bit included, maps to signed shorts; e.g. 12 stored bits
            // signed gives TYPE_SHORT.
            int type;
            if ((bitsStored <= 8) && (pixelRepresentation == 0))
                type = DataBuffer.TYPE_BYTE;
            else if ((bitsStored <= 16) && (pixelRepresentation == 0))
                type = DataBuffer.TYPE_USHORT;
            else if ((bitsStored <= 16) && (pixelRepresentation == 1))
                type = DataBuffer.TYPE_SHORT;
            else
                throw new DicomExc("Unsupported",
                                   "bitsStored=" + bitsStored +
                                   " and pixelRepresentation=" +
                                   pixelRepresentation);

            // Only 8- or 16-bit allocation is accepted, whatever the stored depth.
            if ((bitsAllocated != 8) && (bitsAllocated != 16))
                throw new DicomExc("Unsupported",
                                   "bitsAllocated=" + bitsAllocated);
            return type;
        }

        void read(WritableRaster raster, int frameIndex)
            throws IOException {
            // All frames share this stream; each read seeks to its frame before decoding.
            ImageInputStream iis = data.is;

            if (frameIndex >= nextIndex) {
                /* Programming decision: seek and read Basic Offset
                   Table, so that offsets for frames have been fixed
                   after nextIndex has been set to nbFrames */
                if (nextIndex == 0) {
                    // Raw frames are split evenly by integer division: length 2000000 over 4
                    // frames puts frame i at pos + 500000 * i.
                    if (!data.TS.encapsulated) {
                        /* uncompressed frames are assumed to be
                           evenly spaced over the image, and this
                           doesn't imply a heavy usage of processing
                           power to compute offsets. */
                        for (int i = 0; i < nbFrames; i++)
                            offsets[i] = data.pos + data.l / nbFrames * i;
                        nextIndex = nbFrames;
                    } else {
                        /* Basic Offset Table */
                        iis.seek(data.pos);
                        // Group in the high 16 bits and element in the low, each read in the
                        // stream byte order; FFFE,E000 becomes 0xFFFEE000.
                        int tag = (iis.readShort() & 0xffff) << 16
                            | (iis.readShort() & 0xffff);
                        // (FFFE,E000) Item
                        if (tag != 0xFFFEE000)
                            throw new DicomExc("ProtocoleViolation",
                                               "Item expected");

                        // Lengths are unsigned 32-bit, hence the mask into a long.
                        long sz = iis.readInt() & 0xffffffffL;
                        if (sz > 0) {
                            // A non-empty offset table must hold one 4-byte entry per frame.
                            if (sz != 4 * nbFrames)
                                throw new DicomExc("ProtocoleViolation",
                                                   "Incorrect size of "
                                                   + "basic offset table");
                            // Entries count from the first byte after the table: with P the
                            // position after the length and sz 8, entries 0 and 1000 give P+8 and
                            // P+1008.
                            long pos = sz + iis.getStreamPosition();
                            for (int i = 0; i < nbFrames; i++)
                                offsets[i] = pos
                                    + ((iis.readInt() & 0xffffffffL));
                            nextIndex = nbFrames;
                        } else {
                            // With an empty table only the first frame is known; it starts right
                            // after the empty table's item header.
                            offsets[0] = iis.getStreamPosition();
                            nextIndex = 1;
                        }
                    }
                }

                // Each frame item ends where the next begins: an item at 1000 of length 5000 has
                // its 8-byte header end at 1008, so the next starts at 6008.
                while (nextIndex <= frameIndex) {
                    iis.seek(offsets[nextIndex-1]);
                    int tag = (iis.readShort() & 0xffff) << 16
                        | (iis.readShort() & 0xffff);
                    if (tag != 0xFFFEE000)
                        throw new DicomExc("ProtocoleViolation",
                                           "Item expected");

                    long sz = iis.readInt() & 0xffffffffL;
                    offsets[nextIndex++] = iis.getStreamPosition() + sz;
                }
            }

            processImageStarted(frameIndex);
            iis.seek(offsets[frameIndex]);

            // decompress pixel data if necessary
            if (data.TS.encapsulated) {
                // Offsets point at the item header, so it is read again here before decoding.
                int tag = Tag.create(iis.readUnsignedShort(),
                                     iis.readUnsignedShort());
                if (tag != 0xFFFEE000)
                    throw new DicomExc("ProtocoleViolation",
                                       "Item expected");

                // skip the item length
                iis.readInt();

                if (data.TS == TransferSyntax.RLE_COMPRESSION)
                    new RLEReader().readRLEImage(iis, raster,
                                                 bitsAllocated,
                                                 br_subsampled);
                else {
                    if (jpeg == null) {
                        // Created once and reused for later frames, taking the first JPEG reader
                        // Image I/O lists.
                        jpeg = ImageIO
                            .getImageReadersByFormatName("jpeg")
                            .next();
                        // Listeners added before this reader existed were not forwarded, so they
                        // are copied over now.
                        if (warningListeners != null)
                            for (Iterator i = warningListeners.iterator();
                                 i.hasNext();)
                                jpeg.addIIOReadWarningListener((IIOReadWarningListener) i.next());
                        if (progressListeners != null)
                            for (Iterator i = progressListeners.iterator();
                                 i.hasNext();)
                                jpeg.addIIOReadProgressListener((IIOReadProgressListener) i.next());
                        if (updateListeners != null)
                            for (Iterator i = updateListeners.iterator();
                                 i.hasNext();)
                                jpeg.addIIOReadUpdateListener((IIOReadUpdateListener) i.next());
                    }
                    // The stream sits at the start of the item content, where the JPEG data
                    // begins.
                    jpeg.setInput(iis);

                    ImageReadParam param = jpeg.getDefaultReadParam();
                    // Wrapping the target raster in a destination image makes the JPEG reader
                    // decode straight into it.
                    param.setDestination(new BufferedImage(info.colorModel,
                                                           raster, false,
                                                           null));
                    // Index 0 because each item holds one compressed image.
                    jpeg.read(0, param);
                }
            } else {
                // Byte order comes from the transfer syntax, word handling from whether the value
                // representation is OW, and sign from pixelRepresentation.
                RawReader.readRaw(iis, raster,
                                  data.TS.bigEndian,
                                  bitsAllocated, bitsStored, shift,
                                  data.VR.equals("OW"),
                                  pixelRepresentation == 1,
                                  br_subsampled);
            }

            // Draws a demo watermark over the decoded frame.
            BufferedImage b = new BufferedImage(colorModel, raster,
                                                false, null);
            // The image shares the target raster, so drawing here changes the pixels that read
            // returns.
            Graphics2D g = b.createGraphics();
            String s = new String(new char[] { 'D' }) + 'E' + "MO";
            // Font size is a third of the shorter side, e.g. 170 for a 512 by 512 frame.
            g.setFont(new Font("SansSerif", Font.PLAIN,
                               Math.min(b.getHeight(), b.getWidth()) / 3));
            int fmWidth = g.getFontMetrics().stringWidth(s);
            int ascent = g.getFontMetrics().getAscent();
            // With ascent a and height h the baseline is (h + a) / 2, leaving (h - a) / 2 both
            // above the glyph tops and below the baseline.
            g.drawString(s, (b.getWidth() - fmWidth) / 2,
                         b.getHeight() - (b.getHeight() - ascent) / 2);

            processImageComplete();
        }

        ImageInfo(int nbFrames, DataSet ds) throws DicomExc {
            this.nbFrames = nbFrames;
            offsets = new long[nbFrames];

            // (0028,0002) Samples per Pixel
            int samplesPerPixel = ds.findInt(0x00280002);
            // (0028,0004) Photometric Interpretation
            String photometric = ds.findString(0x00280004);
            // (0028,0006) Planar Configuration
            int planarConfiguration = ds.findInt(0x00280006);
            // (0028,0010) Rows
            height = ds.findInt(0x00280010);
            // (0028,0011) Columns
            width = ds.findInt(0x00280011);
            // (0028,0100) Bits Allocated
            bitsAllocated = ds.findInt(0x00280100);
            // (0028,0101) Bits Stored
            bitsStored = ds.findInt(0x00280101);
            // (0028,0102) High Bit
            int highBit = ds.findInt(0x00280102);
            // (0028,0103) Pixel Representation
            pixelRepresentation = ds.findInt(0x00280103);
            // Raw decoding uses this to drop the unused low bits.
            shift = 1+highBit-bitsStored;

            // Multi-frame objects need Frame Increment Pointer; single frames leave incTypes and
            // incs null.
            if (nbFrames > 1) {
                // (0028,0009) Frame Increment Pointer
                DataElement de = ds.find(0x00280009);
                if ((de == null)
                    || (!(de.value instanceof Integer) &&
                        !(de.value instanceof Integer[])))
                    throw new DicomExc("ProtocoleViolation",
                                       "FrameIncrementPointer not present or of wrong type");
                // A single tag is wrapped so both cases are handled as an array.
                incTypes = (de.value instanceof Integer)
                    ? new Integer[] { (Integer) de.value }
                : (Integer[]) de.value;
                incs = new int[incTypes.length][];
                for (int i = 0; i < incTypes.length; i++) {
                    de = ds.find(incTypes[i]);
                    incs[i] = new int[nbFrames];
                    if (de == null) {
                        for (int j = 0; j < nbFrames; j++)
                            incs[i][j] = j+1;
                    } else {
                        // Values are used only when there is exactly one per frame; a missing
                        // element or any other shape falls back to 1 up to nbFrames.
                        if ((de.value instanceof Integer[]) &&
                            (((Integer[]) de.value).length == nbFrames)) {
                            for (int j = 0; j < nbFrames; j++)
                                incs[i][j] = ((Integer[]) de.value)[j];
                        } else {
                            for (int j = 0; j < nbFrames; j++)
                                incs[i][j] = j+1;
                        }
                    }
                }
            } else {
                incTypes = null;
                incs = null;
            }
            // (7FE0,0010) Pixel Data
            data = (PixelData) ds.findValue(0x7FE00010, PixelData.class);
            if (data == null)
                throw new DicomExc("ProtocoleViolation", "No Pixel Data");
            // Shifting is done only by the raw decoder, so compressed data must have highBit equal
            // to bitsStored - 1.
            if ((shift != 0) && data.TS.encapsulated)
                throw new DicomExc("Unsupported", "Encapsulated transfer type "
                                   + "and highBit != bitsStored-1");

            type = getType();

            // Separate colour planes get one bank per sample, except under the RLE and the two
            // JPEG transfer syntaxes, which keep the interleaved layout.
            if ((planarConfiguration != 0) &&
                (samplesPerPixel != 1) &&
                (data.TS != TransferSyntax.RLE_COMPRESSION) &&
                (data.TS != TransferSyntax.JPEG_BASELINE_1) &&
                (data.TS != TransferSyntax.JPEG_EXTENDED_2_4))
                sampleModel = new BandedSampleModel(type, width, height, samplesPerPixel);
            else {
                int[] bandOffsets = new int[samplesPerPixel];
                for (int i = 0; i < samplesPerPixel; ++i)
                    bandOffsets[i] = i;
                // Samples sit next to each other, so an RGB row of width 100 has stride 300 and
                // pixel i starts at 3i.
                sampleModel = new PixelInterleavedSampleModel(type, width, height,
                                                              samplesPerPixel,
                                                              width*samplesPerPixel,
                                                              bandOffsets);
            }
            // The JPEG codec hands back RGB samples whatever YBR interpretation the data set names.
            if (data.TS.uid.startsWith(UID.JPEG_prefix) && (samplesPerPixel == 3))
                photometric = "RGB";
            // Computed after the JPEG override, so JPEG colour data with three samples is never
            // treated as subsampled.
            br_subsampled = (photometric != null) && photometric.endsWith("_422");
            // Subsampled data is accepted only as unsigned 8-bit, interleaved and unshifted.
            if (br_subsampled && ((bitsAllocated != 8)
                                  || (pixelRepresentation != 0)
                                  || (planarConfiguration != 0)
                                  || (shift != 0)))
                throw new DicomExc("ProtocoleViolation",
                                   "Pixel format not compatible with "
                                   + "chrominance-subsampled photometric interpretation");
            if ("PALETTE COLOR".equals(photometric)) {
                // Signed palette indices only raise a warning; decoding still goes on.
                if (pixelRepresentation == 1)
                    wl.warning("Unsupported", "Palette with signed pixel values");
                int bits = bitsStored;

                // (0028,1101..1103) palette descriptors, (0028,1201..1203) palette data
                colorModel = DicomColorSpace.getIndexColorModel(bits,
                                                                new Number[][] {
                        (Number[]) ds.findValue(0x00281101, Number[].class),
                                (Number[]) ds.findValue(0x00281102, Number[].class),
                                (Number[]) ds.findValue(0x00281103, Number[].class),
                                },
                                new short[][] {
                        (short[]) ds.findValue(0x00281201, short[].class),
                                (short[]) ds.findValue(0x00281202, short[].class),
                                (short[]) ds.findValue(0x00281203, short[].class),
                                });
            } else {
                // Each sample gets the full stored depth; signed data uses
                // SignedComponentColorModel instead of ComponentColorModel.
                int[] bits = new int[samplesPerPixel];
                for (int i = 0; i < samplesPerPixel; ++i)
                    bits[i] = bitsStored;
                colorModel = (pixelRepresentation == 0)
                    ? new ComponentColorModel(DicomColorSpace.getInstance(photometric,
                                                                          samplesPerPixel),
                                              bits, false, false,
                                              Transparency.OPAQUE,
                                              type)
                    : new SignedComponentColorModel(DicomColorSpace.getInstance(photometric,
                                                                                samplesPerPixel),
                                                    bits, false, false,
                                                    Transparency.OPAQUE,
                                                    type);
            }
        }
    }

    /**
     * Package-private; instances come from DicomReaderSpi.createReaderInstance.
     */
    DicomReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }
}
