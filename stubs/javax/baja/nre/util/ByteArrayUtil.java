// Stand-in for the platform runtime's type of the same name, which no registry serves.
package javax.baja.nre.util;

import java.util.HexFormat;

public final class ByteArrayUtil
{
  private ByteArrayUtil()
  {
  }

  /**
   * Two upper-case hex digits a byte, joined by the separator: 7F:00:00:01.
   */
  public static String toHexString(byte[] bytes, String separator)
  {
    return HexFormat.ofDelimiter( separator ).withUpperCase().formatHex( bytes );
  }
}
