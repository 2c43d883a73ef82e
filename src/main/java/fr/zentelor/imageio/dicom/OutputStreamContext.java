package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Iterator;

/** A class that holds important information between different parts
 * of the dicom dataset writing algorithm
 */
final class OutputStreamContext {
  final javax.imageio.stream.ImageOutputStream os;
  final TransferSyntax TS;
  final DataSet ds;
  final boolean strict;
  
  /**
   * Must run before any element writes, because every multi-byte value depends on the stream's
   * byte order.
   */
  final void initByteOrder(){
    os.setByteOrder(
      TS.bigEndian 
        ? java.nio.ByteOrder.BIG_ENDIAN
        : java.nio.ByteOrder.LITTLE_ENDIAN
    );
  }
  /**
   * This is the core of the algorithm: let each dataset element write itself
   * in the output stream.
   */
  final void write()throws DicomExc, IOException{
    // Elements are written in the iteration order of the dataset's values.
    initByteOrder();
    for (Iterator i= ds.values().iterator(); i.hasNext();)
      ((DataElement)i.next()).write(this);
  }
  OutputStreamContext(javax.imageio.stream.ImageOutputStream os, 
                       TransferSyntax TS, DataSet ds, boolean strict){
    this.os=os;
    this.TS=TS;
    this.ds=ds;
    this.strict=strict;
  }
  
}
