/*
 * Reads the one certificate file named on the command line and prints each of its extensions
 * through NX509Extension's string form. The certificate is parsed with the JCA X.509 factory, and
 * its DER encoding is then handed to a Bouncy Castle holder.
 */
import com.tridium.crypto.core.cert.NX509Extension;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Prints each extension of a certificate file (PEM or DER).
 * Usage: PrintExtensions <certificate file>
 */
public class PrintExtensions
{
  public static void main(String[] args) throws Exception
  {
    if( args.length != 1 )
    {
      System.err.println( "Usage: PrintExtensions <certificate file>" );
      // A wrong argument count exits with status 2 before any file is opened.
      System.exit( 2 );
    }

    final X509CertificateHolder holder;

    try( InputStream in = new FileInputStream( args[0] ) )
    {
      // The JCA factory accepts either PEM or DER input, and getEncoded always gives DER, which is
      // what the holder constructor parses.
      holder = new X509CertificateHolder( CertificateFactory.getInstance( "X.509" ).generateCertificate( in ).getEncoded() );
    }

    final Extensions extensions = holder.getExtensions();

    // A certificate with no extensions, such as a version 1 certificate, gives null here and
    // prints nothing.
    if( extensions == null )
      return;

    for( ASN1ObjectIdentifier oid : extensions.getExtensionOIDs() )
    {
      System.out.println( new NX509Extension( extensions.getExtension( oid ) ) );
    }
  }
}
