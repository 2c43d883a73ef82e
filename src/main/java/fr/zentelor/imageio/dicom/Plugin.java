package fr.zentelor.imageio.dicom;

/**
 * Configuration global methods.
 *
 */
public abstract class Plugin{
  
  static final boolean demo=true;
  
  /**
   * DICOM well-known port, used by the PeerAE and StorageSCP constructors that take no port.
   */
  static final int WELLKNOWN_PORT= 104;
  
  private static long serial=0;
  private static String appli="ImageIO Plugin";
  static final String version="1.0";
  /**
   * Default association timer value; setARTIM replaces it for later use.
   */
  static int ARTIM=30000;
  
  
  /**
   * Sets the serial number
   */
  static synchronized void setSerial(long serial){
    Plugin.serial= serial;
  }
  
  /** Accepts a license key; the key is currently ignored.
   */
  public static synchronized void setLicenseKey(String key){
  }
  
  /**
   *  Sets the Dicom-client instance application name.
   *  @see #getApplicationTitle
   */
  public static synchronized void setApplicationTitle(String appli){
    // Picked up by PeerAE instances created after this call, not by existing ones.
    Plugin.appli=appli;
  }
  
  /**
   *  Retrieves the serial number.
   */
  static synchronized long getSerial(){
    return Plugin.serial;
  }
  
  /**
   *  Retrieves the Dicom-client instance application name.
   *  
   *  @see #setApplicationTitle
   */
  public static synchronized String getApplicationTitle(){
    return Plugin.appli;
  }
  
  /**
   *  Sets the Dicom-client instance ARTIM timer value for PDU association.
   *  
   */
  public static void setARTIM(int artim){
    Plugin.ARTIM=artim;
  }
  
  private Plugin(){}
}
