/*
 * Builds and parses DICOM upper-layer protocol data units. create dispatches on the PDU type byte
 * to a parsing constructor that reads the PDU body from a byte buffer, while send writes a
 * complete PDU to an output stream. Item is a growable buffer that starts with a type byte, a
 * reserved byte and a zero length placeholder, then fills in the big-endian length when written
 * out, so nested items can be built inner first and copied into their parent. The association
 * parser walks application context, presentation context and user information items, rejecting any
 * length that runs past the buffer.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

/**
 *  Protocol data unit
 */
abstract class PDU{
  static final byte ASSOCIATE_RQ= 0x01;
  static final byte ASSOCIATE_AC= 0x02;
  static final byte ASSOCIATE_RJ= 0x03;
  static final byte DATA_TF=      0x04;
  static final byte RELEASE_RQ=   0x05;
  static final byte RELEASE_RP=   0x06;
  static final byte ABORT=        0x07;
  final byte type;
  /**
   * Big-endian 16-bit read, so bytes 0x01 0x02 give 258; there is no bounds check here, and the
   * association parser calls checkBounds before each read.
   */
  static final int readUnsignedShort(byte[] buf, int pos){
    return ((buf[pos] & 0xff)<< 8) 
      + ((buf[pos+1] & 0xff));
  }
  /**
   * Big-endian 32-bit read into a long, so 0xFF 0xFF 0xFF 0xFF gives 4294967295 rather than a
   * negative int.
   */
  static final long readUnsignedInt(byte[] buf, int pos){
    return ((buf[pos] & 0xffL)<< 24)
      + ((buf[pos+1] & 0xffL)<< 16)
      + ((buf[pos+2] & 0xffL)<< 8) 
      + ((buf[pos+3] & 0xffL));
  }
  /**
   * buf holds the PDU body that follows the length field and len is its length; an unrecognised
   * type yields null, so callers must test the result.
   */
  static final PDU create(byte type, byte[] buf, int len) throws DicomExc{
    switch(type){
      case ASSOCIATE_RQ:
      case ASSOCIATE_AC:
        return new AssociateRqAc(type, buf, len);
      case DATA_TF:
        return new DataTf(buf, len);
      case ASSOCIATE_RJ:
      case RELEASE_RQ:
      case RELEASE_RP:
      case ABORT:
        return new AssociateRjReleaseRqReleaseRpAbort(type, buf, len);
      default:
        return null;
    }
  }
  /** Sending the PDU over a stream; not supported in PDU since some are only
   * received, not sent
   */
  abstract void send(java.io.OutputStream os) throws IOException;
  PDU(byte type){ this.type=type; }
  
  
  /**
   * 
   * Writing stream for PDU item
   *
   */
  static final class Item extends java.io.ByteArrayOutputStream{
    /**
     * Selects a 4-byte length field, used at PDU level, instead of the 2-byte field used by items.
     */
    private boolean large;
    
    final void addByte(int i){ write(i); }
    
    final void addShort(int i){ 
      write((i>>8) & 0xff); 
      write(i & 0xff);
    }
    
    final void addInt(int i){
      write((i>>24) & 0xff);
      write((i>>16) & 0xff);
      write((i>>8) & 0xff);
      write(i & 0xff);
    }
    
    /**
     * Only the low 8 bits of each char are written, so characters above 0xFF lose their high byte.
     */
    final void add(String s){
      for(int i=0; i<s.length(); ++i) write(s.charAt(i));
    }
    
    /**
     * AE titles take exactly 16 bytes: shorter ones are padded with spaces and longer ones are cut
     * to their first 16 characters.
     */
    final void addAE(String ae){
      if(ae.length()<= 16){
        for(int i=0; i<ae.length(); ++i) write(ae.charAt(i));
        for(int i=ae.length(); i<16; ++i) write(' ');
      } else {       
        for(int i=0; i<16; ++i) write(ae.charAt(i));
      }
    }
    
