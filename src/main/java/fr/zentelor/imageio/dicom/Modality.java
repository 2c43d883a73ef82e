package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.util.Collection;
import java.util.HashMap;

import javax.imageio.IIOImage;

/** Modality Conversion
*/
abstract class Modality {
  
  /**
   * Each row pairs a SOP class UID with its modality code; a null modality marks secondary-capture
   * classes. A UID or modality may appear more than once, so the order of rows decides which
   * mapping wins.
   */
  private static String[][] SOP_CLASSES={
    {"1.2.840.10008.5.1.4.1.1.1", "CR"},
    {"1.2.840.10008.5.1.4.1.1.2", "CT"},
    {"1.2.840.10008.5.1.4.1.1.4", "MR"},
    {"1.2.840.10008.5.1.4.1.1.20", "NM"},
    
    // mono frame US
    {"1.2.840.10008.5.1.4.1.1.6.1", "US"},
    
    //multiframe US
    {"1.2.840.10008.5.1.4.1.1.3.1", "US"},
    
    //generic secondary captures, no modality
    {"1.2.840.10008.5.1.4.1.1.7", null},
    {"1.2.840.10008.5.1.4.1.1.7.2", null},
    {"1.2.840.10008.5.1.4.1.1.7.3", null},
    {"1.2.840.10008.5.1.4.1.1.7.4", null},
    
    {"1.2.840.10008.5.1.4.1.1.12.1", "XA"},
    {"1.2.840.10008.5.1.4.1.1.12.2", "RF"},
    {"1.2.840.10008.5.1.4.1.1.481.1", "RTIMAGE"},
    {"1.2.840.10008.5.1.4.1.1.1.1", "DX"},
    {"1.2.840.10008.5.1.4.1.1.1.1.1", "DX"},
    {"1.2.840.10008.5.1.4.1.1.1.2", "MG"},
    {"1.2.840.10008.5.1.4.1.1.1.2.1", "MG"},
    {"1.2.840.10008.5.1.4.1.1.1.3", "IO"},
    {"1.2.840.10008.5.1.4.1.1.1.3.1", "IO"},
    {"1.2.840.10008.5.1.4.1.1.77.1.1", "ES"},
    {"1.2.840.10008.5.1.4.1.1.77.1.2", "GM"},
    {"1.2.840.10008.5.1.4.1.1.77.1.3", "SM"},
    {"1.2.840.10008.5.1.4.1.1.77.1.4", "XC"},
    {"1.2.840.10008.5.1.4.1.1.128", "PT"},
    {"1.2.840.10008.5.1.1.30", "HC"},
    {"1.2.840.10008.5.1.1.29", "HC"}
  };
  static HashMap sop2mod= new HashMap();
  static HashMap mod2sop= new HashMap();
  static{
    // revert order to have first occurences of modalities in mod2sop map
    for (int i= SOP_CLASSES.length-1 ; i>=0 ; i--){
      sop2mod.put(SOP_CLASSES[i][0], SOP_CLASSES[i][1]);
      mod2sop.put(SOP_CLASSES[i][1], SOP_CLASSES[i][0]);
    }
  }
  /**
   * Picks a SOP class UID from the modality code and the image's colour model, band count and data
   * type. The "US" and "HC" codes depend on the image, so they bypass the table.
   */
  static String modalityToSop(String modality, Object image){
    SampleModel sm= Util.getSampleModel(image);
    if ( modality==null || modality.equals("OT") ){ 
      // An indexed colour model always leads to an ultrasound class: single-frame for an IIOImage,
      // multi-frame otherwise.
      if ( Util.getColorModel(image) instanceof IndexColorModel )
        return (image instanceof IIOImage) 
          ? "1.2.840.10008.5.1.4.1.1.6.1" /* Mono US SOP UID */
          : "1.2.840.10008.5.1.4.1.1.3.1" /* Multi US SOP UID */ ;
      if (image instanceof IIOImage) 
        return "1.2.840.10008.5.1.4.1.1.7"; /* Generic SC SOP UID */
      if ( sm.getNumBands() > 1 ) 
        return "1.2.840.10008.5.1.4.1.1.7.4"; /* Multi-band generic SC SOP UID*/
      switch ( sm.getDataType() ) {
        case DataBuffer.TYPE_BYTE:
          return "1.2.840.10008.5.1.4.1.1.7.2"; /* Byte generic SC SOP UID*/
        case DataBuffer.TYPE_SHORT: 
        case DataBuffer.TYPE_USHORT:
          return "1.2.840.10008.5.1.4.1.1.7.3"; /* word generic SC SOP UID*/
        default:
          return null; /* no secondary capture class for other sample types */
      }
    }
    // A Collection of images is treated as multi-frame; anything else is single-frame.
    if(modality.equals("US")) return image instanceof Collection 
      ? "1.2.840.10008.5.1.4.1.1.3.1" /* Multi US SOP UID */  
      : "1.2.840.10008.5.1.4.1.1.6.1"; /* Mono  US SOP UID */  
    if(modality.equals("HC")) return sm.getNumBands() > 1 
      ? "1.2.840.10008.5.1.1.30"
      : "1.2.840.10008.5.1.1.29";
    // Gives null for a modality code not in the table.
    return (String)mod2sop.get(modality);
  }
  static String sopToModality(String sop){
    return (String)sop2mod.get(sop);
  }
}
