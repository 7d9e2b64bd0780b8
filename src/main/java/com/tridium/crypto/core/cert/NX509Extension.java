/*
 * Wraps a BouncyCastle X.509 extension together with its OID and a display name from OidMap, and
 * renders the extension's value as lines of readable text. getExtensionText chooses a formatter by
 * OID. Key usage and basic constraints get dedicated text. Any other extension is parsed into a
 * tree of NASN1Primitive nodes, and the non-null node values are collected depth-first.
 * NASN1Primitive walks the ASN.1 structure recursively while it is being constructed: leaves
 * become strings, while tagged objects and octet strings that look like nested DER are unwrapped.
 * Equality and hashing of the wrapper depend only on the wrapped Extension.
 */
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.util.BouncyCastleHelper;
import com.tridium.crypto.core.util.OidMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.baja.nre.security.IX509Extension;
import javax.baja.nre.util.ByteArrayUtil;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class NX509Extension implements IX509Extension
{
  /**
   * Constructor. 
   * @param extension The extension got from a X.509 certificate
   * @throws Exception 
   */
  public NX509Extension(Extension extension) throws Exception
  {
    // The display name is looked up from the dotted OID string, and the Extension object is kept
    // as given.
    this.oid = extension.getExtnId();
    this.identifier = OidMap.get( oid.getId() );
    this.ext = extension;
  }
  
  /**
   * Constructor. 
   * @param oid The extension's OID
   * @param isCritical Whether the extension is critical
   * @param octets The DER-encoded contents of the extension
   * @throws Exception 
   */
  public NX509Extension(ASN1ObjectIdentifier oid, boolean isCritical, byte[] octets) throws Exception
  {
    // BouncyCastle's parseExtensionValue reads the bytes as an OCTET STRING and parses its
    // contents. The octets must therefore be the wrapped form, and the parsed value is re-wrapped
    // in a fresh DEROctetString for the new Extension.
    this.oid = oid;
    this.identifier = OidMap.get( oid );
    
    // Parse the extension value with BC's helper and re-encode it as DER
    final byte[] derValue = JcaX509ExtensionUtils.parseExtensionValue( octets ).toASN1Primitive().getEncoded( ASN1Encoding.DER );
    
    // Create the new extension
    this.ext = new Extension(oid, isCritical, new DEROctetString( derValue ));
  }

  @Override
  public String getIdentifier()
  {
    return identifier;
  }

  @Override
  public ASN1ObjectIdentifier getOid()
  {
    return oid;
  }

  @Override
  public boolean isCritical()
  {
    return ext.isCritical();
  }

  @Override
  public Extension getExtension()
  {
    return ext;
  }
  
  @Override
  public String toString()
  {
    final StringBuilder buf = new StringBuilder();
    
    // Two header lines come first, followed by one line for each entry from getExtensionText.
    buf.append( "identifier: " ).append( identifier ).append( '\n' );
    buf.append( "isCritical: " ).append( ext.isCritical() ).append( '\n' );
    
    for( String s : getExtensionText() )
    {
      buf.append( s ).append( '\n' );
    }
    
    return buf.toString();
  }
  
  public String[] getExtensionText()
  {
    try
    {
      // Key usage and basic constraints get formatted text, while every other OID falls back to
      // the generic tree dump.
      if( oid.equals( OidMap.KEY_USAGE ) )
      {
        return getKeyUsageExtensionText();
      }
      else if( oid.equals( OidMap.BASIC_CONSTRAINTS ) )
      {
        return getBasicConstraintsText();
      }
      else
      {
        final ArrayList<String> list = new ArrayList<>();
        
        // getObject parses the whole Extension sequence, not just its value. The list therefore
        // starts with the OID's display name, then "true" or "false" if a critical flag is
        // encoded, then the leaves of the parsed value.
        this.appendObjectText( getObject(), list );
        
        return list.toArray( new String[list.size()] );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      // On any failure, including NumberFormatException from key usage or IllegalArgumentException
      // from basic constraints, the result is the display name plus the raw value octets as
      // colon-separated hex.
      return new String[]{ OidMap.get( oid.getId() ), ByteArrayUtil.toHexString( ext.getExtnValue().getOctets(), ":" )  };
    }
  }

  private void appendObjectText(NASN1Primitive child, ArrayList<String> list)
  {
    // Sequences and sets leave value null, so only leaves are added, in pre-order.
    if( child.getValue() != null )
      list.add( child.getValue() );
    
    for( NASN1Primitive obj : child.getChildren() )
    {
      this.appendObjectText( obj, list );
    }
  }
  
  public String[] getKeyUsageExtensionText() throws IOException
  {
    final StringBuilder usages = new StringBuilder();
    
    // The key usage value is a BIT STRING, which parseObject renders as the hex of its intValue.
    final NASN1Primitive obj = new NASN1Primitive( ext.getParsedValue().toASN1Primitive() );
    
    // Convert the value to an int
    int value = Integer.parseInt( obj.getValue(), 16 );
    
    // Get the indexes of the set key usages
    int[] indexes = NX509Certificate.getKeyUsageIndexes( value );
    
    // Collect the key usage names
    for( int i = 0; i < indexes.length; i++ )
    {
      // A separator goes before every name except the first.
      if( i > 0 )
      {
        usages.append( ", " );
      }
      
      // Each index returned for the set bits selects a name from KEY_USAGE_NAMES.
      usages.append( NX509Certificate.KEY_USAGE_NAMES[indexes[i]] );
    }
    
    return new String[]{ usages.toString() };
  }
  
  /**
   * The CA prefix is always followed by the path length number or by "None".
   */
  public final static String BASIC_CONSTRAINTS_CA = "Subject Type: CA, Path Length Constraint: "; 
  public final static String BASIC_CONSTRAINTS_NO_CA = "Subject Type: End Entity";
  
  public String[] getBasicConstraintsText()
  {
    try
    {
      ASN1Encodable encodable = ext.getParsedValue();
      
      final ASN1Primitive obj;
      
      // The parsed value is itself an OCTET STRING here, so the value is doubly wrapped. The raw
      // octets are read, the first object is cast to an octet string, and its contents are parsed
      // as the BasicConstraints sequence.
      if( encodable instanceof ASN1OctetString )
      {
        try(ASN1InputStream inStream = new ASN1InputStream( ext.getExtnValue().getOctets() ))
        {
          ASN1Primitive in = inStream.readObject();
          
          try(ASN1InputStream objInStream = new ASN1InputStream( ((ASN1OctetString)in).getOctets() ))
          {
            obj = objInStream.readObject();
          }
        }
      }
      else if( encodable instanceof ASN1Sequence )
      {
        obj = (ASN1Sequence)encodable;
      }
      else
      {
        // This exception is not an IOException, so it escapes the catch below and reaches
        // getExtensionText's fallback.
        throw new IllegalArgumentException( "Unknown object type "+
          encodable.getClass().getName() + " in getBasicConstraintsText" );
      }
      
      BasicConstraints bc = BasicConstraints.getInstance( obj );
      
      if( bc.isCA() )
      {
        // A CA with no path length constraint prints "None", while one with a constraint prints
        // the number, for example "...Path Length Constraint: 0".
        if( bc.getPathLenConstraint() == null )
          return new String[]{ BASIC_CONSTRAINTS_CA + "None" };
        else
          return new String[]{ BASIC_CONSTRAINTS_CA + bc.getPathLenConstraint().intValue() };
      }
      else
      {
        return new String[]{ BASIC_CONSTRAINTS_NO_CA };
      }
    }
    catch( IOException e )
    {
      
    }

    // An IOException while reading the nested encoding is reported as an end entity.
    return new String[]{ BASIC_CONSTRAINTS_NO_CA };
  }
  
  // Parsing the objects
  
  public NASN1Primitive getObject() throws IOException
  {
    // This parses the full extension sequence, covering the OID, the optional critical flag and
    // the value OCTET STRING.
    return new NASN1Primitive( ext.toASN1Primitive() );
  }
  
  /**
   * Each node parses its object completely in the constructor, building child nodes recursively.
   * As an inner class, each node holds a reference to its NX509Extension, which takes part in
   * equals and hashCode.
   */
  public class NASN1Primitive
  {
    public NASN1Primitive( ASN1Primitive obj ) throws IOException
    {
      this.obj = obj;
      this.parseObject( obj );
    }
    
    public NASN1Primitive[] getChildren()
    {
      // Returns a new array, so callers cannot change the child list through it.
      return children.toArray( new NASN1Primitive[children.size()] );
    }
    
    public String getValue()
    {
      return value;
    }
    
    public Class<?> getType()
    {
      return type;
    }
    
    public ASN1Primitive getObject()
    {
      return obj;
    }
    
    @Override
    public String toString()
    {
      return value != null ? value : "<null>";
    }
    
    private void parseObject( ASN1Primitive obj ) throws IOException
    {
      // A null object leaves type, value and children empty.
      if( obj == null )
      {
        return;
      }
      
      if( obj instanceof ASN1Null )
      {
        return;
      }
      
      // type is set before dispatch. A tagged object's type is later overwritten by its inner
      // object's class, unless the inner object is null or ASN1Null.
      type = obj.getClass();
      
      if( obj instanceof DERBitString )
      {
        // The bit string is shown as lowercase hex of its intValue, with no leading zeros.
        value = Integer.toHexString( ((DERBitString)obj).intValue() );
      }
      else if( obj instanceof ASN1String )
      {
        value = ((ASN1String)obj).getString();
      }
      else if( obj instanceof ASN1UTCTime )
      {
        value = ((ASN1UTCTime)obj).getTime();
      }
      else if( obj instanceof ASN1GeneralizedTime )
      {
        value = ((ASN1GeneralizedTime)obj).getTime();
      }
      else if( obj instanceof ASN1ObjectIdentifier )
      {
        // OIDs are shown by their OidMap display name.
        value = OidMap.get( ((ASN1ObjectIdentifier)obj).getId() );
      }
      else if( obj instanceof ASN1Integer )
      {
        value = ((ASN1Integer)obj).getValue().toString();
      }
      else if( obj instanceof ASN1Boolean )
      {
        value = ((ASN1Boolean)obj).isTrue() ? "true" : "false";
      }
      else if( obj instanceof ASN1TaggedObject )
      {
        // The tagged wrapper is unwrapped into this same node, so the tag adds no level to the
        // tree.
        this.parseObject( BouncyCastleHelper.getASN1TaggedObjectPrimitive( ((ASN1TaggedObject)obj) ) );
      }
      else if( obj instanceof ASN1Sequence )
      {
        // A sequence has no value of its own, and each element becomes a child node in order.
        ASN1Sequence seq = (ASN1Sequence)obj;

        Enumeration<?> objs = seq.getObjects();

        while( objs.hasMoreElements() )
        {
          Object o = objs.nextElement();
          
          if( o instanceof ASN1Primitive )
          {
            children.add( new NASN1Primitive( (ASN1Primitive)o ) );
          }
          else
          {
            children.add( new NASN1Primitive( ((ASN1Encodable)o).toASN1Primitive() ) );
          }
        }
      }
      else if( obj instanceof DERSet )
      {
        // Each set element becomes a child node in encoding order.
        DERSet dSet = (DERSet)obj;
        
        Enumeration<?> objs = dSet.getObjects();
        
        while( objs.hasMoreElements() )
        {
          Object o = objs.nextElement();
          
          if( o instanceof ASN1Object )
          {
            children.add( new NASN1Primitive( (ASN1Primitive)o ) );
          }
          else
          {
            children.add( new NASN1Primitive( ((ASN1Encodable)o).toASN1Primitive() ) );
          }
        }
      }
      else if( obj instanceof ASN1OctetString )
      {
        ASN1OctetString octObj = (ASN1OctetString)obj;
        final byte[] octets = octObj.getOctets();
        
        // Check for ASN.1
        int childSize = octets.length > 1 ? octets[1] & 0xFF : -1;
        
        // The second byte is treated as a one-byte length, and the octets are parsed as nested
        // ASN.1 only when tag, length and content fill them exactly. For example, 30 03 01 01 FF
        // is 5 bytes with a length of 3, so 3 + 2 = 5.
        if( childSize >= 0 && childSize + 2 == octets.length )
        {
          try
          {
            ASN1InputStream aIn = new ASN1InputStream( octObj.getOctetStream() );
            ASN1Primitive dobj = aIn.readObject();

            // The nested object's value, type and children are written into this node, and the
            // return then skips the text rendering.
            this.parseObject( dobj );
            
            try
            {
              aIn.close();
            }
            catch( Exception e )
            {
              // ignore
            }
            
            return;
          }
          catch( Exception e )
          {
            
          }
        }
        
        // If parsing throws, control falls through to here and the bytes are shown as text.
        String str = calculateAscString( octets );
        
        // Any dropped non-printable byte makes the lengths differ, so 41 42 gives "AB" while 41 00
        // gives "41:00".
        if( str.length() != octets.length )
        {
          str = ByteArrayUtil.toHexString( octets, ":" );
        }
        
        value = str;
      }
      else if( obj instanceof DLSet )
      {
        DLSet dlSet = (DLSet)obj;
        
        Enumeration<?> objs = dlSet.getObjects();
        
        while( objs.hasMoreElements() )
        {
          Object o = objs.nextElement();
          
          if( o instanceof ASN1Object )
          {
            children.add( new NASN1Primitive( (ASN1Primitive)o ) );
          }
          else
          {
            children.add( new NASN1Primitive( ((ASN1Encodable)o).toASN1Primitive() ) );
          }
        }
      }
      else
      {
        // Unknown types are dumped to standard error, and the node gets a placeholder value naming
        // the class.
        System.err.println( ASN1Dump.dumpAsString( obj, true ) );
        value = "<unrecognized object: " + type.getName() + '>';
      }
      
    }
    
    private String calculateAscString( byte[] bytes ) 
    {
      final StringBuilder buf = new StringBuilder();

      for( byte aByte : bytes ) 
      {
        // Java bytes are signed, so 0x80 to 0xFF are negative and are dropped along with control
        // characters.
        if( aByte >= 0x20 && aByte <= 0x7e )
        {
          buf.append( (char)aByte );
        }
      }
      
      return buf.toString();
    }
    
    // Fields
    
    private final ArrayList<NASN1Primitive> children = new ArrayList<>();
    /**
     * The object passed in at construction is kept even when the displayed content comes from an
     * unwrapped inner object.
     */
    private final ASN1Primitive obj;
    /**
     * value stays null for containers, null objects and ASN1Null.
     */
    private String value  = null;
    private Class<?> type;
    
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // The enclosing extension is part of the hash, and its own hash depends only on its
      // Extension.
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((children == null) ? 0 : children.hashCode());
      result = prime * result + ((obj == null) ? 0 : obj.hashCode());
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      result = prime * result + ((value == null) ? 0 : value.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( !(obj instanceof NASN1Primitive) )
        return false;
      NASN1Primitive other = (NASN1Primitive)obj;
      // Nodes under different wrappers compare equal when their Extensions are equal, because the
      // outer equals compares only ext.
      if( !getOuterType().equals( other.getOuterType() ) )
        return false;
      if( children == null )
      {
        if( other.children != null )
          return false;
      }
      else if( !children.equals( other.children ) )
        return false;
      if( this.obj == null )
      {
        if( other.obj != null )
          return false;
      }
      else if( !this.obj.equals( other.obj ) )
        return false;
      if( type == null )
      {
        if( other.type != null )
          return false;
      }
      else if( !type.equals( other.type ) )
        return false;
      if( value == null )
      {
        if( other.value != null )
          return false;
      }
      else if( !value.equals( other.value ) )
        return false;
      return true;
    }

    private NX509Extension getOuterType()
    {
      return NX509Extension.this;
    }
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the wrapped Extension contributes, matching equals below.
    result = prime * result + ((ext == null) ? 0 : ext.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( !(obj instanceof NX509Extension) )
      return false;
    NX509Extension other = (NX509Extension)obj;
    if( ext == null )
    {
      if( other.ext != null )
        return false;
    }
    else if( !ext.equals( other.ext ) )
      return false;
    return true;
  }

  /**
   * The display name for the OID, as returned by OidMap.
   */
  private final String identifier;
  private final ASN1ObjectIdentifier oid;
  private final Extension ext;
}
