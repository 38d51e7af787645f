/*
 * Holds two sets of option step ids, one for installing and one for configuring. Callers fill the
 * sets directly and query them for membership.
 */
package oracle.sysman.assistants.dbca.backend;

import java.util.HashSet;

import oracle.sysman.assistants.util.step.StepID;

/**
 * The option steps selected to install or to configure.
 */
public class DBOptionAttributes
{
  /**
   * Public so callers add ids directly; Host adds StepID.OMS to m_cfgOptions when either OLS
   * option is given.
   */
  public HashSet<StepID> m_installOptions = new HashSet<StepID>();
  public HashSet<StepID> m_cfgOptions = new HashSet<StepID>();

  public boolean isCfgOptionSelected(StepID option)
  {
    return m_cfgOptions.contains(option);
  }

  public boolean isOptionSelected(StepID option)
  {
    return m_installOptions.contains(option);
  }
}
