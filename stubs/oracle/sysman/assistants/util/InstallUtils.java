// Replacement for outside code: the installer's small helpers.
package oracle.sysman.assistants.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallUtils
{
  // Now as yyyyMMddHHmmss
  public static String getTimeStamp()
  {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }
}
