// Replacement for outside code: oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo.
package oracle.sysman.assistants.util.rmanUtil;

import oracle.sysman.assistants.util.rmanEngine.RMANEngine;

/**
 * The target of the backup tool: SID and SYS password.
 */
public class RMANConnectionInfo
{
  private String m_sid;
  private String m_sysPassword;
  boolean m_persistSession;
  // where the commands and their errors are logged, or null
  public String m_logFile;
  // the engine kept while the session persists
  RMANEngine m_engine;

  public RMANConnectionInfo(String sid, String sysPassword)
  {
    m_sid = sid;
    m_sysPassword = sysPassword;
  }

  public void setPersistSession(boolean persist)
  {
    m_persistSession = persist;
    if (!persist)
      m_engine = null;
  }

  public String getSID()
  {
    return m_sid;
  }

  public String getSysPassword()
  {
    return m_sysPassword;
  }
}
