// Replacement for outside code: oracle.sysman.assistants.util.rmanEngine.RMANEngine.
package oracle.sysman.assistants.util.rmanEngine;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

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
    log(command);
    try
    {
      DatabaseStandIn db = new DatabaseStandIn(m_info.getSID());
      db.connect("SYS", m_info.getSysPassword(), null);
      db.rman(command);
    }
    catch (StandInException e)
    {
      Trace.out("RMAN error: " + e.getMessage());
      log(e.getMessage());
      throw new RMANFatalErrorException(e.getMessage());
    }
  }

  // appends to the connection's log file, when it has one
  private void log(String text)
  {
    if (m_info.m_logFile == null)
      return;
    try (Writer w = new FileWriter(m_info.m_logFile, true))
    {
      w.write(text + System.lineSeparator());
    }
    catch (IOException e)
    {
      Trace.out("cannot write " + m_info.m_logFile + ": " + e.getMessage());
    }
  }
}
