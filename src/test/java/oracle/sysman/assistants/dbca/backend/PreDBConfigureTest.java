/*
 * Runs the program's database configuration on ORCL, with PDB1 created first, and checks the
 * commands in preDBConfigure.log and the resulting parameters. Tests that call useSpfile first run
 * against an spfile-started instance; the others use the pfile in ORACLE_HOME/dbs, and the
 * expected commands differ between the two. Changes that need a restart must save the PDBs' open
 * state before shutdown and discard it after startup, so PDB1 comes back read write.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;

/**
 * Preparing an existing container database for reconfiguration: directory, shared server, restart.
 */
class PreDBConfigureTest extends BackendTestBase
{
  @BeforeEach
  void createPDB1()
  {
    createDatabase();
    createPDB("PDB1");
  }

  private String configure(String... more) throws Exception
  {
    return runForLog("preDBConfigure.log", new String[] {"-silent", "-configureDatabase", "-sourceDB", "ORCL",
                                                         "-sysPassword", "pw"}, more);
  }

  // restarts ORCL with an spfile made from its parameters
  private void useSpfile() throws Exception
  {
    // The current v$parameter rows, one name=value line each, become the pfile that the spfile is
    // made from. The restart after it puts the instance on that spfile.
    File pfile = new File(m_home, "pfile.ora");
    java.nio.file.Files.write(pfile.toPath(), Arrays.asList(query("select name||'='||value from v$parameter")));
    SQLEngine engine = new SQLEngine("ORCL", m_base.getPath());
    engine.connect("SYS", "pw", "SYSDBA");
    engine.executeSql("create spfile from pfile='" + pfile + "'");
    engine.shutdown(0);
    engine.startup();
  }

  /**
   * Parameters as name=value strings, for checking what a run left in effect.
   */
  private List<String> parameters() throws Exception
  {
    return Arrays.asList(query("select name||'='||value from v$parameter"));
  }

  @Test
  void sharedServerOnAnSpfileDatabase() throws Exception
  {
    useSpfile();
    // Both values are set with ALTER SYSTEM, and the instance then restarts, with shutdown logged
    // before startup.
    String log = configure("-initParams", "shared_servers=2,dispatchers=(PROTOCOL=TCP)");
    assertTrue(log.contains("alter pluggable database all save state"), log);
    assertTrue(log.contains("ALTER SYSTEM SET dispatchers='(PROTOCOL=TCP)'"), log);
    assertTrue(log.contains("ALTER SYSTEM SET shared_servers=2"), log);
    assertTrue(log.indexOf("shutdown immediate") < log.indexOf("startup"), log);
    assertTrue(log.contains("alter pluggable database all discard state"), log);
    assertTrue(parameters().contains("shared_servers=2"));
    // PDB1 is open read write again after the restart, thanks to the saved state.
    assertEquals("READ WRITE", query("select open_mode from v$pdbs where upper(name) = upper('PDB1')")[0]);
  }

  @Test
  void dispatchersAloneResetSharedServers() throws Exception
  {
    useSpfile();
    // Dispatchers given without shared_servers make the run reset shared_servers instead of
    // setting it.
    String log = configure("-initParams", "dispatchers=(PROTOCOL=TCP)");
    assertTrue(log.contains("ALTER SYSTEM RESET shared_servers"), log);
  }

  @Test
  void directoryRegistrationOnAPfileDatabase() throws Exception
  {
    // On the pfile database the AD parameter is set without ldap_directory_sysauth. The restart
    // names the pfile, which now holds password access.
    String log = configure("-registerWithDirService", "true", "-dirServiceType", "AD");
    assertTrue(log.contains("\"_ldap_config_ssl_for_sasl_md5\"=TRUE"), log);
    assertFalse(log.contains("ldap_directory_sysauth"), log);
    assertTrue(log.contains("startup pfile='" + m_home + "/dbs/initORCL.ora'"), log);
    assertTrue(read(new File(m_home, "dbs/initORCL.ora")).contains("ldap_directory_access=PASSWORD"));
    assertTrue(read(new File(m_home, "dbs/standin_directory.properties")).contains("ORCL=registered"));
  }

  @Test
  void directoryRegistrationOnAnSpfileDatabase() throws Exception
  {
    useSpfile();
    String log = configure("-registerWithDirService", "true", "-dirServiceType", "AD");
    // On the spfile database sysauth is set with SCOPE=SPFILE and shows in v$parameter after the
    // restart.
    assertTrue(log.contains("ALTER SYSTEM SET ldap_directory_sysauth='YES' SCOPE=SPFILE"), log);
    assertTrue(parameters().contains("ldap_directory_sysauth=YES"));
  }

  @Test
  void clusterReconfigureThenDelete() throws Exception
  {
    registerClusterDatabase();
    configure("-initParams", "shared_servers=2", "-nodelist", "ORCL1,ORCL2");
    assertTrue(parameters().contains("shared_servers=2"));
    assertEquals(0, run("-silent", "-deleteDatabase", "-sourceDB", "ORCL", "-sysDBAUserName", "sys",
                        "-sysDBAPassword", "pw", "-nodelist", "ORCL1,ORCL2"), m_output);
    assertFalse(m_output.contains("ORA-"), m_output);
    assertFalse(new File(m_home, "dbs/standin_ORCL.properties").exists());
    assertFalse(new File(m_base, "oradata/ORCL/system01.dbf").exists());
  }

  @Test
  void nothingToRestart() throws Exception
  {
    // OID registration sets password access, and the log has no shutdown, so no restart was done.
    String log = configure("-registerWithDirService", "true", "-dirServiceType", "OID");
    assertTrue(log.contains("ldap_directory_access='PASSWORD'"), log);
    assertFalse(log.contains("shutdown"), log);
    assertTrue(read(new File(m_home, "dbs/standin_directory.properties")).contains("ORCL=registered"));
  }
}
