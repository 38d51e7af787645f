package oracle.sysman.assistants.dbca.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.sysman.assistants.util.sqlEngine.SQLEngine;

/**
 * A fresh ORACLE_HOME (with the sample templates) and ORACLE_BASE for each test, and runs of the
 * program through its start.
 */
abstract class BackendTestBase
{
  /**
   * JUnit gives each test a new temporary directory, so files do not carry over between tests.
   */
  @TempDir
  Path m_dir;
  File m_home;
  File m_base;
  String m_output;

  @BeforeEach
  void setUpHome() throws IOException
  {
    m_home = m_dir.resolve("home").toFile();
    m_base = m_dir.resolve("base").toFile();
    new File(m_home, "templates").mkdirs();
    m_base.mkdirs();
    // A relative path, so the tests must run from the project root.
    for (String name : new String[] {"General_Purpose.dbc", "Seed_Database.dfb"})
      Files.copy(Paths.get("src/main/templates", name), new File(m_home, "templates/" + name).toPath());
    // The program runs in this JVM through Host.run, so it sees these properties. Each test
    // overwrites them.
    System.setProperty("ORACLE_HOME", m_home.getPath());
    System.setProperty("ORACLE_BASE", m_base.getPath());
  }

  /**
   * Runs the program with these arguments; keeps what it printed in m_output.
   */
  int run(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      return Host.run(args);
    }
    finally
    {
      // Restored in finally, so a throwing run does not leave System.out captured. m_output is
      // still filled for the assertion messages.
      System.setOut(out);
      m_output = buffer.toString();
    }
  }

  /**
   * Creates the container database ORCL from the sample template, SYS's password pw.
   */
  void createDatabase()
  {
    assertEquals(0, run("-silent", "-createDatabase", "-templateName", "General_Purpose.dbc", "-gdbName", "ORCL",
                        "-sysPassword", "pw", "-createAsContainerDatabase", "true"), m_output);
  }

  /**
   * Runs the program with these arguments and more.
   */
  int run(String[] args, String... more)
  {
    // For example, {"-a"} plus "b", "c" gives {"-a", "b", "c"}.
    String[] all = Arrays.copyOf(args, args.length + more.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    return run(all);
  }

  /**
   * Runs an operation that must succeed on ORCL and returns the new part of its step log.
   */
  String runForLog(String stepLog, String[] args, String... more) throws IOException
  {
    File log = logFile("ORCL", stepLog);
    // Deleting first means the text read comes from this run only. If the run writes no log,
    // reading it throws.
    log.delete();
    assertEquals(0, run(args, more), m_output);
    return read(log);
  }

  /**
   * Lists ORCL as a running database resource of the cluster stand-in.
   */
  void registerClusterDatabase() throws IOException
  {
    // Files.write does not create folders, so m_home/dbs must already exist.
    Files.write(new File(m_home, "dbs/standin_cluster.properties").toPath(),
                Arrays.asList("db.ORCL.state=running", "db.ORCL.nodes=n1,n2", "db.ORCL.services=svc1"));
  }

  void createPDB(String name, String... more)
  {
    // Extra arguments are appended after the fixed ones.
    assertEquals(0, run(new String[] {"-silent", "-createPluggableDatabase", "-sourceDB", "ORCL", "-sysPassword", "pw",
                                      "-pdbName", name, "-pdbAdminUserName", "admin", "-pdbAdminPassword", "apw"},
                        more), m_output);
  }

  /**
   * A query on ORCL as SYS, through the program's own engine.
   */
  String[] query(String sql) throws Exception
  {
    // Opens its own connection, separate from any run of the program.
    SQLEngine engine = new SQLEngine("ORCL", m_base.getPath());
    engine.connect("SYS", "pw", "SYSDBA");
    return engine.executeQuery(sql);
  }

  File logFile(String db, String name)
  {
    return new File(m_base, "cfgtoollogs/backend/" + db + "/" + name);
  }

  String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()));
  }
}
