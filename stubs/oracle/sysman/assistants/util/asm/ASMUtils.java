// Stand-in for the disk-group manager: names disk-group paths; dropping a file is only traced.
package oracle.sysman.assistants.util.asm;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class ASMUtils
{
  private static final ASMUtils m_instance = new ASMUtils();

  // a disk-group path starts with "+"
  public static boolean isASMPath(String path)
  {
    return path != null && path.startsWith("+");
  }

  public static ASMUtils getASMUtils()
  {
    return m_instance;
  }

  // "+DATA/x/y" -> "DATA"; null for a path outside a disk group
  public static String extractDiskGroupName(String path)
  {
    if (!isASMPath(path))
    {
      return null;
    }
    int slash = path.indexOf('/');
    return slash < 0 ? path.substring(1) : path.substring(1, slash);
  }

  public void dropFileOnDiskGroup(String diskGroup, String file) throws SQLFatalErrorException, InterruptedException
  {
    Trace.out("Dropping " + file + " from disk group " + diskGroup);
  }
}
