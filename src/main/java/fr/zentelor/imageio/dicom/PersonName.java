package fr.zentelor.imageio.dicom;

import java.util.Vector;

/**
 * Encoding class for Dicom "PN" VR type.
 * <pre>
 * A value of patient name 'O'Donnell Tim Andrew' 
 * becomes 
 * pn= new PersonName();
 * pn.add(new String[]{"O'Donnell", " Tim", "Andrew"});
 * 
 * A value of teleradiologist name 'Dr Sally Wu, PhD.' 
 * becomes 
 * 
 * pn= new PersonName();
 * String[] name=new String[5];
 * name[0]="Wu";
 * name[3]="Dr";
 * pn.add(name);
 * </pre>
 */
public class PersonName extends Vector{
  // list separator: '=' ; name component separator:'^' ;
  // the order and significance of the different caret-delimited name components are
  // family name,
  // given name ,
  // middle name ,
  // name prefix ,
  // name suffix .

  
  public synchronized String toString(){
    // Each element is a String array indexed family, given, middle, prefix, suffix, so it needs at
    // least 5 slots. With nothing added, slot 0 is null and the result is empty.
    String[] name= (String[])elementData[0]; // first member is "alphabetic" representation
    StringBuffer b= new StringBuffer();
    if(name!=null){
      if(name[3]!=null) b.append(name[3]); // prefix
      if(name[1]!=null){ if(b.length()>0) b.append(' '); b.append(name[1]); } // firstname
      if(name[2]!=null){ if(b.length()>0) b.append(' '); b.append(name[2]); } // middlename
      // For example, {"Wu", null, null, "Dr", null} gives "Dr WU".
      if(name[0]!=null){ if(b.length()>0) b.append(' '); b.append(name[0].toUpperCase()); } // lastname
      if(name[4]!=null){ if(b.length()>0) b.append(", "); b.append(name[4]); } // suffix
    }
    return new String(b);
  }
  
  synchronized void encode(StringBuffer buf){
    // Groups are joined with '='; the first group is always written.
    buf.append(componentGroup(0));
    for(int i=1; i<elementCount; ++i){
      buf.append('=');
      buf.append(componentGroup(i));
    }
  }

  private final synchronized StringBuffer componentGroup(int i){
    StringBuffer componentGroup= new StringBuffer();
    String[] elems= (String[]) elementData[i];
    int s= elems==null ? -1 : elems.length-1; // no group added: empty
    while(s>=0 && elems[s]==null) s--;
    for(int j=0; j<=s; ++j){
      if(j>0) componentGroup.append('^');
      if(elems[j]!=null) componentGroup.append(elems[j]);
    }
    // Each group is cut to at most 64 characters.
    if(componentGroup.length()>64) componentGroup.setLength(64);
    return componentGroup;
  }
  
  public PersonName(){ super(3); }
  public PersonName(String lastname){
    super(1);
    String[] name=new String[5];
    name[0]=lastname;
    add(name);
  }
}
