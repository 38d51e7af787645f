// Stand-in support: the properties file {ORACLE_HOME}/dbs/standin_<name>.properties in which a host stand-in keeps its facts.
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;

public class StandInFacts
{
  private static File getFile(String name)
  {
    return new File(System.getProperty("ORACLE_HOME") + File.separator + "dbs", "standin_" + name + ".properties");
  }

  // the facts; none when the file is missing
  public static Properties load(String name)
  {
    Properties facts = new Properties();
    File file = getFile(name);
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        facts.load(in);
      }
      catch (IOException e)
      {
        Trace.out(e);
      }
    }
    return facts;
  }

  public static void save(String name, Properties facts)
  {
    File file = getFile(name);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      facts.store(out, name + " stand-in");
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }
}
