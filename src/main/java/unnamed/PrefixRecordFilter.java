package unnamed;

import javax.microedition.rms.RecordFilter;

/* Matches records whose 8-character key (after the first byte) sorts at or before the given value */
public final class PrefixRecordFilter implements RecordFilter
{
  public String prefix;

  public PrefixRecordFilter(String xprefix)
  {
    this.prefix = xprefix;
  }

  public final boolean matches (byte[] uidData)
  {
    boolean isOk = false;
    String uidStr = new String (uidData, 1, 8);
    // compareTo below 1 also lets equal keys match. Record data needs at least 9 bytes.
    if (uidStr.compareTo (prefix) < 1) isOk = true;
    return isOk;
  }
}