    /**
     * writeTo seals the child first, so its length is final when its bytes are copied; anything
     * written to the child afterwards does not reach the parent. The target is an in-memory
     * stream, so the catch never runs in practice.
     */
    final void add(Item i){ 
      try{ i.writeTo(this); // no real IO
      }catch(java.io.IOException ioe){}
    }
    
    /**
     * The length excludes the header: a short item with 3 payload bytes has count 7 and gets
     * length 3, while a large one subtracts its 6-byte header instead.
     */
    private final void seal(){
      if (large) {
        int l= count-6;
        buf[2]=(byte)(l>>24);
        buf[3]=(byte)(l>>16);
        buf[4]=(byte)(l>>8);
        buf[5]=(byte)l;
      } else {
        buf[2]=(byte)((count-4)>>8);
        buf[3]=(byte)(count-4);
      }
    }
    
    public final void writeTo(java.io.OutputStream os)throws java.io.IOException{
      seal();
      super.writeTo(os);
    }

    Item(int code){
      this(code, false);
    }
    
    /**
     * The header is the type code, a reserved byte, then a zero length that seal overwrites when
     * the item is written.
     */
    Item(int code, boolean large){
      super(32); 
      this.large= large;
      write(code);
      write(0x00); //reserved byte 
      if(large) addInt(0); else addShort(0);
    }
   
    
  }
  
  
  /**
   * ASSOCIATE-RQ/AC PDU
   *
   */
  static class AssociateRqAc extends PDU{
    final String calledAE, callingAE;
    final AbstractSyntax[] syntaxes;
    final long maxLength;
    
    /**
     * After the header, the fixed part is 68 bytes: version, reserved short, two 16-byte AE titles
     * and 32 reserved bytes, matching the offset at which the parsing constructor starts its item
     * loop.
     */
    void send(java.io.OutputStream os) throws IOException{
      Item pdu= new Item(type, true);
      
      pdu.addShort(1);//protocol
      pdu.addShort(0);//reserved
      
      pdu.addAE(calledAE);
      pdu.addAE(callingAE);
      
      //reserved
      for(int i=0; i<32; ++i) pdu.addByte(0);
      
      
      //Application Context Item
      Item i;
      i= new Item(0x10);
      i.add(UID.DicomApplicationContext);
      pdu.add(i);
      
      
      //Presentation Context 
      Item pc, as, ts;
      for(int j=0; j<syntaxes.length; ++j){
        // 0x20 is the request form of the presentation context item and 0x21 the accept form.
        pc= new Item(type==ASSOCIATE_RQ ? 0x20 : 0x21);
        pc.addByte(syntaxes[j].id);
        pc.addByte(0);
        
        int reason=0;
        // Only an accept whose context has no selected transfer syntax reports a non-zero
        // result/reason.
        if(type!=ASSOCIATE_RQ && syntaxes[j].selected_ts==null)
          reason=syntaxes[j].reason;
        
        pc.addByte(reason);
        pc.addByte(0);
        
        if(type==ASSOCIATE_RQ){
          //Abstract syntax name
          as= new Item(0x30);
          as.add(syntaxes[j].name);
          pc.add(as);
          //Transfer Syntax name
          for(int k=0; k<syntaxes[j].ts.size(); ++k){ 
            ts= new Item(0x40);
            ts.add((String)syntaxes[j].ts.get(k));
            pc.add(ts);
          }
        } else {
          // An accept always carries one transfer syntax item, left empty when the context was
          // refused.
          ts= new Item(0x40);          
          TransferSyntax t= syntaxes[j].selected_ts;
          ts.add(t==null ? "" : t.uid);
          pc.add(ts);
        }
          
        pdu.add(pc);
      }
      
      //UserInformation 
      Item userInfo, mq, iuid, version;
      userInfo= new Item(0x50);
      //Maximum Length (mandatory)
      mq= new Item(0x51);
      mq.addInt((int)maxLength);
      userInfo.add(mq);
      //implementation class uid (mandatory)
      iuid= new Item(0x52);
      iuid.add(UID.MyImplementationClassUID);
      userInfo.add(iuid); 
      //SCP/SCU role selection, for the contexts whose SCP role the requester takes
      for(int j=0; j<syntaxes.length; ++j) if(type==ASSOCIATE_RQ && syntaxes[j].scpRole){
        Item role= new Item(0x54);
        role.addShort(syntaxes[j].name.length());
        role.add(syntaxes[j].name);
        role.addByte(0);//SCU role
        role.addByte(1);//SCP role
        userInfo.add(role);
      }
      //[implemenation version name] (optional)
      version= new Item(0x55);
      version.add(Plugin.version);
      userInfo.add(version);
      pdu.add(userInfo);
          
      pdu.writeTo(os);
    }
    
    
    AssociateRqAc(byte type, 
                   String calledAE, String callingAE,
                   AbstractSyntax[] asl,
                   long maxLength){
      super(type);
      this.calledAE=calledAE;
      this.callingAE=callingAE;
      this.syntaxes= asl;
      this.maxLength= maxLength;
    }
    
