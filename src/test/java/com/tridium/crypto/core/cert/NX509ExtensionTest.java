/*
 * Tests NX509Extension by building a self-signed EC certificate that carries chosen extensions,
 * taking each extension back out of the built certificate, and wrapping it. The assertions check
 * the identifier, OID and criticality, the lines of readable text, toString, equality, and the
 * NASN1Primitive tree reached through getObject. Other cases check that unknown OIDs, unparsable
 * values and tagged objects inside a value are shown in readable form.
 */
package com.tridium.crypto.core.cert;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import com.tridium.crypto.core.cert.NX509Extension.NASN1Primitive;

public class NX509ExtensionTest
{
  /** A self-signed certificate that holds the given extensions. */
  private static X509CertificateHolder certificate(Extension... extensions) throws Exception
  {
    // The default EC key size of the provider is used; only the signature needs a key.
    final KeyPair keys = KeyPairGenerator.getInstance( "EC" ).generateKeyPair();
    final X500Name name = new X500Name( "CN=Test" );
    // Issuer and subject are the same name, the serial number is 1, and the certificate is valid
    // for 86400000 ms, which is one day.
    final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( name, BigInteger.ONE,
      new Date(), new Date( System.currentTimeMillis() + 86400000L ), name, keys.getPublic() );
    for( Extension e : extensions )
      builder.addExtension( e );
    // The signature algorithm must be an ECDSA one to match the EC key pair.
    return builder.build( new JcaContentSignerBuilder( "SHA256withECDSA" ).build( keys.getPrivate() ) );
  }

  /** The extension with the given value, as taken from a certificate and wrapped. */
  private static NX509Extension extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception
  {
    // The value is wrapped in an OCTET STRING as extnValue requires, then read back from the
    // signed holder so that the test sees the extension as a certificate carries it.
    return new NX509Extension( certificate( new Extension( oid, critical, new DEROctetString( value ) ) ).getExtension( oid ) );
  }

  private static GeneralNames dnsNames(String... names)
  {
    final GeneralName[] list = new GeneralName[names.length];
    for( int i = 0; i < names.length; i++ )
      list[i] = new GeneralName( GeneralName.dNSName, names[i] );
    return new GeneralNames( list );
  }

  @Test
  public void wrapsExtensionFromCertificate() throws Exception
  {
    final NX509Extension ext = extension( Extension.subjectAlternativeName, true, dnsNames( "example.com" ) );
    assertEquals( "Subject Alternative Name", ext.getIdentifier() );
    assertEquals( Extension.subjectAlternativeName, ext.getOid() );
    assertTrue( ext.isCritical() );
  }

  @Test
  public void buildsFromExtensionValueOctets() throws Exception
  {
    final X509CertificateHolder holder = certificate( new Extension( Extension.basicConstraints, true, new DEROctetString( new BasicConstraints( 3 ) ) ) );
    final X509Certificate cert = (X509Certificate)CertificateFactory.getInstance( "X.509" )
      .generateCertificate( new ByteArrayInputStream( holder.getEncoded() ) );
    final NX509Extension wrapped = new NX509Extension( holder.getExtension( Extension.basicConstraints ) );
    // X509Certificate.getExtensionValue returns the DER OCTET STRING around extnValue, so the
    // byte-array constructor is expected to take that wrapped form.
    final NX509Extension built = new NX509Extension( Extension.basicConstraints, true, cert.getExtensionValue( "2.5.29.19" ) );

    assertEquals( "Basic Constraints", built.getIdentifier() );
    // Both ways of building the extension must give equal objects with equal hash codes.
    assertEquals( wrapped, built );
    assertEquals( wrapped.hashCode(), built.hashCode() );
    // Bytes that do not encode an OCTET STRING are expected to make the constructor throw.
    assertThrows( Exception.class, () -> new NX509Extension( Extension.basicConstraints, true, new DERUTF8String( "x" ).getEncoded() ) );
  }

  @Test
  public void keyUsageNamesInOneLine() throws Exception
  {
    // The names follow KEY_USAGE_NAMES order and not the order of the OR, so keyEncipherment |
    // digitalSignature still lists Digital Signature first, and all names appear on one line.
    assertArrayEquals( new String[]{ "Digital Signature, Key Encipherment" },
      extension( Extension.keyUsage, true, new KeyUsage( KeyUsage.keyEncipherment | KeyUsage.digitalSignature ) ).getExtensionText() );
    // decipherOnly is the ninth bit, 0x8000 in KeyUsage's constants, so it comes last after the
    // seventh-bit CRL Signing.
    assertArrayEquals( new String[]{ "Certificate Signing, CRL Signing, Decipher Only" },
      extension( Extension.keyUsage, true, new KeyUsage( KeyUsage.decipherOnly | KeyUsage.keyCertSign | KeyUsage.cRLSign ) ).getExtensionText() );
  }

  @Test
  public void basicConstraintsText() throws Exception
  {
    // BasicConstraints(2) is a CA with a path length of 2, and BasicConstraints(true) is a CA with
    // no path length, which is shown as None.
    assertArrayEquals( new String[]{ "Subject Type: CA, Path Length Constraint: 2" },
      extension( Extension.basicConstraints, true, new BasicConstraints( 2 ) ).getExtensionText() );
    assertArrayEquals( new String[]{ "Subject Type: CA, Path Length Constraint: None" },
      extension( Extension.basicConstraints, true, new BasicConstraints( true ) ).getExtensionText() );
    // An end entity gets no path length part at all.
    assertArrayEquals( new String[]{ "Subject Type: End Entity" },
      extension( Extension.basicConstraints, true, new BasicConstraints( false ) ).getExtensionText() );
  }

