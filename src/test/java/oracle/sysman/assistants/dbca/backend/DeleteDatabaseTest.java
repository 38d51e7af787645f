package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Shutting down and dropping a database.
 */
class DeleteDatabaseTest extends BackendTestBase
{
  private File m_state;

  @BeforeEach
  void createOrcl()
  {
    createDatabase();
    m_state = new File(m_home, "dbs/standin_ORCL.properties");
  }

  /**
   * The SYSDBA credentials go first and extra arguments are appended after them. A repeated option
   * such as -sysDBAPassword then appears twice, and the wrong-password test expects the later
   * value to count.
   */
  private int delete(String... more)
  {
    return run(new String[] {"-silent", "-deleteDatabase", "-sourceDB", "ORCL", "-sysDBAUserName", "sys",
                             "-sysDBAPassword", "pw"}, more);
  }

  private String log() throws Exception
  {
    return read(logFile("ORCL", "ShutdownInst.log"));
  }

  @Test
  void dropsAnOpenDatabaseAndItsConsoleRegistration() throws Exception
  {
    // A PDB and a console registration are added so that the drop must remove the PDB's files and
    // the registration line too.
    createPDB("PDB1");
    File console = new File(m_home, "dbs/standin_em.properties");
    Files.write(console.toPath(), Arrays.asList("ORCL=registered"));
    assertEquals(0, delete(), m_output);
    assertFalse(m_state.exists());
    for (String name : new String[] {"system01.dbf", "temp01.dbf", "redo01.log", "pdbseed/system01.dbf",
                                     "PDB1/system01.dbf"})
      assertFalse(new File(m_base, "oradata/ORCL/" + name).exists(), name);
    // The instance is mounted with restricted session in one run block before the drop.
    assertTrue(log().contains("run {\nstartup mount;\nalter system enable restricted session;\n}"), log());
    assertTrue(log().contains("drop database noprompt"), log());
    assertFalse(read(console).contains("ORCL="));
  }

  @Test
  void clusterDeleteStopsTheInstanceThroughTheCluster() throws Exception
  {
    registerClusterDatabase();
    assertEquals(0, delete("-nodelist", "ORCL1,ORCL2"), m_output);
    assertFalse(m_output.contains("ORA-"), m_output);
    assertFalse(m_state.exists());
    assertFalse(new File(m_base, "oradata/ORCL/system01.dbf").exists());
  }

  @Test
  void wrongPasswordDropsNothing() throws Exception
  {
    // A failed login returns 1 and leaves the state file, so nothing was dropped.
    assertEquals(1, delete("-sysDBAPassword", "wrong"));
    assertTrue(m_output.contains("Invalid user name or password"), m_output);
    assertTrue(m_state.exists());
  }

  @Test
  void backupToolFailureFallsBackToTheSqlDrop() throws Exception
  {
    // the backup tool logs in with -sysPassword, the SQL session with the SYSDBA credentials
    assertEquals(0, delete("-sysPassword", "wrong"), m_output);
    // The backup tool's login error is logged, and the SQL path still mounts and drops the
    // database.
    assertTrue(log().contains("ORA-01017"), log());
    assertTrue(log().contains("startup mount") && log().contains("DROP DATABASE"), log());
    assertFalse(m_state.exists());
    assertFalse(new File(m_base, "oradata/ORCL/system01.dbf").exists());
  }

  @Test
  void archivedLogsAreDeletedOnlyWhenAsked() throws Exception
  {
    // Appending to the state file puts ORCL in ARCHIVELOG mode. With both force flags, archived
    // logs, backup sets and copies are deleted in that order.
    Files.write(m_state.toPath(), Arrays.asList("logmode=ARCHIVELOG"), StandardOpenOption.APPEND);
    assertEquals(0, delete("-forceArchiveLogDeletion", "true", "-forceDeleteDataBackupSetAndDataCopy", "true"));
    assertTrue(log().contains("delete force noprompt archivelog all;\ndelete force noprompt backupset;\n"
                              + "delete force noprompt copy;"), log());
    assertFalse(m_state.exists());

    // This fresh ORCL lacks the appended mode line. Deleting the old log leaves only the second
    // run's output to check.
    createDatabase();
    logFile("ORCL", "ShutdownInst.log").delete();
    assertEquals(0, delete("-forceArchiveLogDeletion", "true"));
    assertFalse(log().contains("archivelog"), log());
  }
}
