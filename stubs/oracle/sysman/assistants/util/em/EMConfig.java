// Stand-in for the management console: registrations kept in {ORACLE_HOME}/dbs/standin_em.properties.
package oracle.sysman.assistants.util.em;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;

public class EMConfig
{
  // key: database unique name or SID; value: "registered"
  private File m_file;

  public EMConfig()
  {
    m_file = new File(System.getProperty("ORACLE_HOME") + File.separator + "dbs", "standin_em.properties");
  }

  public boolean isEMConfigured(String name)
  {
    return name != null && load().containsKey(name);
  }

  // Carries out what ParamsManager holds: in DEL_DB_MODE removes the target's registrations.
  public void perform()
  {
    if (!ParamsManager.isFlagSet("DEL_DB_MODE"))
    {
      return;
    }
    Properties registrations = load();
    if (ParamsManager.m_deconfigureDBUniqueName != null)
    {
      registrations.remove(ParamsManager.m_deconfigureDBUniqueName);
    }
    if (ParamsManager.m_deconfigureSID != null)
    {
      registrations.remove(ParamsManager.m_deconfigureSID);
    }
    save(registrations);
    Trace.out("Removed from the console: " + ParamsManager.m_deconfigureDBUniqueName + " sid: "
        + ParamsManager.m_deconfigureSID);
  }

  private Properties load()
  {
    Properties props = new Properties();
    if (m_file.exists())
    {
      try (InputStream in = new FileInputStream(m_file))
      {
        props.load(in);
      }
      catch (IOException e)
      {
        Trace.out(e);
      }
    }
    return props;
  }

  private void save(Properties props)
  {
    m_file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(m_file))
    {
      props.store(out, "console registrations");
    }
    catch (IOException e)
    {
      Trace.out(e);
    }
  }
}
