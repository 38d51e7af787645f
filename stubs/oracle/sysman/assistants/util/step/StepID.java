// Replacement for outside code: oracle.sysman.assistants.util.step.StepID, a step's name and class.
package oracle.sysman.assistants.util.step;

public class StepID
{
  public static final StepID EM_CONFIG = new StepID("EM_CONFIG", "oracle.sysman.assistants.util.em.EMConfigStep");
  public static final StepID OMS = new StepID("OMS", "oracle.sysman.assistants.util.step.dboption.OMSOptionStep");
  public static final StepID OLS_OID_CONFIG = new StepID("OLS_OID_CONFIG", "oracle.sysman.assistants.util.step.OLSOIDConfigStep");
  public static final StepID DIR_SERVICE = new StepID("DIR_SERVICE", "oracle.sysman.assistants.util.step.DirServiceStep");

  private String m_name;
  private String m_className;

  public StepID(String name, String className)
  {
    m_name = name;
    m_className = className;
  }

  public String getName()
  {
    return m_name;
  }

  public String getClassName()
  {
    return m_className;
  }
}
