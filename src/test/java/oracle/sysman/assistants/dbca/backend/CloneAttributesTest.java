/*
 * Exercises CloneAttributes directly: validation reporting, tablespace and datafile lookups, the
 * naming rules for datafiles, template jars and backup control files, and downloaded-jar and URL
 * handling. A recording MessageHandler collects every message that validation shows, so the tests
 * can check how many were shown and what they say. Most tests need only the in-memory object. One
 * creates ORCL first, because the compressed-name check takes the running Host.
 */
package oracle.sysman.assistants.dbca.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;

/**
 * A template's clone attributes, used as the template-building code uses them.
 */
class CloneAttributesTest extends BackendTestBase
{
  /**
   * Filled by m_handler; a test clears it before reusing the handler for a second check.
   */
  private final List<String> m_messages = new ArrayList<String>();

  private final MessageHandler m_handler = new MessageHandler()
  {
    public void showMessage(String message)
    {
      m_messages.add(message);
    }

    // The answering form also records the message and replies 0, so every question that validation
    // asks in these tests gets that same answer.
    public int showMessage(String message, int a, int b, int c)
    {
      m_messages.add(message);
      return 0;
    }
  };

  /**
   * Builds a datafile entry through its public fields; the name may be left null or empty so that
   * the naming rules can be tested.
   */
  private static CloneDataFileAttributes datafile(String id, String tablespace, String name)
  {
    CloneDataFileAttributes df = new CloneDataFileAttributes();
    df.m_ID = id;
    df.m_tblSpace = tablespace;
    df.m_name = name;
    return df;
  }

  /**
   * Four datafiles over two tablespaces, interleaved, with one null and one empty name; ids 1 to 4
   * are the lookup keys in the tests below.
   */
  private CloneAttributes twoTablespaces()
  {
    CloneAttributes clone = new CloneAttributes();
    clone.m_datafiles.add(datafile("1", "SYSTEM", "system01.dbf"));
    clone.m_datafiles.add(datafile("2", "USERS", null));
    clone.m_datafiles.add(datafile("3", "SYSTEM", ""));
    clone.m_datafiles.add(datafile("4", "USERS", "users02.dbf"));
    return clone;
  }

  @Test
  void validationShowsAllFailuresOnce()
  {
    CloneAttributes clone = new CloneAttributes();
    // A blank SID counts as empty, as the expected message shows, and the user name is left unset.
    clone.m_sourceDB_SID = " ";
    clone.m_jarFileLocation = "";
    // All three failures arrive in a single message, so validation collects them before showing
    // anything.
    assertFalse(clone.validate(m_handler));
    assertEquals(1, m_messages.size());
    String message = m_messages.get(0);
    assertTrue(message.contains("The SID is empty.") && message.contains("The user name is empty.")
               && message.contains("The location of the template's datafiles is empty."), message);

    m_messages.clear();
    clone.m_sourceDB_SID = "ORCL";
    clone.m_jarFileLocation = "/t";
    // With SID and location filled, the VALIDATE_ALL_DBA_USER mask passes even with no user name.
    // The default check below also requires a password once a user is given.
    assertTrue(clone.validate(CloneAttributes.VALIDATE_ALL_DBA_USER, m_handler));
    clone.m_sysUserName = "sys";
    assertFalse(clone.validate(m_handler));
    assertEquals("The password is empty.", m_messages.get(0).trim());
  }

  @Test
  void unknownSidIsNamedOnWindows()
  {
    String os = System.getProperty("os.name");
    // The os.name and oratab properties are set only for this test and restored in the finally
    // block, so the other tests see the real platform.
    System.setProperty("os.name", "Windows 10");
    System.setProperty("oratab", new File(m_home, "oratab").getPath());
    try
    {
      CloneAttributes clone = new CloneAttributes();
      clone.m_sourceDB_SID = "NOSID";
      // Under the pretended Windows platform an unknown SID fails validation, with a message that
      // names it.
      assertFalse(clone.validate(CloneAttributes.VALIDATE_SID, m_handler));
      assertEquals("The SID NOSID does not exist on this system.", m_messages.get(0).trim());
    }
    finally
    {
      System.setProperty("os.name", os);
      System.clearProperty("oratab");
    }
  }

