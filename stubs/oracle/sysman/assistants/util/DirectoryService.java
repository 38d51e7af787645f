// Stand-in for the directory service: entries kept in {ORACLE_HOME}/dbs/standin_directory.properties.
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;

public class DirectoryService
{
  // entry names like "ORCL", "PDB1.ORCL" or "OLS:ORCL"
  public static boolean isRegistered(String entry)
  {
    return load().containsKey(entry);
  }

  public static void register(String entry)
  {
    Properties entries = load();
    entries.setProperty(entry, "registered");
    save(entries);
    Trace.out("Registered " + entry + " with the directory");
  }

  public static void unregister(String entry)
  {
    Properties entries = load();
    entries.remove(entry);
    save(entries);
    Trace.out("Removed " + entry + " from the directory");
  }

  private static File getFile()
  {
    return new File(System.getProperty("ORACLE_HOME") + File.separator + "dbs", "standin_directory.properties");
  }

  private static Properties load()
  {
    Properties entries = new Properties();
    File file = getFile();
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        entries.load(in);
      }
      catch (IOException e)
      {
        Trace.out(e);
      }
    }
    return entries;
  }

  private static void save(Properties entries)
  {
    File file = getFile();
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      entries.store(out, "directory stand-in");
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }
}
