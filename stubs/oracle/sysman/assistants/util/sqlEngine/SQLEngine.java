// Replacement for outside code: oracle.sysman.assistants.util.sqlEngine.SQLEngine.
package oracle.sysman.assistants.util.sqlEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * Sends statements to the database of one SID (the stand-in), spools them and keeps them as step
 * scripts. In script mode nothing runs: the statements are only written to the step script.
 */
public class SQLEngine implements StepSQLInterface
{
  // commands written to a script without a trailing ";"
  private static final List<String> PLUS_COMMANDS = Arrays.asList("connect", "startup", "shutdown", "host",
      "column", "spool");

  private String m_sid;
  private String m_loggingFolder;
  private DatabaseStandIn m_db;
  private StepErrorHandler m_handler;
  private String m_spoolFile;
  private boolean m_echo;
  private String m_stepScript;
  private boolean m_scriptMode;
  private String m_twoTask;
  private String m_remoteConnectString;

  public SQLEngine(String sid, String loggingFolder)
  {
    m_sid = sid;
    m_loggingFolder = loggingFolder;
    m_db = new DatabaseStandIn(sid);
  }

  public void setScriptMode(boolean scriptMode)
  {
    m_scriptMode = scriptMode;
  }

  public String getSID()
  {
    return m_sid;
  }

  public void setRemoteConnectString(String connectString)
  {
    m_remoteConnectString = connectString;
    Trace.out("SQLEngine remote connect string: " + connectString);
  }

  public void setTWOTask(String twoTask)
  {
    m_twoTask = twoTask;
  }

  /**
   * Opens a new session; with a TWO_TASK the session is in the PDB named by the service.
   */
  public void connect(String user, String password, String role) throws SQLFatalErrorException
  {
    String line = "connect " + (user == null ? "/" : user + "/&&" + user.toLowerCase() + "Password")
        + (m_twoTask == null ? "" : "@" + m_twoTask) + (role == null ? "" : " as " + role);
    writeScript(line);
    if (m_scriptMode)
      return;
    if (m_echo)
      spool(line);
    if (m_remoteConnectString != null)
      Trace.out("connecting through " + m_remoteConnectString);
    String container = null;
    if (m_twoTask != null)
    {
      String service = m_twoTask.substring(m_twoTask.lastIndexOf('/') + 1);
      container = service.split("\\.")[0];
    }
    m_db = new DatabaseStandIn(m_sid);
    try
    {
      m_db.connect(user, password, container);
    }
    catch (StandInException e)
    {
      failed(e.getMessage());
    }
  }

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException
  {
    run(sql, false);
  }

  public String[] executeQuery(String sql) throws SQLFatalErrorException
  {
    return run(sql, false);
  }

  public void executeScript(String script)
  {
    try
    {
      run("@" + script, false);
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e.getMessage());
    }
  }

  public void setSQLErrorHandler(StepErrorHandler handler)
  {
    m_handler = handler;
  }

  public void setEchoOn() throws IOException
  {
    m_echo = true;
  }

  // the spool file is created at once
  public void setSpool(String file)
  {
    m_spoolFile = file;
    append(file, null);
  }

  public void spoolOff()
  {
    m_spoolFile = null;
  }

  public void setSqlStepLogging(String fileName)
  {
    m_stepScript = m_loggingFolder + File.separator + fileName;
  }

  public void startup() throws SQLFatalErrorException
  {
    run("startup", true);
  }

  public void startup(String option) throws SQLFatalErrorException
  {
    run("startup " + option, true);
  }

  // 0 = immediate, 1 = abort
  public void shutdown(int mode) throws SQLFatalErrorException, InterruptedException
  {
    run(mode == 1 ? "shutdown abort" : "shutdown immediate", false);
  }

  public void done() throws IOException
  {
    m_db = new DatabaseStandIn(m_sid);
  }

  /**
   * Runs one statement; an error goes to the error handler, or is fatal for a startup.
   */
  private String[] run(String statement, boolean startup) throws SQLFatalErrorException
  {
    String stmt = statement.trim();
    while (stmt.endsWith(";"))
      stmt = stmt.substring(0, stmt.length() - 1).trim();
    writeScript(stmt);
    if (m_scriptMode)
      return new String[0];
    if (m_echo)
      spool(stmt);
    try
    {
      String[] rows = m_db.sql(stmt);
      for (String row : rows)
        spool(row);
      return rows;
    }
    catch (StandInException e)
    {
      if (startup)
      {
        spool(e.getMessage());
        throw new SQLFatalErrorException(e.getMessage());
      }
      failed(e.getMessage());
      return new String[0];
    }
  }

  private void failed(String error) throws SQLFatalErrorException
  {
    spool(error);
    Trace.out("SQLEngine error: " + error);
    if (m_handler != null)
      m_handler.handleError(error);
  }

  private void spool(String line)
  {
    if (m_spoolFile != null)
      append(m_spoolFile, line);
  }

  private void writeScript(String stmt)
  {
    if (m_stepScript == null)
      return;
    String first = stmt.split(" ")[0].toLowerCase();
    boolean plus = stmt.startsWith("@") || PLUS_COMMANDS.contains(first);
    append(m_stepScript, plus ? stmt : stmt + ";");
  }

  private static void append(String file, String line)
  {
    File f = new File(file);
    f.getAbsoluteFile().getParentFile().mkdirs();
    try (Writer w = new FileWriter(f, true))
    {
      if (line != null)
        w.write(line + System.lineSeparator());
    }
    catch (IOException e)
    {
      Trace.out("cannot write " + file + ": " + e.getMessage());
    }
  }
}
