package oracle.sysman.assistants.dbca.backend;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.asm.ASMUtils;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

/**
 * Checks the running database for the host.
 */
public class Verifier
{
  private Host m_host;

  public Verifier(Host host)
  {
    m_host = host;
  }

  /**
   * Records whether the database's datafiles lie in a disk group or on a file system.
   */
  public void setDatafileType()
  {
    // Stays false if the query throws before the loop, so a failed query records file-system
    // storage.
    boolean asm = false;
    try
    {
      String[] files = m_host.getStepSQLInterface().executeQuery("select name from v$datafile");
      // One datafile in a disk group is enough; once asm is true, the short-circuit skips further
      // isASMPath calls.
      for (int i = 0; i < files.length; i++)
        asm = asm || ASMUtils.isASMPath(files[i]);
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e);
    }
    Trace.out("datafiles in a disk group: " + asm);
    // Written on every call, including after a query failure.
    m_host.getDBStorageAtributes().m_asmStorage = asm;
  }
}
