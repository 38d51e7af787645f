// Replacement for outside code: the helpers for the pluggable databases' saved open states.
package oracle.sysman.assistants.util;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class PluggableDatabaseUtils
{
  private Host m_host;

  public PluggableDatabaseUtils(Host host)
  {
    m_host = host;
  }

  // Keeps every PDB's open mode for the next restart.
  public void savePDBsOpenModeStatus()
  {
    execute("alter pluggable database all save state");
  }

  // Forgets the saved open modes.
  public void discardPDBsSavedOpenModeStatus()
  {
    execute("alter pluggable database all discard state");
  }

  private void execute(String sql)
  {
    try
    {
      m_host.getStepSQLInterface().executeSql(sql);
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e);
    }
    catch (InterruptedException e)
    {
      Trace.out(e);
      Thread.currentThread().interrupt();
    }
  }
}
