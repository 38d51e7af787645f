// Replacement for outside code: the cluster database attributes (instance names).
package oracle.sysman.assistants.util.attributes;

public class OPSAttributes
{
  // set only for a cluster database
  public String[] m_instanceNames;
  public String m_localInstanceName;

  public String[] getInstanceNames()
  {
    return m_instanceNames;
  }

  public String getLocalInstanceName()
  {
    return m_localInstanceName;
  }
}
