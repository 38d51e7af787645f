// Replacement for outside code: the description of an installed home.
package oracle.sysman.assistants.util;

import java.io.File;

public class OracleHome
{
  private String m_home;

  public OracleHome(String home)
  {
    m_home = home;
  }

  public String getHome()
  {
    return m_home;
  }

  // the backup tool of this home
  public String getRman()
  {
    return m_home + File.separator + "bin" + File.separator + "rman";
  }
}
