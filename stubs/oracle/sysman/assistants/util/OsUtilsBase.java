// Replacement for outside code: the operating system helpers.
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oracle.ops.mgmt.trace.Trace;

public class OsUtilsBase
{
  private static final OsUtils m_osUtils = new DefaultOsUtils();

  public static boolean isWindows()
  {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static boolean isUnix()
  {
    return !isWindows();
  }

  public static OsUtils getOsUtils()
  {
    return m_osUtils;
  }

  // The one implementation: plain file work; services exist only on Windows.
  private static class DefaultOsUtils implements OsUtils
  {
    public boolean isSidServiceStarted(String sid)
    {
      return !isWindows();
    }

    public void startSidService(String sid)
    {
      Trace.out("Starting the service of SID " + sid);
    }

    public void writeCommandIntoFile(String fileName, String command)
    {
      File file = new File(fileName);
      if (file.getParentFile() != null)
      {
        file.getParentFile().mkdirs();
      }
      try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
      {
        out.write(command);
      }
      catch (IOException e)
      {
        Trace.out("Could not write " + fileName, e);
      }
    }

    public void deleteFile(String fileName)
    {
      File file = new File(fileName);
      if (file.exists() && !file.delete())
      {
        Trace.out("Could not delete " + fileName);
      }
    }

    // Canonical paths compared; a trailing separator does not count.
    public boolean isSamePath(String path1, String path2)
    {
      if (path1 == null || path2 == null)
      {
        return false;
      }
      try
      {
        return new File(path1).getCanonicalPath().equals(new File(path2).getCanonicalPath());
      }
      catch (IOException e)
      {
        Trace.out(e);
        return false;
      }
    }
  }
}
