package com.tridium.crypto.core.util;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class BouncyCastleHelper
{
  private BouncyCastleHelper()
  {
  }

  /**
   * @return the object inside the tag: the tagged element of an explicit tag, or the contents of an
   *         implicit one as parsed (an OCTET STRING for a primitive, a SEQUENCE for a constructed)
   */
  public static ASN1Primitive getASN1TaggedObjectPrimitive(ASN1TaggedObject obj)
  {
    return obj.getBaseObject().toASN1Primitive();
  }
}
