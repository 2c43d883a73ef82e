/*
 * Presents a DICOM object as ImageIO metadata, with every read and write going through the data
 * set of the wrapped object. getAsTree builds either a native tree, with one node per data
 * element, or the standard tree, which IIOMetadata assembles from the getStandardXxxNode methods.
 * mergeTree writes chroma, palette, spacing and date values from a standard tree back into the
 * same data set, or re-adds native elements. updateFromImage fills the image size, bit depth and
 * photometric fields from a SampleModel and ColorModel. The remaining public methods read or set
 * single tags.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DICOM image metadata.
 * <p>
 * In the <i>native</i> metadata format, the root node has one child node per
 * data element of the data set. Each child is named after the attribute name
 * when the attribute is known, or after the tag otherwise, and carries the
 * <code>DataElement</code> as its <code>userObject</code>.
 * <p>
 * The standard "javax_imageio_1.0" format is supported as well.
 */
public class DicomMetadata extends IIOMetadata {
    /**
     * The one piece of shared state: tree building, merging, updateFromImage and the accessors all
     * read or change this object's data set in place.
     */
    final DicomObject obj;

    /**
     * Returns the metadata as a DOM tree. If the requested format name is
     * "javax_imageio_1.0", the tree is the standard ImageIO tree. Otherwise the
     * tree is the native format, with one node per data element.
     * 
     * @param formatName String
     * @return Node
     */
    public Node getAsTree(String formatName) {
        // A null formatName throws NullPointerException here, and any name other than the standard
        // one, not only the native name, produces the native tree.
        if (formatName.equals(IIOMetadataFormatImpl.standardMetadataFormatName)) {
            // IIOMetadata.getStandardTree calls the getStandardXxxNode overrides below and leaves
            // out any node they return as null.
            return getStandardTree();
        } else {
            // Native format: one child node per data element
            IIOMetadataNode root = new IIOMetadataNode(nativeMetadataFormatName);
            // Nodes appear in the order in which the data set's values collection iterates.
            for (DataElement element : (Collection<DataElement>) obj.ds.values()) {
                Attribute attribute = element.getAttribute();
                IIOMetadataNode elementNode = new IIOMetadataNode(attribute == null ? Tag.toString(element.tag) : attribute.name);
                // The element itself rides along as userObject, so a native mergeTree can add it
                // back without reparsing the node.
                elementNode.setUserObject(element);
                root.appendChild(elementNode);
            }
            return root;
        }
    }

