// Stand-in for the management console: registrations kept in {ORACLE_HOME}/dbs/standin_em.properties.
package oracle.sysman.assistants.util.em;

import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.StandInFacts;

public class EMConfig
{
  // keys: database unique names or SIDs; value: "registered"
  public EMConfig()
  {
  }

  public boolean isEMConfigured(String name)
  {
    return name != null && StandInFacts.load("em").containsKey(name);
  }

  // Carries out what ParamsManager holds: in DEL_DB_MODE removes the target's registrations.
  public void perform()
  {
    if (!ParamsManager.isFlagSet("DEL_DB_MODE"))
    {
      return;
    }
    Properties registrations = StandInFacts.load("em");
    if (ParamsManager.m_deconfigureDBUniqueName != null)
    {
      registrations.remove(ParamsManager.m_deconfigureDBUniqueName);
    }
    if (ParamsManager.m_deconfigureSID != null)
    {
      registrations.remove(ParamsManager.m_deconfigureSID);
    }
    StandInFacts.save("em", registrations);
    Trace.out("Removed from the console: " + ParamsManager.m_deconfigureDBUniqueName + " sid: "
        + ParamsManager.m_deconfigureSID);
  }
}