  @Test
  public void otherExtensionsAsText() throws Exception
  {
    // For extensions without special handling, the first line is the extension name and each leaf
    // value follows on its own line.
    assertArrayEquals( new String[]{ "Subject Alternative Name", "example.com", "www.example.com" },
      extension( Extension.subjectAlternativeName, false, dnsNames( "example.com", "www.example.com" ) ).getExtensionText() );
    assertArrayEquals( new String[]{ "Extended Key Usage", "Server Authentication", "Client Authentication" },
      extension( Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
        new KeyPurposeId[]{ KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth } ) ).getExtensionText() );
  }

  @Test
  public void unreadableValueFallsBackToNameAndHex() throws Exception
  {
    // A value of the wrong type is expected to fall back to the extension name plus the hex of the
    // value's own DER bytes, here a NULL's two bytes.
    assertArrayEquals( new String[]{ "Key Usage", "05:00" },
      extension( Extension.keyUsage, true, DERNull.INSTANCE ).getExtensionText() );
    assertArrayEquals( new String[]{ "Basic Constraints", "0C:02:43:41" },
      extension( Extension.basicConstraints, true, new DERUTF8String( "CA" ) ).getExtensionText() );
  }

  @Test
  public void toStringGivesIdentifierCriticalityAndText() throws Exception
  {
    // Each part of toString ends with a newline, including the last line of text.
    assertEquals( "identifier: Key Usage\nisCritical: true\nDigital Signature\n",
      extension( Extension.keyUsage, true, new KeyUsage( KeyUsage.digitalSignature ) ).toString() );
  }

  @Test
  public void parsedTree() throws Exception
  {
    // The root is the extension's SEQUENCE of OID, critical flag and OCTET STRING, so it has three
    // children.
    final NASN1Primitive root = extension( Extension.basicConstraints, true, new BasicConstraints( 2 ) ).getObject();
    final NASN1Primitive[] children = root.getChildren();

    // Container nodes carry no value; only their children do.
    assertNull( root.getValue() );
    assertEquals( 3, children.length );
    assertEquals( "Basic Constraints", children[0].getValue() );
    // The critical flag appears as the text "true".
    assertEquals( "true", children[1].getValue() );
    // The OCTET STRING node takes on the SEQUENCE parsed from its octets
    assertNull( children[2].getValue() );
    assertEquals( ASN1Boolean.class, children[2].getChildren()[0].getType() );
    assertEquals( "true", children[2].getChildren()[0].getValue() );
    assertEquals( "2", children[2].getChildren()[1].getValue() );
    assertEquals( ASN1Integer.class, children[2].getChildren()[1].getType() );
  }

  @Test
  public void equalExtensionsGiveEqualTrees() throws Exception
  {
    // Both wraps come from the same holder, so they parse the same bytes.
    final X509CertificateHolder holder = certificate( new Extension( Extension.subjectAlternativeName, false, new DEROctetString( dnsNames( "example.com" ) ) ) );
    final NASN1Primitive tree = new NX509Extension( holder.getExtension( Extension.subjectAlternativeName ) ).getObject();
    final NASN1Primitive same = new NX509Extension( holder.getExtension( Extension.subjectAlternativeName ) ).getObject();
    final NASN1Primitive other = extension( Extension.subjectAlternativeName, false, dnsNames( "example.org" ) ).getObject();

    assertEquals( tree, same );
    assertEquals( tree.hashCode(), same.hashCode() );
    // A different DNS name must make the trees unequal.
    assertNotEquals( tree, other );
  }

  @Test
  public void octetStringsShowTextHexOrParsedValue() throws Exception
  {
    // An OID that the table lacks is shown in dotted form
    final ASN1Encodable value = new DERSequence( new ASN1Encodable[]{
      new DEROctetString( "hello".getBytes() ),
      new DEROctetString( new byte[]{ 0x41, 0x00, 0x42 } ),
      new DEROctetString( new ASN1Integer( 5 ) ) } );
    // Readable octets are shown as text, octets with a zero byte as colon-separated hex, and
    // octets that parse as DER as the parsed value, so the INTEGER 5 gives "5".
    assertArrayEquals( new String[]{ "1.2.3.4", "hello", "41:00:42", "5" },
      extension( new ASN1ObjectIdentifier( "1.2.3.4" ), false, value ).getExtensionText() );
  }

  @Test
  public void taggedObjectsInsideValue() throws Exception
  {
    // directoryName is an explicit tag
    assertArrayEquals( new String[]{ "Subject Alternative Name", "Common Name", "Dir", "Organization", "Acme" },
      extension( Extension.subjectAlternativeName, false,
        new GeneralNames( new GeneralName( new X500Name( "CN=Dir,O=Acme" ) ) ) ).getExtensionText() );
    // fullName is an implicit tag around several names
    final GeneralNames uris = new GeneralNames( new GeneralName[]{
      new GeneralName( GeneralName.uniformResourceIdentifier, "http://a.example/" ),
      new GeneralName( GeneralName.uniformResourceIdentifier, "http://b.example/" ) } );
    // The absent reasons and cRLIssuer add no lines, so only the two URIs follow the extension
    // name.
    assertArrayEquals( new String[]{ "CRL Distribution Points", "http://a.example/", "http://b.example/" },
      extension( Extension.cRLDistributionPoints, false, new CRLDistPoint( new DistributionPoint[]{
        new DistributionPoint( new DistributionPointName( uris ), null, null ) } ) ).getExtensionText() );
  }
}
