// Stand-in for the platform runtime's type of the same name, which no registry serves.
package javax.baja.nre.util;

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
    final StringBuilder buf = new StringBuilder();

    for( int i = 0; i < bytes.length; i++ )
    {
      if( i > 0 )
        buf.append( separator );
      buf.append( String.format( "%02X", bytes[i] & 0xFF ) );
    }

    return buf.toString();
  }
}