    /**
     * Matches direct children only, ignoring case, and returns the first match or null when none
     * has the name.
     */
    private final Node getChild(Node node, String name) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            if (name.equalsIgnoreCase(children.item(i).getNodeName())) {
                return children.item(i);
            }
        }
        return null;
    }

    /**
     * A null node or a missing attribute ends in NullPointerException; the Dimension merge and
     * standardToDate catch that and treat it as a missing value.
     */
    private final String getAttr(Node node, String attrName) {
        return node.getAttributes().getNamedItem(attrName).getNodeValue();
    }

    /**
     * For the standard format only the Chroma, Dimension and Document subtrees are read, and
     * anything else in the tree is ignored; the native format re-adds each element, and other
     * names are rejected.
     */
    public void mergeTree(String formatName, Node tree) throws IIOInvalidTreeException {
        if (formatName.equals(IIOMetadataFormatImpl.standardMetadataFormatName)) {
            Node node = getChild(tree, "Chroma");
            if (node != null) {
                //
                // Chroma - BlackIsZero / Palette
                //
                Node node2 = getChild(node, "BlackIsZero");
                // Only a FALSE value writes MONOCHROME1, so TRUE leaves whatever photometric value
                // the data set already holds.
                if (node2 != null && "false".equalsIgnoreCase(getAttr(node2, "value"))) {
                    obj.ds.add(0x00280004, "MONOCHROME1");
                }
                Node node3 = getChild(node, "Palette");
                if (node3 != null) {
                    NodeList palettes = node3.getChildNodes();
                    // Each child node counts as one palette entry, and this count sizes the three
                    // tables.
                    int numEntries = palettes.getLength();
                    if (numEntries > 0) {
                        // read the palette
                        short[] red = new short[numEntries];
                        short[] green = new short[numEntries];
                        short[] blue = new short[numEntries];
                        // min index
                        int index0 = Integer.MAX_VALUE;
                        for (int j = 0; j < numEntries; ++j) {
                            int i1 = Integer.parseInt(((IIOMetadataNode) palettes.item(j)).getAttribute("index"));
                            if (i1 < index0) {
                                index0 = i1;
                            }
                        }
                        // If any component exceeds 255, the descriptors get 16 bits instead of 8.
                        boolean eightBitPaletteValue = true;
                        try {
                            for (int j = 0; j < numEntries; ++j) {
                                IIOMetadataNode node4 = (IIOMetadataNode) palettes.item(j);
                                int index = Integer.parseInt(node4.getAttribute("index"));
                                // An index that lands outside the numEntries slots, or a missing
                                // or non-numeric attribute, throws within this try and is reported
                                // as IIOInvalidTreeException.
                                red[index - index0] = (short) Integer.parseInt(node4.getAttribute("red"));
                                green[index - index0] = (short) Integer.parseInt(node4.getAttribute("green"));
                                blue[index - index0] = (short) Integer.parseInt(node4.getAttribute("blue"));
                                if (eightBitPaletteValue && (red[index - index0] > 0xFF || green[index - index0] > 0xFF || blue[index - index0] > 0xFF)) {
                                    eightBitPaletteValue = false;
                                }
                            }
                        } catch (Exception e) {
                            throw new IIOInvalidTreeException("Invalid specification", node3);
                        }
                        // The descriptor is {count, first index, bits}; for example 256 entries
                        // from index 0, all at most 255, give {256, 0, 8}, and 65536 entries cast
                        // to 0, which getStandardChromaNode reads back as 0x10000.
                        short[] desc = { (short) numEntries, (short) index0, (eightBitPaletteValue ? (short) 8 : (short) 16) };
                        // The same descriptor array is stored for all three colours, and the three
                        // tables follow.
                        obj.ds.add(0x00281101, desc);
                        obj.ds.add(0x00281102, desc);
                        obj.ds.add(0x00281103, desc);
                        obj.ds.add(0x00281201, red);
                        obj.ds.add(0x00281202, green);
                        obj.ds.add(0x00281203, blue);
                    }
                }
            }

            //
            // Dimension
            //
            node = getChild(tree, "Dimension");
            if (node != null) {
                try {
                    // Stored as {vertical, horizontal}, the order getStandardDimensionNode reads
                    // back; a missing child or an unparsable value is swallowed and leaves the
                    // spacing unchanged.
                    Float rx = Float.valueOf(getAttr(getChild(node, "HorizontalPhysicalPixelSpacing"), "value"));
                    Float ry = Float.valueOf(getAttr(getChild(node, "VerticalPhysicalPixelSpacing"), "value"));
                    obj.ds.add(0x00280030, new Float[] { ry, rx });
                } catch (Exception e) {
                }
            }

            //
            // Document
            //
            node = getChild(tree, "Document");
            if (node != null) {
                // Creation time goes to the date and time pair that getStandardDocumentNode checks
                // first, so the value round-trips.
                Node node2 = getChild(node, "ImageCreationTime");
                if (node2 != null) {
                    // Throws IIOInvalidTreeException when year, month or day is missing or not a
                    // number.
                    Date date = standardToDate(node2);
                    obj.ds.add(0x00080023, new Day(date));
                    obj.ds.add(0x00080033, new Time(date));
                }
                // Modification time goes to the pair read back as ImageModificationTime.
                node2 = getChild(node, "ImageModificationTime");
                if (node2 != null) {
                    Date date = standardToDate(node2);
                    obj.ds.add(0x00181012, new Day(date));
                    obj.ds.add(0x00181014, new Time(date));
                }
            }
        } else if (formatName.equals(nativeMetadataFormatName)) {
            // Native format: one child node per data element
            NodeList elements = tree.getChildNodes();
            DataSet ds = obj.ds;
            for (int i = 0; i < elements.getLength(); i++) {
                // Each child must be an IIOMetadataNode whose userObject is a DataElement,
                // otherwise a ClassCastException follows; node names are not consulted.
                ds.add((DataElement) ((IIOMetadataNode) elements.item(i)).getUserObject());
            }
        } else {
            throw new IllegalArgumentException("Unsupported format name: " + formatName);
        }
    }

    /**
     * Always <code>false</code>: mergeTree, reset and setAttribute modify it.
     * 
     * @return boolean
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Resets the dicom object.
     */
    public void reset() {
        obj.reset();
    }

    /**
     * Returns the SOP class, the SOP instance and the data set, separated by
     * slashes.
     * 
     * @return String
     */
    public String toString() {
        // A null SOP class or instance is appended as the text "null".
        return new StringBuffer().append(obj.sopClass).append('/').append(obj.sopInstance).append('/').append(obj.ds.toString()).toString();
    }

    /**
     * Adds a child with a single attribute, the shape the standard format uses for most leaf
     * values.
     */
    private final void addNode(IIOMetadataNode father, String newName, String attrName, String attrValue) {
        IIOMetadataNode node = new IIOMetadataNode(newName);
        node.setAttribute(attrName, attrValue);
        father.appendChild(node);
    }

    //
    // Standard metadata format helper members

    protected IIOMetadataNode getStandardChromaNode() {
        // With no photometric value the method returns null, so the standard tree then has no
        // Chroma node.
        DataSet ds = obj.ds;
        String photometric = ds.findString(0x00280004);
        if (photometric == null) {
            return null;
        }
        IIOMetadataNode node = new IIOMetadataNode("Chroma");
        String colorSpaceName = DicomColorSpace.tagToIIOStandard(photometric);
        // ColorSpaceType is written only when DicomColorSpace maps the photometric name, while
        // NumChannels needs the samples tag to be present.
        if (colorSpaceName != null) {
            addNode(node, "ColorSpaceType", "name", colorSpaceName);
        }
        String channels = ds.findString(0x00280002);
        if (channels != null) {
            addNode(node, "NumChannels", "value", channels);
        }

        // Only MONOCHROME1 yields FALSE, which is the inverse of the mergeTree rule, so the value
        // survives a round trip.
        addNode(node, "BlackIsZero", "value", photometric.equals("MONOCHROME1") ? "FALSE" : "TRUE");

        if ("PALETTE COLOR".equals(photometric)) {
            // Extract the palette ints
            IIOMetadataNode palette = new IIOMetadataNode("Palette");
            node.appendChild(palette);
            // Each descriptor gives [0] the entry count and [1] the first mapped pixel value, and
            // the tables are read as raw short arrays.
            Number[] rd = (Number[]) ds.findValue(0x00281101, Number[].class);
            Number[] gd = (Number[]) ds.findValue(0x00281102, Number[].class);
            Number[] bd = (Number[]) ds.findValue(0x00281103, Number[].class);

            short[] red = (short[]) ds.findValue(0x00281201, short[].class);
            short[] green = (short[]) ds.findValue(0x00281202, short[].class);
            short[] blue = (short[]) ds.findValue(0x00281203, short[].class);

            int minIndex = Integer.MAX_VALUE;
            int maxIndex = Integer.MIN_VALUE;
            int rn = rd[1].intValue();
            int rl = rd[0].intValue();
            // A count of 0 stands for 65536 entries, matching how mergeTree and updateFromImage
            // store a full-size table.
            if (rl == 0) {
                rl = 0x10000;
            }
            int gn = gd[1].intValue();
            int gl = gd[0].intValue();
            if (gl == 0) {
                gl = 0x10000;
            }
            int bn = bd[1].intValue();
            int bl = bd[0].intValue();
            if (bl == 0) {
                bl = 0x10000;
            }
            // The palette covers the union of the three ranges, from the smallest first value to
            // one past the largest last value; for example red at 0 with 256 entries and green at
            // 16 with 240 give indices 0 to 255.
            if (rn < minIndex) {
                minIndex = rn;
            }
            if (gn < minIndex) {
                minIndex = gn;
            }
            if (bn < minIndex) {
                minIndex = bn;
            }
            if (rn + rl > maxIndex) {
                maxIndex = rn + rl;
            }
            if (gn + gl > maxIndex) {
                maxIndex = gn + gl;
            }
            if (bn + bl > maxIndex) {
                maxIndex = bn + bl;
            }
            // One PaletteEntry is written for each index in that union, and tables that are
            // shorter are clamped, as the comment below describes.
            for (int i = minIndex; i < maxIndex; ++i) {
                IIOMetadataNode entry = new IIOMetadataNode("PaletteEntry");
                palette.appendChild(entry);
                entry.setAttribute("index", Integer.toString(i));
                // A pixel value below a table's first mapped value uses that table's first entry,
                // one past its last mapped value the last entry.
                int ri = i - rn;
                if (ri < 0) {
                    ri = 0;
                }
                if (ri >= rl) {
                    ri = rl - 1;
                }
                int gi = i - gn;
                if (gi < 0) {
                    gi = 0;
                }
                if (gi >= gl) {
                    gi = gl - 1;
                }
                int bi = i - bn;
                if (bi < 0) {
                    bi = 0;
                }
                if (bi >= bl) {
                    bi = bl - 1;
                }
                // Masking reads the table values as unsigned 16-bit numbers, so a stored (short)
                // -1 becomes 65535.
                entry.setAttribute("red", Integer.toString(red[ri] & 0xFFFF));
                entry.setAttribute("green", Integer.toString(green[gi] & 0xFFFF));
                entry.setAttribute("blue", Integer.toString(blue[bi] & 0xFFFF));
            }
        }
        return node;
    }

    /**
     * With no pixel data, or with a transfer syntax that is neither RLE nor starts with the JPEG
     * prefix, the method returns null and the standard tree has no Compression node.
     */
    protected IIOMetadataNode getStandardCompressionNode() {
        DataSet ds = obj.ds;
        Object pd = ds.findValue(0x7FE00010, PixelData.class);
        if (pd == null) {
            return null;
        }
        IIOMetadataNode node = null;
        TransferSyntax ts = ((PixelData) pd).TS;
        if (ts == TransferSyntax.RLE_COMPRESSION) {
            node = new IIOMetadataNode("Compression");
            addNode(node, "CompressionTypeName", "value", "RLE");
            addNode(node, "Lossless", "value", "TRUE");
        } else if (ts.uid.startsWith(UID.JPEG_prefix)) {
            node = new IIOMetadataNode("Compression");
            addNode(node, "CompressionTypeName", "value", "JPEG");
            addNode(node, "Lossless", "value", "FALSE");
        }
        return node;
    }

    protected IIOMetadataNode getStandardDataNode() {
        DataSet ds = obj.ds;
        int samples = ds.findInt(0x00280002);
        // A samples count of zero or below gives no Data node at all.
        if (samples <= 0) {
            return null;
        }
        IIOMetadataNode node = new IIOMetadataNode("Data");
        // Planar configuration is written only for multi-sample images, and these also need pixel
        // data so that the transfer syntax can be checked.
        if (samples > 1) {
            Object pd = ds.findValue(0x7FE00010, PixelData.class);
            if (pd == null) {
                return null;
            }
            TransferSyntax ts = ((PixelData) pd).TS;
            // An uncompressed configuration value of 0 means pixel interleaved, and any other
            // value means plane interleaved.
            int conf = ds.findInt(0x00280006);
            // RLE and JPEG compressed data are always reported as pixel interleaved
            addNode(node, "PlanarConfiguration", "value", ts == TransferSyntax.RLE_COMPRESSION || ts.uid.startsWith(UID.JPEG_prefix) || conf == 0 ? "PixelInterleaved" : "PlaneInterleaved");
        }
        int sign = ds.findInt(0x00280103);
        // PALETTE COLOR wins over pixel representation; otherwise a representation of 0 means
        // unsigned, and any other value means signed.
        addNode(node, "SampleFormat", "value", "PALETTE COLOR".equals(ds.findString(0x00280004)) ? "Index" : sign == 0 ? "UnsignedIntegral" : "SignedIntegral");
        addNode(node, "BitsPerSample", "value", ds.findString(0x00280100));
        addNode(node, "SignificantBitsPerSample", "value", ds.findString(0x00280101));
        addNode(node, "SampleMSB", "value", ds.findString(0x00280102));
        return node;
    }

    protected IIOMetadataNode getStandardDimensionNode() {
        DataSet ds = obj.ds;
        // Without the tag read here the method returns null and the tree has no Dimension node.
        if (ds.findString(0x00280010) == null) {
            return null;
        }
        IIOMetadataNode node = new IIOMetadataNode("Dimension");

        Integer[] pixelAspectRatio = null;
        // The first spacing tag present in this chain wins; index 0 holds the vertical (row)
        // spacing and index 1 the horizontal spacing.
        Float[] pixelSpacing = (Float[]) ds.findValue(0x00280030, Float[].class);
        if (pixelSpacing == null) {
            pixelSpacing = (Float[]) ds.findValue(0x00181164, Float[].class);
            if (pixelSpacing == null) {
                pixelSpacing = (Float[]) ds.findValue(0x00182010, Float[].class);
                if (pixelSpacing == null) {
                    pixelSpacing = (Float[]) ds.findValue(0x30020011, Float[].class);
                }
            }
        }
        // An explicit aspect ratio takes priority over spacing, and both are computed as [1] /
        // [0]; spacing {0.5, 0.25} gives 0.25 / 0.5 = 0.5.
        if ((pixelAspectRatio = (Integer[]) ds.findValue(0x00280034, Integer[].class)) != null) {
            addNode(node, "PixelAspectRatio", "value", Double.toString(pixelAspectRatio[1].doubleValue() / pixelAspectRatio[0].intValue()));
        } else if (pixelSpacing != null) {
            addNode(node, "PixelAspectRatio", "value", Double.toString(pixelSpacing[1].doubleValue() / pixelSpacing[0].floatValue()));
        }
        if (pixelSpacing != null) {
            // Horizontal comes from index 1 and vertical from index 0, the reverse of the order
            // that mergeTree stores.
            addNode(node, "HorizontalPhysicalPixelSpacing", "value", pixelSpacing[1].toString());
            addNode(node, "VerticalPhysicalPixelSpacing", "value", pixelSpacing[0].toString());
        }

        return node;
    }

    protected IIOMetadataNode getStandardDocumentNode() {
        DataSet ds = obj.ds;
        // The Document node is returned even when it has no children.
        IIOMetadataNode node = new IIOMetadataNode("Document");

        // Frame increment pointer
        Integer frameIncrementPointer = (Integer) ds.findValue(0x00280009, Integer.class);
        if (frameIncrementPointer != null) {
            // Pointer values not listed here add no SubimageInterpretation.
            switch (frameIncrementPointer.intValue()) {
                case 0x00181063:
                case 0x00181065:
                case 0x00540070:
                case 0x00540100:
                    addNode(node, "SubimageInterpretation", "value", "AnimationFrame");
                    break;
                case 0x00540010:
                    addNode(node, "SubimageInterpretation", "value", "SpectralSlice");
                    break;
                case 0x00540080:
                    addNode(node, "SubimageInterpretation", "value", "VolumeSlice");
                    break;
                case 0x00540020:
                case 0x00540050:
                case 0x00540090:
                    addNode(node, "SubimageInterpretation", "value", "ObjectView");
                    break;
            }
        }

        // Content, then acquisition, series and study date and time
        Date date = (Date) ds.findValue(0x00080023, Date.class);
        Date time = null;
        if (date != null) {
            time = (Date) ds.findValue(0x00080033, Date.class);
        } else {
            if ((date = (Date) ds.findValue(0x00080022, Date.class)) != null) {
                time = (Date) ds.findValue(0x00080032, Date.class);
            } else if ((date = (Date) ds.findValue(0x00080021, Date.class)) != null) {
                time = (Date) ds.findValue(0x00080031, Date.class);
            } else if ((date = (Date) ds.findValue(0x00080020, Date.class)) != null) {
                time = (Date) ds.findValue(0x00080030, Date.class);
            }
        }
        if (date != null) {
            IIOMetadataNode node2 = new IIOMetadataNode("ImageCreationTime");
            dateToStandard(node2, date, time);
            node.appendChild(node2);
        }
        // Date and time of secondary capture
        date = (Date) ds.findValue(0x00181012, Date.class);
        if (date != null) {
            // time is reassigned here, so a missing time tag gives null rather than the creation
            // time.
            time = (Date) ds.findValue(0x00181014, Date.class);
            IIOMetadataNode node2 = new IIOMetadataNode("ImageModificationTime");
            dateToStandard(node2, date, time);
            node.appendChild(node2);
        }

        return node;
    }

    /**
     * Calendar months run from zero, so January (0) is written as "1"; the date and the time come
     * from separate Date values, and both use the default time zone.
     */
    private final void dateToStandard(IIOMetadataNode node, Date date, Date time) {
        Calendar dateAndTime = Calendar.getInstance();
        dateAndTime.setTime(date);
        node.setAttribute("year", Integer.toString(dateAndTime.get(Calendar.YEAR)));
        node.setAttribute("month", Integer.toString(dateAndTime.get(Calendar.MONTH) + 1));
        node.setAttribute("day", Integer.toString(dateAndTime.get(Calendar.DAY_OF_MONTH)));
        if (time != null) {
            dateAndTime.setTime(time);
            node.setAttribute("hour", Integer.toString(dateAndTime.get(Calendar.HOUR_OF_DAY)));
            node.setAttribute("minute", Integer.toString(dateAndTime.get(Calendar.MINUTE)));
            node.setAttribute("second", Integer.toString(dateAndTime.get(Calendar.SECOND)));
        }
    }

    private final Date standardToDate(Node node) throws IIOInvalidTreeException {
        // The Calendar starts at the current instant, and its milliseconds are never reset, so
        // they keep whatever value the clock had at the call.
        Calendar dateAndTime = Calendar.getInstance();
        try {
            // Year, month and day are required, and any failure in reading them becomes
            // IIOInvalidTreeException.
            dateAndTime.set(Calendar.YEAR, Integer.parseInt(getAttr(node, "year")));
            // The month is stored zero-based, so "1" becomes Calendar month 0.
            dateAndTime.set(Calendar.MONTH, Integer.parseInt(getAttr(node, "month")) - 1);
            dateAndTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(getAttr(node, "day")));
        } catch (Exception e) {
            throw new IIOInvalidTreeException("Bad format", node);
        }
        // Hour, minute and second are each optional, and each falls back to 0 when it is missing
        // or unparsable.
        try {
            dateAndTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(getAttr(node, "hour")));
        } catch (Exception e) {
            dateAndTime.set(Calendar.HOUR_OF_DAY, 0);
        }
        try {
            dateAndTime.set(Calendar.MINUTE, Integer.parseInt(getAttr(node, "minute")));
        } catch (Exception e) {
            dateAndTime.set(Calendar.MINUTE, 0);
        }
        try {
            dateAndTime.set(Calendar.SECOND, Integer.parseInt(getAttr(node, "second")));
        } catch (Exception e) {
            dateAndTime.set(Calendar.SECOND, 0);
        }
        return dateAndTime.getTime();
    }

    void updateFromImage(int width, int height, SampleModel sm, ColorModel cm) throws DicomExc {
        DataSet ds = obj.ds;
        // Rows and columns are written before the data type check, so an unsupported type still
        // leaves them updated.
        ds.add(0x00280010, /* US */height);
        ds.add(0x00280011, /* US */width);

        // The stored bit count is the smaller of band 0's sample size and the colour model's first
        // component size; for example a 16-bit USHORT raster with a 12-bit component gives 12.
        int bps = sm.getSampleSize(0);
        if (cm != null && cm.getComponentSize(0) < bps) {
            bps = cm.getComponentSize(0);
        }
        int min, max;
        switch (sm.getDataType()) {
        // Unsigned types get a high bit of bps - 1 and a range from 0 to 2^bps - 1, so 8 bits give
        // 0 to 255.
        case DataBuffer.TYPE_BYTE:
            ds.add(0x00280100, /* US */8);
            ds.add(0x00280101, /* US */bps);
            ds.add(0x00280102, /* US */bps - 1);
            ds.add(0x00280103, /* US */0);
            max = ((1 << bps) - 1);
            min = 0;
            break;
        case DataBuffer.TYPE_USHORT:
            ds.add(0x00280100, /* US */16);
            ds.add(0x00280101, /* US */bps);
            ds.add(0x00280102, /* US */bps - 1);
            ds.add(0x00280103, /* US */0);
            max = ((1 << bps) - 1);
            min = 0;
            break;
        case DataBuffer.TYPE_SHORT:
            ds.add(0x00280100, /* US */16);
            ds.add(0x00280101, /* US */bps);
            ds.add(0x00280102, /* US */bps - 1);
            ds.add(0x00280103, /* US */1);
            // Signed values range from -2^(bps-1) to 2^(bps-1) - 1, so 16 bits give -32768 to
            // 32767; min and max feed the monochrome test below.
            max = ((1 << (bps - 1)) - 1);
            min = -max - 1;
            break;
        default:
            throw new DicomExc("Unsupported", "DataType");
        }

        // An existing photometric value is kept whenever it fits the band count, and only a
        // missing or mismatched one is replaced.
        String photometric = ds.findString(0x00280004);
        switch (sm.getNumBands()) {
        case 1:
            ds.add(0x00280002, /* US */1);
            if (photometric == null || !(photometric.equals("MONOCHROME1") || photometric.equals("MONOCHROME2") || photometric.equals("PALETTE COLOR"))) {
                String type;
                if (cm == null) {
                    type = "MONOCHROME2";
                } else if (cm instanceof IndexColorModel) {
                    // Set palette descriptors and values
                    IndexColorModel indexColorModel = ((IndexColorModel) cm);
                    type = "PALETTE COLOR";
                    int size = indexColorModel.getMapSize();
                    // The descriptor is {count, first index 0, 8 bits}, and masking turns a count
                    // of 65536 into 0, the form getStandardChromaNode expands again.
                    int[] psize = { size & 0xFFFF, 0, 8 };
                    short[] r, g, b;
                    r = new short[size];
                    g = new short[size];
                    b = new short[size];
                    // IndexColorModel returns components from 0 to 255, so each value fits the 8
                    // bits declared in the descriptor.
                    for (int i = size - 1; i >= 0; --i) {
                        r[i] = (short) indexColorModel.getRed(i);
                        g[i] = (short) indexColorModel.getGreen(i);
                        b[i] = (short) indexColorModel.getBlue(i);
                    }
                    ds.add(0x00281101, psize);
                    ds.add(0x00281102, psize);
                    ds.add(0x00281103, psize);
                    ds.add(0x00281201, r);
                    ds.add(0x00281202, g);
                    ds.add(0x00281203, b);
                } else {
                    // The two extreme sample values are compared by their packed ARGB ints; for
                    // opaque grey a brighter colour gives a larger int, so rising brightness means
                    // MONOCHROME2.
                    type = (cm.getRGB(min) < cm.getRGB(max)) ? "MONOCHROME2" : "MONOCHROME1";
                }
                ds.add(0x00280004, type);
            }
            break;
        case 3:
            ds.add(0x00280002, /* US */3);
            if (photometric == null || !(photometric.equals("YBR_FULL") || photometric.equals("YBR_FULL_422") || photometric.equals("YBR_PARTIAL_422") || photometric.equals("RGB") || photometric.equals("HSV"))) {
                ds.add(0x00280004, cm == null ? "RGB" : DicomColorSpace.getDicomType(cm.getColorSpace()));
            }
            // Colour images written here get a planar configuration of 1, which
            // getStandardDataNode reports as plane interleaved unless the data is compressed.
            ds.add(0x00280006, /* US */1);
            break;
        case 4:
            ds.add(0x00280002, /* US */4);
            if (photometric == null || !(photometric.equals("CMYK") || photometric.equals("ARGB"))) {
                ds.add(0x00280004, cm == null ? "CMYK" : DicomColorSpace.getDicomType(cm.getColorSpace()));
            }
            ds.add(0x00280006, /* US */1);
            break;
        // Other band counts leave samples per pixel and photometric untouched.
        default:
            break;
        }
    }

    void normalize(DicomWarningListener warn) throws DicomExc {
        obj.normalize(warn);
    }

    /**
     * The int and long overloads pick the matching DataSet.add overload instead of boxing into
     * Object.
     */
    public void setAttribute(int tag, Object value) {
        obj.ds.add(tag, value);
    }

    public void setAttribute(int tag, int value) {
        obj.ds.add(tag, value);
    }

    public void setAttribute(int tag, long value) {
        obj.ds.add(tag, value);
    }

    public void setModality(String mod) throws DicomExc {
        // Only modalities with an entry in Modality.mod2sop, plus "OT", are accepted; a rejected
        // name throws before the data set changes.
        if (!Modality.mod2sop.containsKey(mod) && !"OT".equals(mod)) {
            throw new DicomExc("Unsupported", "Unknown modality " + mod);
        }
        obj.ds.add(0x00080060, mod);
    }

    /**
     * Each getter delegates to the data set with the tag unchanged.
     */
    public Object getAttribute(int tag) {
        return obj.ds.findValue(tag, Object.class);
    }

    public String getAttributeString(int tag) {
        return obj.ds.findString(tag);
    }

    public int getAttributeInt(int tag) {
        return obj.ds.findInt(tag);
    }

    public long getAttributeLong(int tag) {
        return obj.ds.findLong(tag);
    }

    public boolean hasAttribute(int tag) {
        return obj.ds.has(tag);
    }

    /**
     * Both SOP setters change the wrapped object in place, and the new values show up in toString.
     */
    public void setSOPClass(String SOPClass) {
        obj.sopClass = SOPClass;
    }

    public void setSOPInstance(String SOPInstance) {
        obj.sopInstance = SOPInstance;
    }

    /**
     * Builds a fresh DicomObject around the given data set, which all tree and accessor methods
     * then share.
     */
    DicomMetadata(DataSet ds, String sopClass, String sopInstance) {
        this(new DicomObject(ds, sopClass, sopInstance));
    }

    /**
     * Starts from an empty data set with null SOP class and instance.
     */
    public DicomMetadata() {
        this(new DataSet(), null, null);
    }

    /**
     * The native format is described by DicomMetadataFormat under the name
     * fr_zentelor_imageio_dicom_1.0. The standard format is offered as well.
     */
    DicomMetadata(DicomObject obj) {
        this.obj = obj;
        this.nativeMetadataFormatClassName = "fr.zentelor.imageio.dicom.DicomMetadataFormat";
        this.nativeMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
        // With this flag set, IIOMetadata accepts the standard format name in addition to the
        // native name.
        this.standardFormatSupported = true;
    }
}