  @Test
  void tablespaceLookupsIgnoreCaseWhereTheCodeSays()
  {
    CloneAttributes clone = twoTablespaces();
    // Each name comes back once, in first-seen order, although the datafiles interleave SYSTEM and
    // USERS.
    assertArrayEquals(new String[] {"SYSTEM", "USERS"}, clone.getTablespaceNames());
    // The tablespace lookup ignores case: users finds both USERS files.
    assertEquals(2, clone.getDatafileAttributes("users").length);
    assertEquals("4", clone.getDatafileAttributesById("4").m_ID);
    CloneDataFileAttributes replaced = datafile("4", "users", "other.dbf");
    // Replacing with a datafile whose tablespace is written in lower case leaves id 4 unchanged,
    // so this replacement does not match across case.
    clone.setDatafileAttributes(replaced);
    assertEquals("users02.dbf", clone.getDatafileAttributesById("4").m_name);
    // Mode 0 with folder /data makes users02.dbf reachable as /data/users02.dbf. The path lookup
    // is case-sensitive, so the upper-case form finds nothing.
    clone.updateCloneAttributes(0, "/data");
    assertEquals("USERS", clone.getTablespaceName("/data/users02.dbf"));
    assertNull(clone.getTablespaceName("/data/USERS02.DBF"));
  }

  @Test
  void namesFollowTheRules()
  {
    CloneAttributes clone = twoTablespaces();
    // Mode 1 names the nameless datafiles from their tablespace and a two-digit number. Datafile 2
    // becomes USERS02 under /data/{DB_UNIQUE_NAME}, while the empty-named datafile 3 gets the bare
    // name SYSTEM03.dbf.
    clone.updateCloneAttributes(1, "/data");
    CloneDataFileAttributes users = clone.getDatafileAttributesById("2");
    assertEquals("/data/{DB_UNIQUE_NAME}/USERS02.dbf", users.getName());
    assertEquals("SYSTEM03.dbf", clone.getDatafileAttributesById("3").m_name);
    // Spaces in a template name become underscores, and .dfb is appended.
    assertEquals("My_DB.dfb", CloneAttributes.getJarFileName("My DB"));

    createDatabase();
    Host host = Host.getInstance();
    // With the running database, an 8192-byte block size leaves the name as it is, and 16384
    // inserts _16k before the extension.
    assertEquals("sys.dbf", CloneAttributes.getCompressedFileName("sys.dbf", 8192, host));
    assertEquals("sys_16k.dbf", CloneAttributes.getCompressedFileName("sys.dbf", 16384, host));

    clone.m_jarFileLocation = "/t/";
    clone.m_jarFileName = "Seed.dfb";
    // The .dfb extension is swapped for .ctl. A name that is only .dfb, with an empty location,
    // keeps it and gets .ctl appended.
    assertEquals("/t/Seed.ctl", clone.getBackupControlfileName());
    clone.m_jarFileLocation = "";
    clone.m_jarFileName = ".dfb";
    assertEquals(".dfb.ctl", clone.getBackupControlfileName());
  }

  @Test
  void downloadedJarsAndUrls() throws Exception
  {
    CloneAttributes clone = new CloneAttributes();
    File jar = new File(m_home, "dl.dfb");
    jar.createNewFile();
    // A registered download is deleted from disk by removeDownloadedJars.
    clone.addDownloadedJar(jar.getPath());
    clone.removeDownloadedJars();
    assertFalse(jar.exists());

    // Port 0 lets the system pick a free port, which is read back through getAddress; the handler
    // answers 200 with a short body.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/t.dfj", exchange -> {
      byte[] body = "template".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.dfj";
      assertTrue(CloneAttributes.isURL(url));
      assertFalse(CloneAttributes.isURL("/t/Seed.dfb"));
      assertTrue(CloneAttributes.doesURLResouceExist(url));
      // Once the server stops, the same URL must report missing. The finally block stops the
      // server again in case an assertion failed first.
      server.stop(0);
      assertFalse(CloneAttributes.doesURLResouceExist(url));
    }
    finally
    {
      server.stop(0);
    }
  }
}