    private static void checkBounds(byte[] buf, int pos, int n, int len) throws DicomExc{
      if(pos<0 || n<0 || pos+n>len || pos+n>buf.length)
        throw new DicomExc(
          "ProtocoleViolation",
          "Item length in A-ASSOCIATE-RQ/AC PDU exceeds PDU length"
        );
    }
    
    AssociateRqAc(byte type, byte[] buf, int len) throws DicomExc{
      super(type);
      
      // The 68-byte fixed part must fit before any field in it is read.
      checkBounds(buf, 0, 68, len);
      // Only the low bit of the protocol version is checked.
      if((readUnsignedShort(buf, 0) & 1) !=1) 
        throw new DicomExc("Unsupported", "Dicom protocol version");
      // AE titles are space-padded to 16 bytes on the wire, hence the trim.
      calledAE= new String(buf, 4, 16).trim();
      callingAE= new String(buf, 20, 16).trim();
      
      long maxLength=0;
      
      // variable items
      int pos=68, l, itemLength;
      ArrayList asl= new ArrayList();
      byte t;
      // Each pass consumes one whole item; an unknown item type aborts parsing instead of being
      // skipped.
      while(pos<len) switch(t= buf[pos]){
        case 0x10://Application Context
          checkBounds(buf, pos, 4, len);
          itemLength= readUnsignedShort(buf, pos+2);
          checkBounds(buf, pos+4, itemLength, len);
          if(!(new String(buf, pos+4, itemLength).equals(UID.DicomApplicationContext)))
            throw new DicomExc(
              "ProtocoleViolation", 
              "Application context item value in A-ASSOCIATE-RQ/AC PDU "
                +"is not Dicom Application Context"
            );
          pos+= 4+itemLength; 
          break;
        case 0x20://Presentation Context Item
        case 0x21:
          checkBounds(buf, pos, 4, len);
          itemLength= readUnsignedShort(buf, pos+2);
          // The context ID, the reason and two reserved bytes take the first 4 bytes of the item
          // body.
          if(itemLength<4)
            throw new DicomExc(
              "ProtocoleViolation", 
              "Presentation context item in A-ASSOCIATE-RQ/AC PDU is too short"
            );
          checkBounds(buf, pos+4, itemLength, len);
          
          int id= buf[pos+4] & 0xff;
          // Read unsigned, so odd values from 1 to 255 pass.
          if(!(id>=1 && (id&1)==1))
            throw new DicomExc(
              "ProtocoleViolation", 
              "Presentation context ID in A-ASSOCIATE-RQ/AC PDU is not odd and positive"
            );
          
          byte reason= buf[pos+6];
          
          itemLength-=4;
          // Skips the 4-byte item header and those 4 bytes, landing on the first sub-item.
          pos+=8;
          
          String as=null, ts;
          ArrayList tsl= new ArrayList();
          while(itemLength>0){
            
            checkBounds(buf, pos, 4, len);
            t= buf[pos]; 
            l= readUnsignedShort( buf, pos+2);
            checkBounds(buf, pos+4, l, len);
            ts= new String(buf, pos+4, l);
            itemLength-=(4+l);
            pos+=(4+l);
            
            // Sub-items other than abstract and transfer syntax names are consumed but ignored.
            switch(t){
              case 0x30://Abstract Syntax Name
                as= ts;
                break;
              case 0x40://Transfer Syntax Name, kept in a request (whose reserved byte may be
                // anything) or when accepted
                if(type==ASSOCIATE_RQ || reason==0)
                tsl.add(ts);
                break;
            }
          }
          AbstractSyntax y= new AbstractSyntax(id, as, tsl);
          // reason is a signed byte, so a value outside REASONS, such as 0xFF read as -1, is
          // stored as 2.
          y.reason= (reason>=0 && reason<AbstractSyntax.REASONS.length)
            ?reason
            :2;
          asl.add(y);
          break;
        case 0x50://User Info
          checkBounds(buf, pos, 4, len);
          itemLength= readUnsignedShort(buf, pos+2);
          
          pos+=4;
          // Sub-items are walked using their own lengths; only a 4-byte maximum length sub-item is
          // used, so maxLength stays 0 when none is present.
          while(itemLength>0){
            checkBounds(buf, pos, 4, len);
            t= buf[pos];
            l= readUnsignedShort(buf, pos+2);
            checkBounds(buf, pos+4, l, len);
            itemLength-=(4+l);
            
            switch(t){
              case 0x51: //Maximum Length Received
                if(l==4) maxLength= readUnsignedInt(buf, pos+4);
                //else ignored
                break;
              default: //ignored
            }
            pos+=(4+l);
          }
          break;
        default://Unknown Item type
          throw new DicomExc(
            "ProtocoleViolation", 
            new StringBuffer("Unknown item ").append(t).append(" in A-ASSOCIATE-RQ/AC PDU").toString()
          );
      }
      this.syntaxes= new AbstractSyntax[asl.size()];
      asl.toArray(syntaxes);
      this.maxLength= maxLength;
    }
    
  }
  
  
  /**
   * ASSOCIATE-RJ PDU or RELEASE-RQ PDU or RELEASE-RP PDU or A-ABORT PDU
   */
  static class AssociateRjReleaseRqReleaseRpAbort extends PDU{
    // reserved byte, 4-byte length (4), reserved byte
    private static final byte[] head={0,0,0,0,4,0};
    final byte result;
    final byte source;
    final byte reason;
    
