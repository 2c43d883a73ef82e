/*
 * Holds the address, port and the calling and called AE titles used to reach a remote DICOM
 * listener; the shorter constructors fill in the well-known port and Plugin's application title.
 */
package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * Data necessary to connect to a listener Application Entity
 */
public class PeerAE{
  InetAddress addr;
  int port;
  String callingAE;
  String calledAE;
  
  public PeerAE(InetAddress addr, String callingAE, String calledAE){
    this(addr, Plugin.WELLKNOWN_PORT, callingAE, calledAE);
  }
  /**
   * The calling title is read from Plugin at construction time.
   */
  public PeerAE(InetAddress addr, String calledAE){
    this(addr, Plugin.WELLKNOWN_PORT, Plugin.getApplicationTitle(), calledAE);
  }
  public PeerAE(InetAddress addr, int port, String calledAE){
    this(addr, port, Plugin.getApplicationTitle(), calledAE);
  }
  public PeerAE(InetAddress addr, int port, String callingAE, String calledAE){
    this.addr= addr;
    this.port= port;
    this.callingAE= callingAE;
    this.calledAE= calledAE;
  }
}
