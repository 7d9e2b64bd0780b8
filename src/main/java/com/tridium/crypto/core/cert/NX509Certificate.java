package com.tridium.crypto.core.cert;

import java.util.stream.IntStream;

import org.bouncycastle.asn1.x509.KeyUsage;

public class NX509Certificate
{
  /**
   * The key usage names in RFC 5280's order, the order of X509Certificate.getKeyUsage().
   */
  public static final String[] KEY_USAGE_NAMES = {
    "Digital Signature",
    "Non Repudiation",
    "Key Encipherment",
    "Data Encipherment",
    "Key Agreement",
    "Certificate Signing",
    "CRL Signing",
    "Encipher Only",
    "Decipher Only"
  };

  private static final int[] KEY_USAGE_BITS = {
    KeyUsage.digitalSignature,
    KeyUsage.nonRepudiation,
    KeyUsage.keyEncipherment,
    KeyUsage.dataEncipherment,
    KeyUsage.keyAgreement,
    KeyUsage.keyCertSign,
    KeyUsage.cRLSign,
    KeyUsage.encipherOnly,
    KeyUsage.decipherOnly
  };

  /**
   * @param value the Key Usage BIT STRING as DERBitString.intValue() gives it
   * @return the indexes into KEY_USAGE_NAMES of the usages set in value, ascending
   */
  public static int[] getKeyUsageIndexes(int value)
  {
    return IntStream.range( 0, KEY_USAGE_BITS.length ).filter( i -> (value & KEY_USAGE_BITS[i]) != 0 ).toArray();
  }
}
