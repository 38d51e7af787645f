// Stand-in for the management console: the parameters of the next console operation.
package oracle.sysman.assistants.util.em;

import java.util.HashMap;

public class ParamsManager
{
  // flags by name, e.g. DEL_DB_MODE
  static HashMap<String, Boolean> m_flags = new HashMap<String, Boolean>();

  // the database to remove from the console: unique name, and SID (null for a cluster database)
  static String m_deconfigureDBUniqueName = null;
  static String m_deconfigureSID = null;

  public static void clearParams()
  {
    m_flags.clear();
    m_deconfigureDBUniqueName = null;
    m_deconfigureSID = null;
  }

  public static void setFlag(String flag, boolean value)
  {
    m_flags.put(flag, value);
  }

  public static void setDeconfigureRACDB(String dbUniqueName)
  {
    m_deconfigureDBUniqueName = dbUniqueName;
    m_deconfigureSID = null;
  }

  public static void setDeconfigureDB(String dbUniqueName, String sid)
  {
    m_deconfigureDBUniqueName = dbUniqueName;
    m_deconfigureSID = sid;
  }

  static boolean isFlagSet(String flag)
  {
    return Boolean.TRUE.equals(m_flags.get(flag));
  }
}
