/*
 * Maps dotted OID strings to readable names for extensions, extended key usage purposes, access
 * methods and name attribute types. The table is filled once by the static block and afterwards
 * only read through get. Both get overloads fall back to the dotted form, so an unknown OID is
 * returned unchanged rather than as null.
 */
package com.tridium.crypto.core.util;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Readable names of the OIDs that X.509 extensions show.
 */
public final class OidMap
{
  /**
   * These two OIDs are exposed so that callers can compare an extension against them without
   * importing Extension.
   */
  public static final ASN1ObjectIdentifier KEY_USAGE = Extension.keyUsage;
  public static final ASN1ObjectIdentifier BASIC_CONSTRAINTS = Extension.basicConstraints;

  private OidMap()
  {
  }

  /**
   * @return the readable name of the dotted OID, or the OID itself when it has none
   */
  public static String get(String oid)
  {
    return NAMES.getOrDefault( oid, oid );
  }

  public static String get(ASN1ObjectIdentifier oid)
  {
    // Lookups are keyed by the dotted string from getId, the same form that put stores.
    return get( oid.getId() );
  }

  /**
   * This initializer must stay above the static block, because static initializers run in textual
   * order and put would otherwise find NAMES still null.
   */
  private static final Map<String, String> NAMES = new HashMap<>();

  private static void put(ASN1ObjectIdentifier oid, String name)
  {
    // A second put for the same OID would silently replace the earlier name.
    NAMES.put( oid.getId(), name );
  }

  static
  {
    // Certificate extensions (RFC 5280)
    put( Extension.authorityKeyIdentifier, "Authority Key Identifier" );
    put( Extension.subjectKeyIdentifier, "Subject Key Identifier" );
    put( Extension.keyUsage, "Key Usage" );
    put( Extension.certificatePolicies, "Certificate Policies" );
    put( Extension.policyMappings, "Policy Mappings" );
    put( Extension.subjectAlternativeName, "Subject Alternative Name" );
    put( Extension.issuerAlternativeName, "Issuer Alternative Name" );
    put( Extension.subjectDirectoryAttributes, "Subject Directory Attributes" );
    put( Extension.basicConstraints, "Basic Constraints" );
    put( Extension.nameConstraints, "Name Constraints" );
    put( Extension.policyConstraints, "Policy Constraints" );
    put( Extension.extendedKeyUsage, "Extended Key Usage" );
    put( Extension.cRLDistributionPoints, "CRL Distribution Points" );
    put( Extension.inhibitAnyPolicy, "Inhibit Any Policy" );
    put( Extension.freshestCRL, "Freshest CRL" );
    put( Extension.authorityInfoAccess, "Authority Information Access" );
    put( Extension.subjectInfoAccess, "Subject Information Access" );

    // Extended key usage purposes
    put( KeyPurposeId.id_kp_serverAuth.toOID(), "Server Authentication" );
    put( KeyPurposeId.id_kp_clientAuth.toOID(), "Client Authentication" );
    put( KeyPurposeId.id_kp_codeSigning.toOID(), "Code Signing" );
    put( KeyPurposeId.id_kp_emailProtection.toOID(), "E-mail Protection" );
    put( KeyPurposeId.id_kp_timeStamping.toOID(), "Time Stamping" );
    put( KeyPurposeId.id_kp_OCSPSigning.toOID(), "OCSP Signing" );

    // Access methods of Authority Information Access
    put( X509ObjectIdentifiers.id_ad_ocsp, "OCSP" );
    put( X509ObjectIdentifiers.id_ad_caIssuers, "CA Issuers" );

    // Attribute types of a name
    put( BCStyle.CN, "Common Name" );
    put( BCStyle.O, "Organization" );
    put( BCStyle.OU, "Organizational Unit" );
    put( BCStyle.C, "Country" );
    put( BCStyle.L, "Locality" );
    put( BCStyle.ST, "State or Province" );
    put( BCStyle.EmailAddress, "E-mail Address" );
  }
}
