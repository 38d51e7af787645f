/*
 * Creates PDBs in ORCL from the seed and by cloning, and checks each PDB's open mode, files and
 * plug log. A cold clone must open the source read only and then return it to read write. A
 * database in ARCHIVELOG mode with local undo clones without touching the source. Failures must
 * leave the container's PDB list unchanged.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Creating pluggable databases from the seed and from another PDB.
 */
class PlugDatabaseTest extends BackendTestBase
{
  /**
   * Compares names without regard to case and takes the first row, which is the PDB's open mode.
   */
  private String openMode(String pdb) throws Exception
  {
    return query("select open_mode from v$pdbs where upper(name) = upper('" + pdb + "')")[0];
  }

  @Test
  void createsFromTheSeedAndClones() throws Exception
  {
    createDatabase();
    createPDB("PDB1");
    assertEquals("READ WRITE", openMode("PDB1"));
    assertTrue(new File(m_base, "oradata/ORCL/PDB1/system01.dbf").exists());
    // Each PDB gets its own plug log, plug_<name>.log, and its datafiles go under
    // oradata/ORCL/<name>.
    assertTrue(read(logFile("ORCL", "plug_PDB1.log")).contains("CREATE PLUGGABLE DATABASE \"PDB1\" ADMIN USER"));

    createPDB("PDB2", "-sourcePDB", "PDB1");
    String log = read(logFile("ORCL", "plug_PDB2.log"));
    // The source is switched to read only for the copy and back to READ WRITE afterwards.
    assertTrue(log.contains("alter pluggable database \"PDB1\" open read only"), log);
    assertTrue(log.contains("alter pluggable database \"PDB1\" open READ WRITE"), log);
    assertEquals("READ WRITE", openMode("PDB1"));
    assertEquals("READ WRITE", openMode("PDB2"));
    assertTrue(new File(m_base, "oradata/ORCL/PDB2/sysaux01.dbf").exists());
  }

  @Test
  void hotCloneLeavesTheSourceOpen() throws Exception
  {
    createDatabase();
    createPDB("PDB1");
    Files.write(new File(m_home, "dbs/standin_ORCL.properties").toPath(),
                Arrays.asList("logmode=ARCHIVELOG", "localundo=TRUE"), StandardOpenOption.APPEND);
    createPDB("PDB2", "-sourcePDB", "PDB1");
    String log = read(logFile("ORCL", "plug_PDB2.log"));
    assertFalse(log.contains("alter pluggable database \"PDB1\""), log);
    assertEquals("READ WRITE", openMode("PDB2"));
  }

  @Test
  void cloneWithExtendedStringsReturnsToTheRoot() throws Exception
  {
    createDatabase();
    createPDB("PDB1");
    // Extended max_string_size must not make the clone fail; both PDBs end read write and no ORA-
    // error is printed.
    Files.write(new File(m_home, "dbs/standin_ORCL.properties").toPath(),
                Arrays.asList("param.max_string_size=EXTENDED"), StandardOpenOption.APPEND);
    createPDB("PDB2", "-sourcePDB", "PDB1");
    assertFalse(m_output.contains("ORA-"), m_output);
    assertEquals("READ WRITE", openMode("PDB1"));
    assertEquals("READ WRITE", openMode("PDB2"));
  }

  @Test
  void existingNameAndMissingAdminFail() throws Exception
  {
    createDatabase();
    createPDB("PDB1");
    // Reusing the name PDB1 fails with ORA-65012 and returns 1.
    assertEquals(1, run("-silent", "-createPluggableDatabase", "-sourceDB", "ORCL", "-sysPassword", "pw",
                        "-pdbName", "PDB1", "-pdbAdminUserName", "admin", "-pdbAdminPassword", "apw"));
    assertTrue(m_output.contains("ORA-65012"), m_output);
    // Leaving out the admin user fails before any folder is made for PDB2.
    assertEquals(1, run("-silent", "-createPluggableDatabase", "-sourceDB", "ORCL", "-sysPassword", "pw",
                        "-pdbName", "PDB2"));
    assertTrue(m_output.contains("admin user name and password are required"), m_output);
    assertFalse(new File(m_base, "oradata/ORCL/PDB2").exists());
    // Only the seed and PDB1 remain, with con_ids 2 and 3.
    assertArrayEquals(new String[] {"2|PDB$SEED|READ ONLY", "3|PDB1|READ WRITE"},
                      query("select con_id||'|'||name||'|'||open_mode from v$pdbs"));
  }
}
