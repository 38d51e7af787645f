/*
 * Creates ORCL from the sample template and checks the files, logs and database state this leaves.
 * A scripts-only run for SCR must then write the scripts without creating anything. Files are
 * looked up under ORACLE_BASE's oradata folder and under the backend log folder that the base
 * class sets up.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Creating a database from the sample template's backup set, or only its scripts.
 */
class CreateDatabaseTest extends BackendTestBase
{
  @Test
  void createsTheDatabaseFromTheTemplate() throws Exception
  {
    createDatabase();
    File data = new File(m_base, "oradata/ORCL");
    // The template's backup set is duplicated into oradata/ORCL, giving the datafiles, the seed's
    // files and two redo logs.
    for (String name : new String[] {"system01.dbf", "sysaux01.dbf", "undotbs01.dbf", "users01.dbf", "temp01.dbf",
                                     "pdbseed/system01.dbf", "pdbseed/temp01.dbf", "redo01.log", "redo02.log"})
      assertTrue(new File(data, name).exists(), name);
    // Only two redo log groups remain, and the log shows group 3 dropped after the duplicate; no
    // spfile and no temporary init file are left behind.
    assertFalse(new File(data, "redo03.log").exists());
    assertFalse(new File(data, "redo04.log").exists());
    assertFalse(new File(m_home, "dbs/spfileORCL.ora").exists());
    assertFalse(logFile("ORCL", "initORCL_temp.ora").exists());
    String log = read(logFile("ORCL", "RmanDuplicateFromBakcupSetStep.log"));
    assertTrue(log.contains("duplicate database 'SEEDDATA' to 'ORCL'"), log);
    assertTrue(log.contains("alter database drop logfile group 3"), log);

    // After startup, v$logfile lists two members, and the seed has con_id 2 and is open read only.
    query("startup");
    assertEquals(2, query("select member from v$logfile").length);
    assertEquals("2|PDB$SEED|READ ONLY", query("select con_id||'|'||name||'|'||open_mode from v$pdbs")[0]);
  }

  @Test
  void generatesTheScriptsOnly() throws Exception
  {
    assertEquals(0, run("-silent", "-generateScripts", "-templateName", "General_Purpose.dbc", "-gdbName", "SCR",
                        "-sysPassword", "pw", "-createAsContainerDatabase", "true"), m_output);
    assertFalse(new File(m_base, "oradata").exists());
    assertFalse(new File(m_home, "dbs/standin_SCR.properties").exists());
    String script = read(logFile("SCR", "RmanDuplicateFromBakcupSetStep.sql"));
    assertTrue(script.contains("startup nomount") && script.contains("rmanDuplicateFromBackupSet.sql &&sysPassword"),
               script);
    String duplicate = read(logFile("SCR", "rmanDuplicateFromBackupSet.sql"));
    // The duplicate script renames each of the template's seven datafiles.
    for (int file : new int[] {1, 2, 3, 4, 5, 6, 7})
      assertTrue(duplicate.contains("set newname for datafile " + file + " to '"), duplicate);
    assertTrue(duplicate.contains("duplicate database 'SEEDDATA' to 'SCR'"), duplicate);
  }
}