    void send(java.io.OutputStream os) throws IOException{
      os.write(type);
      // head supplies a reserved byte, a 4-byte big-endian length of 4 and another reserved byte,
      // so the whole PDU is 10 bytes: type, head, result, source and reason.
      os.write(head);
      os.write(result);
      os.write(source);
      os.write(reason);
    }
    
    /**
     * Each int argument keeps only its low 8 bits.
     */
    AssociateRjReleaseRqReleaseRpAbort(byte type, int result, int source, int reason) {
      super(type);
      this.result=(byte)result;
      this.source=(byte)source;
      this.reason=(byte)reason;
    }
    /**
     * The body must be exactly 4 bytes, a reserved byte followed by result, source and reason; any
     * other length is rejected.
     */
    AssociateRjReleaseRqReleaseRpAbort(byte type, byte[] buf, int len) throws DicomExc{
      super(type);
      if(len!=4)
        throw new DicomExc("ProtocoleViolation", "PDU length is incorrect");
      result= buf[1];
      source= buf[2];
      reason= buf[3];
    }
  }
  
  /**
   * DATA-TF PDU
   */
  static class DataTf extends PDU{
    final byte[] buf;
    final int len;
    // no sending
    void send(java.io.OutputStream os){ 
      throw new Error("NOT USED"); 
    }
    DataTf(byte[] buf, int len){
      super(DATA_TF);
      this.buf=buf;
      this.len=len;
    } 
  } 

}
