/*
 * Records where a pixel data element sits in an input stream: the stream, the position when
 * constructed, its length, VR and transfer syntax.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

/**
 * A placeholder class for important information concerning the pixel data in a dataset
 */
final class PixelData{
  final javax.imageio.stream.ImageInputStream is;
  final long pos;
  final long l;
  final String VR;
  final TransferSyntax TS;
  
  public final String toString(){
  StringBuffer buffer= new StringBuffer("<Pixel data encoded in ");
     // Any VR other than OB is labelled a word stream.
     buffer.append(TS.bigEndian ? "big endian " : "little endian ")
           .append(VR.equals("OB") ? "byte stream, pos " : "word stream, offset ")
           .append(pos).append(", length ").append(l).append('>');
    return new String(buffer);
  }
  
  PixelData(InputStreamContext c, long l, String vr) throws IOException{
    this.is=c.is;
    this.TS=c.TS;
    // pos is the context's stream position at the moment this constructor runs.
    this.pos=c.getPos();
    this.l=l;
    this.VR=vr;
  }
}
