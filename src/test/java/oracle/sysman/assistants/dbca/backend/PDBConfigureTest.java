/*
 * Configures PDB1 of ORCL through the program's PDB configuration operation and checks the
 * commands in its log and the resulting state. Each test starts with ORCL and PDB1 created.
 * configure() returns only what the run added to PDBConfigure.log, because runForLog deletes the
 * log first, so two calls in one test are checked separately.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Configuring a pluggable database: console express port, directory registration, label security
 * and the data vault.
 */
class PDBConfigureTest extends BackendTestBase
{
  /**
   * The data vault owner and account manager with their passwords, reused by the tests that
   * configure more than once.
   */
  private static final String[] DV = {"-dvConfiguration", "true", "-dvUserName", "dvo", "-dvUserPassword", "dpw",
                                      "-dvAccountManagerName", "dvm", "-dvAccountManagerPassword", "mpw"};

  @BeforeEach
  void createPDB1()
  {
    createDatabase();
    createPDB("PDB1");
  }

  private String configure(String... more) throws Exception
  {
    return runForLog("PDBConfigure.log", new String[] {"-silent", "-configurePluggableDatabase", "-sourceDB", "ORCL",
                                                       "-sysPassword", "pw", "-pdbName", "PDB1"}, more);
  }

  private String directory() throws Exception
  {
    File file = new File(m_home, "dbs/standin_directory.properties");
    return file.exists() ? read(file) : "";
  }

  @Test
  void expressPortAndDirectoryRegistration() throws Exception
  {
    // OID registration sets password access without the AD-only SASL parameter. The express port
    // is 5500, and the sample schema's directory script runs.
    String log = configure("-emConfiguration", "DBEXPRESS", "-registerWithDirService", "true",
                           "-dirServiceType", "OID", "-sampleSchema", "true");
    assertTrue(log.contains("SETHTTPSPORT(5500)"), log);
    assertTrue(log.contains("demo/schema/mk_dir.sql"), log);
    assertTrue(log.contains("ALTER SYSTEM SET ldap_directory_access='PASSWORD'"), log);
    assertFalse(log.contains("_ldap_config_ssl_for_sasl_md5"), log);
    // The registration is recorded as PDB1.ORCL, the PDB qualified by its container.
    assertTrue(directory().contains("PDB1.ORCL=registered"));
    assertTrue(Arrays.asList(query("select name||'='||value from v$parameter")).contains("ldap_directory_access=PASSWORD"));

    // AD registration switches the session into PDB1 before setting the SASL parameter.
    log = configure("-registerWithDirService", "true", "-dirServiceType", "AD");
    assertTrue(log.contains("ALTER SESSION SET CONTAINER = \"PDB1\"") &&
               log.contains("ALTER SYSTEM SET \"_ldap_config_ssl_for_sasl_md5\"=TRUE"), log);
  }

  @Test
  void labelSecurityAndDataVault() throws Exception
  {
    List<String> args = new ArrayList<String>(Arrays.asList("-olsConfiguration", "true", "-enableOLS", "true",
                                                            "-enableDV", "true"));
    args.addAll(Arrays.asList(DV));
    String log = configure(args.toArray(new String[0]));
    assertTrue(log.contains("exec LBACSYS.CONFIGURE_OLS") && log.contains("ENABLE_OLS"), log);
    // The owner and manager are created as quoted upper-case users, and the owner connects through
    // localhost:1521 to PDB1.
    assertTrue(log.contains("create user \"DVO\"") && log.contains("create user \"DVM\""), log);
    assertTrue(log.contains("connect DVO/&&dvoPassword@//localhost:1521/PDB1"), log);
    // With -enableDV the PDB is closed after enabling, and no sync_pdb runs on this first pass.
    assertTrue(log.contains("ENABLE_DV") && log.contains("alter pluggable database \"PDB1\" close immediate"), log);
    assertFalse(log.contains("sync_pdb"), log);

    // Repeating with the users already present creates none of them and runs sync_pdb before
    // CONFIGURE_DV; PDB1 ends read write.
    log = configure(DV);
    assertFalse(log.contains("create user"), log);
    assertTrue(log.indexOf("sync_pdb") < log.indexOf("CONFIGURE_DV"), log);
    assertEquals("READ WRITE", query("select open_mode from v$pdbs where upper(name) = upper('PDB1')")[0]);
  }

  @Test
  void missingAccountManagerIsCreatedAlone() throws Exception
  {
    // A first run creates only the owner, so the second run must create the manager alone and then
    // sync.
    configure("-dvConfiguration", "true", "-dvUserName", "dvo", "-dvUserPassword", "dpw");
    String log = configure(DV);
    assertFalse(log.contains("create user \"DVO\""), log);
    assertTrue(log.contains("create user \"DVM\"") && log.contains("sync_pdb"), log);
  }
}
