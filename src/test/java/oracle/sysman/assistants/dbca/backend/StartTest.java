/*
 * Checks the command-line entry point through BackendTestBase's run. Bad or incomplete argument
 * lists must return status 1 and print the usage. A silent delete of a database that does not
 * exist must still run the shutdown step, print progress, report that the instance could not be
 * started and write that step's log file.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The program's start: the usage, and an operation run through the step framework.
 */
class StartTest extends BackendTestBase
{
  @Test
  void wrongCommandLinesPrintTheUsage()
  {
    // The rows are no arguments, an unknown flag, a delete with no source database, -sourceDB with
    // no value, and a pluggable-database operation given only a source database.
    String[][] lines = {{}, {"-silent", "-noSuchFlag", "x"}, {"-silent", "-deleteDatabase"},
                        {"-silent", "-deleteDatabase", "-sourceDB"}, {"-silent", "-configurePluggableDatabase", "-sourceDB", "ORCL"}};
    for (String[] line : lines)
    {
      assertEquals(1, run(line));
      assertTrue(m_output.contains("Usage:"), m_output);
    }
  }

  @Test
  void deleteOfAMissingDatabaseRunsTheStepAndAsks() throws Exception
  {
    int status = run("-silent", "-deleteDatabase", "-sourceDB", "NODB", "-sysDBAUserName", "sys",
                     "-sysDBAPassword", "x");
    assertEquals(0, status, m_output);
    assertTrue(m_output.contains(DBCAStepID.getString("SHUTDOWN_INSTANCE")), m_output);
    assertTrue(m_output.contains("% complete"), m_output);
    assertTrue(m_output.contains("The instance NODB could not be started"), m_output);
    assertTrue(logFile("NODB", "ShutdownInst.log").exists());
  }
}
