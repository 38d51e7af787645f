/*
 * Each test starts from database ORCL holding PDB1 and unplugs PDB1 through the unplug helper with
 * one -archiveType: TAR, RMAN or NONE. Three tests then plug the result back in and expect it as
 * con_id 3, open READ WRITE, in the second row of v$pdbs. The fourth test closes PDB1 first and
 * checks that the error this causes is logged but does not fail the unplug. All of them share the
 * archive folder set before each test.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Unplugging a PDB into a tar archive, backup pieces or its own files, and plugging each back.
 */
class UnplugDatabaseTest extends BackendTestBase
{
  /**
   * A folder under the test's m_dir that receives the archive, backup pieces and manifest; it is
   * set again before each test.
   */
  private String m_archive;

  @BeforeEach
  void createPDB1()
  {
    createDatabase();
    createPDB("PDB1");
    m_archive = m_dir.resolve("archive").toString();
  }

  private int unplug(String... more)
  {
    // The fixed options name ORCL, the SYS password and PDB1, and each test's own options follow
    // as a second array.
    return run(new String[] {"-silent", "-unplugDatabase", "-sourceDB", "ORCL", "-sysPassword", "pw",
                             "-pdbName", "PDB1"}, more);
  }

  private String[] pdbs() throws Exception
  {
    // Each row is con_id|name|open_mode, so a row can be compared as one string, such as
    // "3|PDB9|READ WRITE".
    return query("select con_id||'|'||name||'|'||open_mode from v$pdbs");
  }

  @Test
  void tarArchiveHoldsManifestAndDatafiles() throws Exception
  {
    assertEquals(0, unplug("-archiveType", "TAR", "-pdbArchiveFile", m_archive + "/pdb1.tar.gz"), m_output);
    List<String> entries = new ArrayList<String>();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(
        new FileInputStream(m_archive + "/pdb1.tar.gz"))))
    {
      for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry())
        entries.add(e.getName());
    }
    // The archive must hold the manifest ORCL_PDB1.xml beside the three datafiles, each stored
    // under its base name.
    assertTrue(entries.contains("ORCL_PDB1.xml") && entries.contains("system01.dbf")
               && entries.contains("sysaux01.dbf") && entries.contains("undotbs01.dbf"), entries.toString());
    // The unplug log must name a file in the archive folder whose name begins with ORCL_.
    assertTrue(read(logFile("ORCL", "unplugDatabase.log")).contains("unplug into '" + m_archive + "/ORCL_"));
    // Only one row is left in v$pdbs, so PDB1 is no longer listed.
    assertEquals(1, pdbs().length);

    // Plugging from the tar gives PDB9 container id 3 and puts its datafiles under
    // oradata/ORCL/PDB9.
    createPDB("PDB9", "-createPDBFrom", "FILEARCHIVE", "-pdbArchiveFile", m_archive + "/pdb1.tar.gz");
    assertEquals("3|PDB9|READ WRITE", pdbs()[1]);
    assertTrue(new File(m_base, "oradata/ORCL/PDB9/system01.dbf").exists());
  }

  @Test
  void backupPiecesWithParallelism() throws Exception
  {
    assertEquals(0, unplug("-archiveType", "RMAN", "-pdbArchiveFile", m_archive + "/pdb1.dfb",
                           "-pdbMetadataFile", m_archive + "/pdb1.xml", "-rmanParallelism", "2"), m_output);
    // With parallelism 2 there are two pieces, the archive name followed by 1 and by 2, and PDB1's
    // datafiles are gone from oradata.
    assertTrue(new File(m_archive, "pdb1.dfb1").exists() && new File(m_archive, "pdb1.dfb2").exists());
    assertFalse(new File(m_base, "oradata/ORCL/PDB1/system01.dbf").exists());

    // The %s in the backup file name marks where the two piece names, pdb1.dfb1 and pdb1.dfb2,
    // differ.
    createPDB("PDB9", "-createPDBFrom", "RMANBACKUP", "-pdbBackUpfile", m_archive + "/pdb1.dfb%s",
              "-pdbMetadataFile", m_archive + "/pdb1.xml");
    assertEquals("3|PDB9|READ WRITE", pdbs()[1]);
    // No datafile copies may remain registered once the PDB is restored from the pieces.
    assertEquals("0", query("select count(*) from v$datafile_copy")[0]);
    assertTrue(new File(m_base, "oradata/ORCL/PDB9/sysaux01.dbf").exists());
  }

  @Test
  void keptFilesPlugBackFromTheManifest() throws Exception
  {
    // NONE leaves PDB1's datafiles in place and writes only the manifest.
    assertEquals(0, unplug("-archiveType", "NONE", "-pdbMetadataFile", m_archive + "/pdb1.xml"), m_output);
    assertTrue(new File(m_base, "oradata/ORCL/PDB1/system01.dbf").exists());
    assertEquals(1, pdbs().length);

    // The name PDB1 can be used again because the unplugged PDB is no longer listed; only the
    // manifest is passed.
    createPDB("PDB1", "-createPDBFrom", "USINGXML", "-pdbMetadataFile", m_archive + "/pdb1.xml");
    assertEquals("3|PDB1|READ WRITE", pdbs()[1]);
  }

  @Test
  void alreadyClosedPDBIsUnplugged() throws Exception
  {
    // PDB1 is already closed when the unplug starts.
    query("alter pluggable database \"PDB1\" close immediate");
    assertEquals(0, unplug("-archiveType", "NONE", "-pdbMetadataFile", m_archive + "/pdb1.xml"), m_output);
    // The ORA-65020 error met on the closed PDB must appear in the log only, not in the output,
    // and the unplug must still return 0.
    assertFalse(m_output.contains("ORA-"), m_output);
    assertTrue(read(logFile("ORCL", "unplugDatabase.log")).contains("ORA-65020"));
    assertTrue(new File(m_archive, "pdb1.xml").exists());
    assertEquals(1, pdbs().length);
  }
}
