// Replacement for outside code: oracle.sysman.assistants.util.rmanEngine.RMANEngine.
package oracle.sysman.assistants.util.rmanEngine;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.sqlEngine.DatabaseStandIn;
import oracle.sysman.assistants.util.sqlEngine.StandInException;

/**
 * Passes backup-tool commands to the database of the connection, as SYS.
 */
public class RMANEngine
{
  private RMANConnectionInfo m_info;

  public RMANEngine(RMANConnectionInfo info)
  {
    m_info = info;
  }

  public void executeRman(String command) throws RMANFatalErrorException
  {
    Trace.out("RMAN command: " + command);
    try
    {
      DatabaseStandIn db = new DatabaseStandIn(m_info.getSID());
      db.connect("SYS", m_info.getSysPassword(), null);
      db.rman(command);
    }
    catch (StandInException e)
    {
      Trace.out("RMAN error: " + e.getMessage());
      throw new RMANFatalErrorException(e.getMessage());
    }
  }
}
