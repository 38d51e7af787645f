// Stand-in for the database server and its backup tool: one database's state kept in {ORACLE_HOME}/dbs/standin_{SID}.properties.
package oracle.sysman.assistants.util.sqlEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.ops.mgmt.trace.Trace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A session with the stand-in database. The state is read again at each call and saved after each
 * change, so several sessions may work on one SID. State keys:
 * status, restricted, logmode, localundo (FALSE when absent), dbname, user.NAME, param.name,
 * pending.name (scope=spfile), datafile.N = conId|tablespace|contents|path, tempfile.N = conId|tablespace|path,
 * pdb.conId = name|open mode|restricted|saved state, redo.group = thread|sizeMB|member|...,
 * copy.N = file#|path|tag, rman.parallelism.
 */
public class DatabaseStandIn
{
  /**
   * Every manifest and backup piece records this fixed version whatever the database, whereas a
   * real server writes its own release.
   */
  private static final String VERSION = "19.0.0.0.0";
  private static final String SEED = "PDB$SEED";
  private static final String MOUNTED = "MOUNTED";
  private static final String SEP = File.separator;
  private static final String NAME = "(\"[^\"]+\"|[^\\s\"']+)";
  private static final String[] NONE = new String[0];
  private static final String[] DEFAULTS = {"db_block_size=8192", "db_domain=", "dispatchers=",
    "shared_servers=", "ldap_directory_access=NONE", "ldap_directory_sysauth=no",
    "max_string_size=STANDARD", "cluster_database=FALSE", "db_create_file_dest="};

  private String m_sid;
  // null while there is no database
  private Properties m_state;
  // PDB of this session; null = root
  private String m_container;
  private String m_password;

  public DatabaseStandIn(String sid)
  {
    m_sid = sid;
  }

  /**
   * Opens the session. A null user (or SYS without password) is the local OS login.
   */
  public void connect(String user, String password, String container) throws StandInException
  {
    load();
    m_container = null;
    m_password = password;
    boolean osLogin = user == null || ("SYS".equalsIgnoreCase(user) && password == null);
    if (m_state != null && !osLogin)
    {
      String known = m_state.getProperty("user." + user.toUpperCase());
      boolean sys = "SYS".equalsIgnoreCase(user);
      // A SYS login is accepted with any password while no user.SYS entry is stored, unlike a real
      // database, which checks SYS against its password file.
      if ((known == null && !sys) || (known != null && !known.equals(password)))
        throw new StandInException("ORA-01017: invalid username/password; logon denied");
    }
    if (container != null)
    {
      int conId = m_state == null ? -1 : findPdb(container);
      if (conId < 0)
        throw new StandInException("ORA-12514: TNS:listener does not currently know of service requested in connect descriptor");
      m_container = list("pdb").get(conId)[0];
    }
  }

  public String[] sql(String statement) throws StandInException
  {
    load();
    String s = clean(statement);
    Trace.out("stand-in " + m_sid + ": " + s);
    String[] rows = execute(s);
    if (!s.toLowerCase().startsWith("select"))
      save();
    return rows;
  }

  /**
   * Runs backup-tool commands: a run { } block or commands separated by ";".
   */
  public void rman(String command) throws StandInException
  {
    load();
    String body = command.trim();
    Matcher run = match("run\\s*\\{(.*)\\}", body);
    if (run != null)
      body = run.group(1);
    Map<Integer, String> datafileNames = new HashMap<Integer, String>();
    Map<Integer, String> tempfileNames = new HashMap<Integer, String>();
    for (String part : body.split(";"))
    {
      String s = clean(part);
      if (s.isEmpty())
        continue;
      Trace.out("stand-in rman " + m_sid + ": " + s);
      rmanCommand(s, datafileNames, tempfileNames);
      save();
    }
  }

  // An instance is started while its database exists and is not shut down.
  public boolean isStarted() throws StandInException
  {
    load();
    return m_state != null && !"SHUTDOWN".equals(get("status"));
  }

  // -------------------------------------------------------------------------
  // statements
  // -------------------------------------------------------------------------

  private String[] execute(String s) throws StandInException
  {
    String l = s.toLowerCase();
    Matcher m;
    if ((m = match("create spfile from pfile ?= ?'([^']*)'", s)) != null)
    {
      createSpfile(m.group(1));
      return NONE;
    }
    if (l.startsWith("startup"))
    {
      startup(s);
      return NONE;
    }
    if (l.startsWith("shutdown"))
    {
      shutdown(l.contains("abort"));
      return NONE;
    }
    if (m_state == null)
      throw notAvailable();
    String status = get("status");
    if (l.startsWith("drop database"))
    {
      if (!MOUNTED.equals(status))
        throw new StandInException("ORA-01586: database must be mounted EXCLUSIVE and not open for this operation");
      if (!"true".equals(get("restricted")))
        throw new StandInException("ORA-12719: operation requires database is in RESTRICTED mode");
      dropDatabase();
      return NONE;
    }
    if (l.equals("alter system enable restricted session") && !"SHUTDOWN".equals(status))
    {
      set("restricted", "true");
      return NONE;
    }
    if (l.startsWith("alter database open") && MOUNTED.equals(status) && m_container == null)
    {
      open();
      return NONE;
    }
    if ((m = match("exec dbms_system\\.ksdwrt\\(2, '(.*)'\\)", s)) != null && !"SHUTDOWN".equals(status))
    {
      // the instance's alert log, written once it is started
      appendAlertLog(m.group(1));
      return NONE;
    }
    // Every query and every statement below this point needs an OPEN database in this stub, so a
    // query on a fixed view such as v$database or v$datafile fails here with ORA-01034 while the
    // database is only mounted; a real database already answers such queries once mounted.
    if (!"OPEN".equals(status))
      throw notAvailable();
    if (l.startsWith("select"))
      return query(s, l);
    if ((m = match("alter system set (\"?)([^\"= ]+)\\1 ?= ?('[^']*'|[^ ]*)(.*)", s)) != null)
    {
      // Any scope other than spfile, scope=memory included, writes the live value, and this stub
      // keeps that value across a restart, whereas a real database loses a memory-only change at
      // shutdown. The RESET branch below likewise blanks the live value at once; a real RESET only
      // removes the setting from the server parameter file.
      String scope = m.group(4).toLowerCase().replace(" ", "");
      set((scope.contains("scope=spfile") ? "pending." : "param.") + m.group(2).toLowerCase(), unquote(m.group(3), '\''));
    }
    else if ((m = match("alter system reset (\"?)([^\" ]+)\\1.*", s)) != null)
      set("param." + m.group(2).toLowerCase(), "");
    else if ((m = match("alter session set container ?= ?" + NAME, s)) != null)
    {
      String name = unquote(m.group(1), '"');
      m_container = name.equalsIgnoreCase("cdb$root") ? null : list("pdb").get(pdb(name))[0];
    }
    else if (match("alter database open( migrate)?", s) != null)
    {
      if (m_container == null)
        throw new StandInException("ORA-01531: a database already open by the instance");
      int conId = pdb(m_container);
      String[] p = list("pdb").get(conId);
      p[1] = l.endsWith("migrate") ? "MIGRATE" : "READ WRITE";
      put("pdb", conId, p);
    }
    else if ((m = match("alter database drop logfile group (\\d+)", s)) != null)
      dropLogfileGroup(Integer.parseInt(m.group(1)));
    else if ((m = match("create user " + NAME + " identified by " + NAME + ".*", s)) != null)
      set("user." + unquote(m.group(1), '"').toUpperCase(), unquote(m.group(2), '"'));
    else if ((m = match("create pluggable database " + NAME + " (.*)", s)) != null)
      createPdb(name(m.group(1)), m.group(2));
    else if ((m = match("alter pluggable database " + NAME + " (.*)", s)) != null)
      alterPdb(m.group(1), m.group(2));
    else if ((m = match("drop pluggable database " + NAME + "( including datafiles)?", s)) != null)
      dropPdb(m.group(1), m.group(2) != null);
    // anything else is accepted
    return NONE;
  }

  /**
   * A SELECT that none of the branches below reads gives no rows rather than an error, and a
   * count(*) on any other table gives 0, where a real database reports an unknown table or column.
   */
  private String[] query(String s, String l) throws StandInException
  {
    Matcher m;
    List<String> rows = new ArrayList<String>();
    if ((m = match("select '(.*)' from dual", s)) != null)
      rows.add(m.group(1).replace("''", "'"));
    else if (l.equals("select log_mode from v$database"))
      rows.add(get("logmode"));
    else if (l.equals("select property_value from database_properties where property_name = 'local_undo_enabled'"))
      rows.add(get("localundo", "FALSE"));
    else if ((m = match("select name from v\\$(datafile|tempfile) where file# ?= ?(\\d+)", s)) != null)
    {
      String[] f = list(m.group(1).toLowerCase()).get(Integer.valueOf(m.group(2)));
      if (f != null)
        rows.add(f[f.length - 1]);
    }
    else if ((m = match("select (open_mode|restricted) from v\\$pdbs where upper\\(name\\) ?= ?upper\\('(.*)'\\)", s)) != null)
    {
      int conId = findPdb(m.group(2).replace("''", "'"));
      if (conId >= 0)
        rows.add(list("pdb").get(conId)[m.group(1).equalsIgnoreCase("open_mode") ? 1 : 2]);
    }
    else if (l.startsWith("select count(*)"))
    {
      int count = 0;
      if (l.startsWith("select count(*) from dba_users"))
        count = keys("user.").size();
      else if (l.startsWith("select count(*) from v$pdbs"))
        count = list("pdb").size();
      else if (l.startsWith("select count(*) from v$datafile_copy"))
        count = list("copy").size();
      rows.add(String.valueOf(count));
    }
    else if ((m = match("select file#\\|\\|'\\|'\\|\\|dc\\.name from v\\$datafile_copy .* rs\\.command_id ?= ?'(.*)'", s)) != null)
    {
      for (String[] c : list("copy").values())
        if (c[2].equalsIgnoreCase(m.group(1)))
          rows.add(c[0] + "|" + c[1]);
    }
    else if (l.equals("select name||'='||value from v$parameter"))
    {
      for (String key : keys("param."))
        rows.add(key.substring(6) + "=" + get(key));
      File spfile = spfile();
      rows.add("spfile=" + (spfile.isFile() ? spfile.getPath() : ""));
    }
    else if (l.equals("select username from dba_users"))
    {
      for (String key : keys("user."))
        rows.add(key.substring(5));
    }
    else if (l.equals("select file#||'|'||con_id||'|'||tablespace_name||'|'||contents||'|'||name from v$datafile"))
    {
      for (Map.Entry<Integer, String[]> df : list("datafile").entrySet())
        rows.add(df.getKey() + "|" + String.join("|", df.getValue()));
    }
    else if (l.equals("select con_id||'|'||name||'|'||open_mode from v$pdbs"))
    {
      for (Map.Entry<Integer, String[]> p : list("pdb").entrySet())
        rows.add(p.getKey() + "|" + p.getValue()[0] + "|" + p.getValue()[1]);
    }
    else if ((m = match("select name from v\\$(datafile|tempfile)", s)) != null)
    {
      for (String[] f : list(m.group(1).toLowerCase()).values())
        rows.add(f[f.length - 1]);
    }
    else if (l.equals("select member from v$logfile"))
    {
      for (String[] g : list("redo").values())
        for (int i = 2; i < g.length; i++)
          rows.add(g[i]);
    }
    return rows.toArray(NONE);
  }

  private void rmanCommand(String s, Map<Integer, String> datafileNames, Map<Integer, String> tempfileNames)
      throws StandInException
  {
    String l = s.toLowerCase();
    Matcher m;
    if ((m = match("set newname for (datafile|tempfile) (\\d+) to '([^']*)'", s)) != null)
    {
      (m.group(1).equalsIgnoreCase("datafile") ? datafileNames : tempfileNames).put(Integer.valueOf(m.group(2)), m.group(3));
      return;
    }
    // DELETE commands are ignored in this stub, so no backup piece or copy is removed and nothing
    // is uncatalogued, unlike RMAN, which deletes the files and their records.
    if (l.startsWith("delete "))
      return;
    if (l.startsWith("drop database"))
    {
      execute("drop database");
      return;
    }
    if (l.startsWith("duplicate "))
    {
      duplicate(s, datafileNames, tempfileNames);
      return;
    }
    if (l.startsWith("configure ") || l.startsWith("backup ") || l.startsWith("restore ") || l.startsWith("change "))
    {
      if (m_state == null)
        throw notAvailable();
      if ((m = match("configure device type disk parallelism (\\d+).*", s)) != null)
        set("rman.parallelism", m.group(1));
      else if ((m = match("backup as backupset( maxsetsize \\d+\\w?)? pluggable database " + NAME + " format '([^']*)'", s)) != null)
        backup(m.group(2), m.group(3));
      else if ((m = match("restore foreign pluggable database " + NAME + " to datafilecopy '([^']*)' from backupset (.*)", s)) != null)
        restore(name(m.group(1)), m.group(2), m.group(3));
      else if ((m = match("change datafilecopy (.*) uncatalog", s)) != null)
      {
        List<String> paths = quoted(m.group(1));
        for (Map.Entry<Integer, String[]> c : list("copy").entrySet())
          if (m.group(1).equalsIgnoreCase("all") || paths.contains(c.getValue()[1]))
            m_state.remove("copy." + c.getKey());
      }
      return;
    }
    execute(s);
  }

  // -------------------------------------------------------------------------
  // instance
  // -------------------------------------------------------------------------

  private void createSpfile(String pfile) throws StandInException
  {
    Map<String, String> params = readParams(pfile);
    copy(pfile, spfile().getPath());
    if (m_state == null)
    {
      m_state = new Properties();
      set("status", "SHUTDOWN");
      set("restricted", "false");
      set("logmode", "NOARCHIVELOG");
      String dbName = params.containsKey("db_name") ? params.get("db_name") : m_sid;
      set("dbname", dbName);
      set("param.db_name", dbName);
      set("param.db_unique_name", dbName);
      for (String d : DEFAULTS)
        set("param." + d.substring(0, d.indexOf('=')), d.substring(d.indexOf('=') + 1));
      for (Map.Entry<String, String> p : params.entrySet())
        set("param." + p.getKey(), p.getValue());
    }
    else
    {
      // a running database takes the new file at its next startup
      for (Map.Entry<String, String> p : params.entrySet())
        set("pending." + p.getKey(), p.getValue());
    }
  }

  private void startup(String s) throws StandInException
  {
    if (m_state == null)
      throw new StandInException("ORA-01078: failure in processing system parameters");
    if (!"SHUTDOWN".equals(get("status")))
      throw new StandInException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    for (String key : keys("pending."))
    {
      set("param." + key.substring(8), get(key));
      m_state.remove(key);
    }
    Matcher pfile = find("pfile ?= ?'?([^' ]+)'?", s);
    if (pfile != null)
    {
      for (Map.Entry<String, String> p : readParams(pfile.group(1)).entrySet())
        set("param." + p.getKey(), p.getValue());
    }
    set("restricted", "false");
    String l = s.toLowerCase();
    if (l.contains("nomount"))
    {
      set("status", "NOMOUNT");
      return;
    }
    TreeMap<Integer, String[]> datafiles = list("datafile");
    if (datafiles.isEmpty())
      throw new StandInException("ORA-00205: error in identifying control file, check alert log for more info");
    for (Map.Entry<Integer, String[]> df : datafiles.entrySet())
      if (!new File(df.getValue()[3]).isFile())
        throw new StandInException("ORA-01157: cannot identify/lock data file " + df.getKey() + " - see DBWR trace file: '"
            + df.getValue()[3] + "'");
    set("status", MOUNTED);
    if (!l.contains("mount"))
      open();
  }

  private void open()
  {
    set("status", "OPEN");
    for (Map.Entry<Integer, String[]> e : list("pdb").entrySet())
    {
      String[] p = e.getValue();
      if (p[0].equalsIgnoreCase(SEED))
        p[1] = "READ ONLY";
      else if (!p[1].equals("UNPLUGGED"))
        p[1] = p[3].isEmpty() ? MOUNTED : p[3];
      p[2] = "NO";
      put("pdb", e.getKey(), p);
    }
  }

  private void shutdown(boolean abort) throws StandInException
  {
    if (m_state == null || "SHUTDOWN".equals(get("status")))
    {
      if (abort)
        return;
      throw notAvailable();
    }
    set("status", "SHUTDOWN");
    set("restricted", "false");
    m_container = null;
    for (Map.Entry<Integer, String[]> e : list("pdb").entrySet())
    {
      String[] p = e.getValue();
      if (!p[1].equals("UNPLUGGED"))
        p[1] = MOUNTED;
      p[2] = "NO";
      put("pdb", e.getKey(), p);
    }
  }

  private void dropDatabase() throws StandInException
  {
    for (String[] f : list("datafile").values())
      new File(f[3]).delete();
    for (String[] f : list("tempfile").values())
      new File(f[2]).delete();
    for (String[] g : list("redo").values())
      for (int i = 2; i < g.length; i++)
        new File(g[i]).delete();
    spfile().delete();
    stateFile().delete();
    m_state = null;
    m_container = null;
  }

  /**
   * Any group can be dropped here, including the current group or one that leaves a thread with
   * fewer than two groups; a real database refuses both.
   */
  private void dropLogfileGroup(int group)
  {
    String[] g = list("redo").get(group);
    if (g == null)
      return;
    // files of managed (OMF) groups are removed by the database itself
    String omf = get("param.db_create_file_dest");
    for (int i = 2; i < g.length; i++)
      if (omf != null && !omf.isEmpty() && g[i].startsWith(omf))
        new File(g[i]).delete();
    m_state.remove("redo." + group);
  }

  // -------------------------------------------------------------------------
  // pluggable databases
  // -------------------------------------------------------------------------

  private void createPdb(String pdbName, String rest) throws StandInException
  {
    if (findPdb(pdbName) >= 0)
      throw new StandInException("ORA-65012: Pluggable database " + pdbName + " already exists.");
    TreeMap<Integer, String[]> pdbs = list("pdb");
    int conId = Math.max(2, pdbs.isEmpty() ? 0 : pdbs.lastKey()) + 1;
    Matcher dest = find("create_file_dest ?= ?'([^']*)'", rest);
    String destDir = dest == null ? null : dest.group(1);
    Matcher using = find("using '([^']*)'", rest);
    if (using != null)
      plug(conId, using.group(1), rest, destDir);
    else
    {
      Matcher admin = find("admin user " + NAME + " identified by " + NAME, rest);
      Matcher from = find("from " + NAME, rest);
      String source = (admin == null && from != null) ? name(from.group(1)) : SEED;
      int sourceId = findPdb(source);
      if (sourceId < 0)
        throw new StandInException("ORA-65011: Pluggable database " + source + " does not exist.");
      if (destDir == null)
      {
        if (get("param.db_create_file_dest", "").isEmpty())
          throw new StandInException("ORA-65016: FILE_NAME_CONVERT must be specified");
        destDir = get("param.db_create_file_dest") + SEP + pdbName;
      }
      for (String[] f : list("datafile").values())
      {
        if (Integer.parseInt(f[0]) != sourceId)
          continue;
        String target = destDir + SEP + base(f[3]);
        copy(f[3], target);
        put("datafile", next("datafile"), String.valueOf(conId), f[1], f[2], target);
      }
      for (String[] f : list("tempfile").values())
      {
        if (Integer.parseInt(f[0]) != sourceId)
          continue;
        String target = destDir + SEP + base(f[2]);
        write(target, "tempfile " + f[1] + "\n");
        put("tempfile", next("tempfile"), String.valueOf(conId), f[1], target);
      }
      if (admin != null)
        set("user." + unquote(admin.group(1), '"').toUpperCase(), unquote(admin.group(2), '"'));
    }
    put("pdb", conId, pdbName, MOUNTED, "NO", "");
  }

  /**
   * CREATE PLUGGABLE DATABASE ... USING a manifest: each file is looked for at its
   * SOURCE_FILE_NAME_CONVERT name, then used in place (NOCOPY) or copied (COPY, the default).
   * Tempfiles are made next to the PDB's datafiles.
   */
  private void plug(int conId, String manifest, String rest, String destDir) throws StandInException
  {
    File mf = new File(manifest);
    if (!mf.isFile())
      throw new StandInException("ORA-19505: failed to identify file \"" + manifest + "\"");
    String keywords = rest.replaceAll("'[^']*'", "''");
    boolean copy = find("\\bnocopy\\b", keywords) == null;
    Matcher m = find("source_file_name_convert ?= ?\\(([^)]*)\\)", rest);
    List<String> sourceConvert = quoted(m == null ? "" : m.group(1));
    m = find("(?<!source_)file_name_convert ?= ?\\(([^)]*)\\)", rest);
    List<String> fileConvert = quoted(m == null ? "" : m.group(1));
    String folder = mf.getAbsoluteFile().getParent();
    List<String[]> tempfiles = new ArrayList<String[]>();
    for (String[] f : readManifest(mf))
    {
      if ("TEMPORARY".equalsIgnoreCase(f[2]))
      {
        tempfiles.add(f);
        continue;
      }
      String at = convert(f[3], sourceConvert);
      if (at == null)
        at = f[3];
      if (!new File(at).isFile())
        throw new StandInException("ORA-19505: failed to identify file \"" + at + "\"");
      String target = at;
      if (copy)
      {
        target = convert(at, fileConvert);
        if (target == null)
          target = destDir != null ? destDir + SEP + base(at) : at;
        if (!target.equals(at))
          copy(at, target);
      }
      folder = new File(target).getAbsoluteFile().getParent();
      put("datafile", next("datafile"), String.valueOf(conId), f[1], f[2], target);
    }
    for (String[] f : tempfiles)
    {
      String target = folder + SEP + base(f[3]);
      write(target, "tempfile " + f[1] + "\n");
      put("tempfile", next("tempfile"), String.valueOf(conId), f[1], target);
    }
  }

  private void alterPdb(String target, String rest) throws StandInException
  {
    String r = rest.toLowerCase();
    Matcher unplug = match("unplug into '([^']*)'", rest);
    boolean all = target.equalsIgnoreCase("all");
    List<Integer> ids = new ArrayList<Integer>();
    if (all)
    {
      for (Map.Entry<Integer, String[]> e : list("pdb").entrySet())
        if (!e.getValue()[0].equalsIgnoreCase(SEED) && !e.getValue()[1].equals("UNPLUGGED"))
          ids.add(e.getKey());
    }
    else
      ids.add(pdb(name(target)));
    for (int conId : ids)
    {
      String[] p = list("pdb").get(conId);
      if (m_container != null && !p[0].equals(m_container))
        throw new StandInException("ORA-65118: operation affecting a pluggable database cannot be performed from another pluggable database");
      boolean closed = p[1].equals(MOUNTED) || p[1].equals("UNPLUGGED");
      if (unplug != null)
      {
        if (!p[1].equals(MOUNTED))
          throw new StandInException("ORA-65025: Pluggable database " + p[0] + " is not closed on all instances.");
        writeManifest(conId, p[0], unplug.group(1));
        p[1] = "UNPLUGGED";
      }
      else if (r.startsWith("open"))
      {
        if (all && !closed)
          continue;
        // Opening a PDB that is already open only sets the new mode here, whereas a real database
        // raises ORA-65019 unless ALL is used.
        p[1] = r.contains("read only") ? "READ ONLY" : (r.contains("upgrade") || r.contains("migrate")) ? "MIGRATE" : "READ WRITE";
        p[2] = r.contains("restricted") ? "YES" : "NO";
      }
      else if (r.startsWith("close"))
      {
        if (closed)
        {
          if (all)
            continue;
          throw new StandInException("ORA-65020: Pluggable database " + p[0] + " already closed");
        }
        p[1] = MOUNTED;
        p[2] = "NO";
      }
      else if (r.startsWith("save state"))
        p[3] = closed ? "" : p[1];
      else if (r.startsWith("discard state"))
        p[3] = "";
      put("pdb", conId, p);
    }
  }

  private void dropPdb(String target, boolean includingDatafiles) throws StandInException
  {
    // Without INCLUDING DATAFILES this stub also drops a PDB that was never unplugged and leaves
    // its files, whereas a real database refuses to keep the datafiles of a PDB that is not
    // unplugged.
    int conId = pdb(name(target));
    String[] p = list("pdb").get(conId);
    if (!p[1].equals(MOUNTED) && !p[1].equals("UNPLUGGED"))
      throw new StandInException("ORA-65025: Pluggable database " + p[0] + " is not closed on all instances.");
    for (Map.Entry<Integer, String[]> f : list("datafile").entrySet())
      if (Integer.parseInt(f.getValue()[0]) == conId)
      {
        if (includingDatafiles)
          new File(f.getValue()[3]).delete();
        m_state.remove("datafile." + f.getKey());
      }
    for (Map.Entry<Integer, String[]> f : list("tempfile").entrySet())
      if (Integer.parseInt(f.getValue()[0]) == conId)
      {
        if (includingDatafiles)
          new File(f.getValue()[2]).delete();
        m_state.remove("tempfile." + f.getKey());
      }
    m_state.remove("pdb." + conId);
    if (p[0].equals(m_container))
      m_container = null;
  }

  private void writeManifest(int conId, String pdbName, String path) throws StandInException
  {
    try
    {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.setXmlStandalone(true);
      Element root = doc.createElement("PDB");
      doc.appendChild(root);
      add(doc, root, "pdbname", pdbName);
      add(doc, root, "version", VERSION);
      for (Map.Entry<Integer, String[]> df : list("datafile").entrySet())
        if (Integer.parseInt(df.getValue()[0]) == conId)
          addFile(doc, root, df.getKey(), df.getValue()[1], df.getValue()[2], df.getValue()[3]);
      for (Map.Entry<Integer, String[]> tf : list("tempfile").entrySet())
        if (Integer.parseInt(tf.getValue()[0]) == conId)
          addFile(doc, root, tf.getKey(), tf.getValue()[1], "TEMPORARY", tf.getValue()[2]);
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      File out = new File(path);
      out.getAbsoluteFile().getParentFile().mkdirs();
      try (OutputStream os = new FileOutputStream(out))
      {
        t.transform(new DOMSource(doc), new StreamResult(os));
      }
    }
    catch (Exception e)
    {
      throw new StandInException("ORA-27040: file create error, unable to create file " + path + ": " + e.getMessage());
    }
  }

  private static void addFile(Document doc, Element root, int fileNo, String tablespace, String contents, String path)
  {
    Element file = add(doc, root, "file", null);
    add(doc, file, "fileno", String.valueOf(fileNo));
    add(doc, file, "tablespace", tablespace);
    add(doc, file, "contents", contents);
    add(doc, file, "path", path);
  }

  private static Element add(Document doc, Element parent, String tag, String text)
  {
    Element e = doc.createElement(tag);
    if (text != null)
      e.setTextContent(text);
    parent.appendChild(e);
    return e;
  }

  // rows of fileno, tablespace, contents, path
  private static List<String[]> readManifest(File manifest) throws StandInException
  {
    List<String[]> files = new ArrayList<String[]>();
    try
    {
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("file");
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Element e = (Element) nodes.item(i);
        files.add(new String[] {text(e, "fileno"), text(e, "tablespace"), text(e, "contents"), text(e, "path")});
      }
    }
    catch (Exception e)
    {
      throw new StandInException("ORA-19505: failed to identify file \"" + manifest.getPath() + "\"");
    }
    return files;
  }

  private static String text(Element e, String tag)
  {
    NodeList n = e.getElementsByTagName(tag);
    return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
  }

  // -------------------------------------------------------------------------
  // backup tool
  // -------------------------------------------------------------------------

  /**
   * Writes the PDB's files as backup pieces; with "%s" in the format the datafiles are shared over
   * the configured parallelism, pieces numbered 1, 2, ...
   */
  private void backup(String target, String format) throws StandInException
  {
    // The MAXSETSIZE clause matched in rmanCommand never reaches this method, so a backup is not
    // split by size as RMAN would split it. Here "%s" becomes the piece number, starting at 1; in
    // RMAN it is the backup set number, so real piece names do not start at 1.
    int conId = pdb(name(target));
    String pdbName = list("pdb").get(conId)[0];
    List<Map.Entry<Integer, String[]>> datafiles = new ArrayList<Map.Entry<Integer, String[]>>();
    for (Map.Entry<Integer, String[]> df : list("datafile").entrySet())
      if (Integer.parseInt(df.getValue()[0]) == conId)
        datafiles.add(df);
    int pieces = 1;
    if (format.contains("%s"))
      pieces = Math.max(1, Math.min(Integer.parseInt(get("rman.parallelism", "1")), datafiles.size()));
    for (int i = 1; i <= pieces; i++)
    {
      Properties piece = new Properties();
      piece.setProperty("version", VERSION);
      piece.setProperty("pdb." + conId, pdbName);
      for (int n = i - 1; n < datafiles.size(); n += pieces)
        piece.setProperty("datafile." + datafiles.get(n).getKey(), String.join("|", datafiles.get(n).getValue()));
      if (i == 1)
      {
        for (Map.Entry<Integer, String[]> tf : list("tempfile").entrySet())
          if (Integer.parseInt(tf.getValue()[0]) == conId)
            piece.setProperty("tempfile." + tf.getKey(), String.join("|", tf.getValue()));
      }
      store(piece, new File(format.replace("%s", String.valueOf(i))));
    }
  }

  /**
   * Restores the datafiles of the pieces as datafile copies in destFolder, tagged.
   */
  private void restore(String tag, String destFolder, String pieceList) throws StandInException
  {
    for (String piece : quoted(pieceList))
    {
      List<String> names = new ArrayList<String>();
      if (piece.contains("%s"))
      {
        for (int i = 1; new File(piece.replace("%s", String.valueOf(i))).isFile(); i++)
          names.add(piece.replace("%s", String.valueOf(i)));
      }
      if (names.isEmpty())
        names.add(piece);
      for (String name : names)
      {
        for (Map.Entry<Integer, String[]> df : list(loadPiece(new File(name)), "datafile").entrySet())
        {
          String[] f = df.getValue();
          if ("TEMPORARY".equalsIgnoreCase(f[2]))
            continue;
          String target = destFolder + SEP + base(f[3]);
          write(target, "datafile " + df.getKey() + " " + f[1] + "\n");
          put("copy", next("copy"), String.valueOf(df.getKey()), target, tag);
        }
      }
    }
  }

  /**
   * duplicate database 'SRC' to 'DB' backup location '<prefix>' [nofilenamecheck] [logfile ...]:
   * builds the database from the pieces whose names start with the prefix.
   */
  private void duplicate(String s, Map<Integer, String> datafileNames, Map<Integer, String> tempfileNames)
      throws StandInException
  {
    Matcher m = match("duplicate database '?([^' ]*)'? to '?([^' ]*)'? backup location '([^']*)'( nofilenamecheck)?( logfile (.*))?", s);
    // A DUPLICATE that this pattern does not read is skipped without any error, where RMAN would
    // report a syntax error.
    if (m == null)
      return;
    if (m_state == null || !"NOMOUNT".equals(get("status")))
      throw new StandInException("RMAN-05500: the auxiliary database must be not mounted when issuing a DUPLICATE command");
    String dbName = m.group(2);
    File prefix = new File(m.group(3)).getAbsoluteFile();
    Properties backup = new Properties();
    File[] files = prefix.getParentFile().listFiles();
    if (files != null)
    {
      for (File f : files)
        if (f.isFile() && f.getName().startsWith(prefix.getName()))
          backup.putAll(loadPiece(f));
    }
    if (list(backup, "datafile").isEmpty())
      throw new StandInException("RMAN-06023: no backup found in " + m.group(3));
    String root = get("param.db_create_file_dest", "");
    if (root.isEmpty())
      root = home() + SEP + "dbs";
    String omf = root + SEP + dbName.toUpperCase() + SEP;
    for (Map.Entry<Integer, String[]> df : list(backup, "datafile").entrySet())
    {
      String[] f = df.getValue();
      String target = datafileNames.get(df.getKey());
      if (target == null)
        target = omf + "datafile" + SEP + "o1_mf_" + f[1].toLowerCase() + "_" + df.getKey() + ".dbf";
      write(target, "datafile " + df.getKey() + " " + f[1] + "\n");
      put("datafile", df.getKey(), f[0], f[1], f[2], target);
    }
    for (Map.Entry<Integer, String[]> tf : list(backup, "tempfile").entrySet())
    {
      String[] f = tf.getValue();
      String target = tempfileNames.get(tf.getKey());
      if (target == null)
        target = omf + "datafile" + SEP + "o1_mf_" + f[1].toLowerCase() + "_" + tf.getKey() + ".tmp";
      write(target, "tempfile " + f[1] + "\n");
      put("tempfile", tf.getKey(), f[0], f[1], target);
    }
    TreeMap<Integer, String[]> redo = list(backup, "redo");
    if (m.group(6) != null)
    {
      Matcher g = Pattern.compile("group (\\d+) (\\(([^)]*)\\) )?size (\\d+)K", Pattern.CASE_INSENSITIVE).matcher(m.group(6));
      while (g.find())
      {
        int group = Integer.parseInt(g.group(1));
        List<String> members = quoted(g.group(3) == null ? "" : g.group(3));
        String thread = redo.containsKey(group) ? redo.get(group)[0] : "1";
        addRedo(group, thread, String.valueOf(Integer.parseInt(g.group(4)) / 1024), members, omf);
      }
    }
    else
    {
      for (Map.Entry<Integer, String[]> r : redo.entrySet())
        addRedo(r.getKey(), r.getValue()[0], r.getValue()[1], new ArrayList<String>(), omf);
    }
    for (Map.Entry<Integer, String[]> p : list(backup, "pdb").entrySet())
    {
      String pdbName = p.getValue()[0];
      put("pdb", p.getKey(), pdbName, pdbName.equalsIgnoreCase(SEED) ? "READ ONLY" : MOUNTED, "NO", "");
    }
    set("dbname", dbName);
    set("param.db_name", dbName);
    if (m_password != null)
      set("user.SYS", m_password);
    set("status", "OPEN");
    set("restricted", "false");
    set("logmode", "NOARCHIVELOG");
  }

  private void addRedo(int group, String thread, String sizeMB, List<String> members, String omf) throws StandInException
  {
    if (members.isEmpty())
      members.add(omf + "onlinelog" + SEP + "o1_mf_" + group + "_1.log");
    for (String member : members)
      write(member, "redo group " + group + "\n");
    List<String> fields = new ArrayList<String>();
    fields.add(thread);
    fields.add(sizeMB);
    fields.addAll(members);
    put("redo", group, fields.toArray(NONE));
  }

  // -------------------------------------------------------------------------
  // state and files
  // -------------------------------------------------------------------------

  private static String home()
  {
    return System.getProperty("ORACLE_HOME");
  }

  private File stateFile()
  {
    return new File(home() + SEP + "dbs" + SEP + "standin_" + m_sid + ".properties");
  }

  private File spfile()
  {
    return new File(home() + SEP + "dbs" + SEP + "spfile" + m_sid + ".ora");
  }

  private void load() throws StandInException
  {
    m_state = stateFile().isFile() ? loadPiece(stateFile()) : null;
  }

  private void save() throws StandInException
  {
    if (m_state != null)
      store(m_state, stateFile());
  }

  private static Properties loadPiece(File file) throws StandInException
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      p.load(in);
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-19505: failed to identify file \"" + file.getPath() + "\"");
    }
    return p;
  }

  private static void store(Properties p, File file) throws StandInException
  {
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      p.store(out, null);
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-27040: file create error, unable to create file " + file.getPath());
    }
  }

  // name=value lines of a parameter file, names in lower case, quotes stripped
  private static Map<String, String> readParams(String file) throws StandInException
  {
    Map<String, String> params = new HashMap<String, String>();
    try
    {
      for (String line : Files.readAllLines(new File(file).toPath()))
      {
        line = line.trim();
        int eq = line.indexOf('=');
        if (line.startsWith("#") || eq < 0)
          continue;
        params.put(line.substring(0, eq).trim().toLowerCase(), unquote(line.substring(eq + 1).trim(), '\''));
      }
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-01078: failure in processing system parameters");
    }
    return params;
  }

  private static void write(String path, String text) throws StandInException
  {
    File file = new File(path);
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (Writer w = new FileWriter(file))
    {
      w.write(text);
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-27040: file create error, unable to create file " + path);
    }
  }

  private void appendAlertLog(String line) throws StandInException
  {
    File log = new File(home() + SEP + "dbs" + SEP + "alert_" + m_sid + ".log");
    try (Writer w = new FileWriter(log, true))
    {
      w.write(line + System.lineSeparator());
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-27040: file create error, unable to create file " + log.getPath());
    }
  }

  private static void copy(String from, String to) throws StandInException
  {
    File target = new File(to);
    target.getAbsoluteFile().getParentFile().mkdirs();
    try
    {
      Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new StandInException("ORA-19505: failed to identify file \"" + from + "\"");
    }
  }

  private String get(String key)
  {
    return m_state.getProperty(key);
  }

  private String get(String key, String otherwise)
  {
    return m_state.getProperty(key, otherwise);
  }

  private void set(String key, String value)
  {
    m_state.setProperty(key, value);
  }

  private TreeSet<String> keys(String prefix)
  {
    TreeSet<String> keys = new TreeSet<String>();
    for (String key : m_state.stringPropertyNames())
      if (key.startsWith(prefix))
        keys.add(key);
    return keys;
  }

  private TreeMap<Integer, String[]> list(String kind)
  {
    return list(m_state, kind);
  }

  // entries kind.N by number, fields split at "|"
  private static TreeMap<Integer, String[]> list(Properties p, String kind)
  {
    TreeMap<Integer, String[]> rows = new TreeMap<Integer, String[]>();
    for (String key : p.stringPropertyNames())
      if (key.startsWith(kind + ".") && key.substring(kind.length() + 1).matches("\\d+"))
        rows.put(Integer.valueOf(key.substring(kind.length() + 1)), p.getProperty(key).split("\\|", -1));
    return rows;
  }

  private void put(String kind, int n, String... fields)
  {
    m_state.setProperty(kind + "." + n, String.join("|", fields));
  }

  private int next(String kind)
  {
    TreeMap<Integer, String[]> rows = list(kind);
    return rows.isEmpty() ? 1 : rows.lastKey() + 1;
  }

  // con_id of the PDB, ignoring case; -1 when there is none
  private int findPdb(String pdbName)
  {
    for (Map.Entry<Integer, String[]> e : list("pdb").entrySet())
      if (e.getValue()[0].equalsIgnoreCase(pdbName))
        return e.getKey();
    return -1;
  }

  private int pdb(String pdbName) throws StandInException
  {
    int conId = findPdb(pdbName);
    if (conId < 0)
      throw new StandInException("ORA-65011: Pluggable database " + pdbName + " does not exist.");
    return conId;
  }

  private static StandInException notAvailable()
  {
    return new StandInException("ORA-01034: ORACLE not available");
  }

  // -------------------------------------------------------------------------
  // text
  // -------------------------------------------------------------------------

  private static String clean(String statement)
  {
    String s = statement.trim();
    while (s.endsWith(";"))
      s = s.substring(0, s.length() - 1).trim();
    // Runs of whitespace are collapsed inside quoted literals too, so a quoted value or path that
    // holds two spaces in a row is changed here; a real SQL parser keeps literals as written.
    return s.replaceAll("\\s+", " ");
  }

  private static Matcher match(String regex, String s)
  {
    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s);
    return m.matches() ? m : null;
  }

  private static Matcher find(String regex, String s)
  {
    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s);
    return m.find() ? m : null;
  }

  // a name as SQL reads it: quoted keeps its case, unquoted is upper case
  private static String name(String token)
  {
    return token.startsWith("\"") ? unquote(token, '"') : token.toUpperCase();
  }

  private static String unquote(String s, char quote)
  {
    if (s.length() >= 2 && s.charAt(0) == quote && s.charAt(s.length() - 1) == quote)
      return s.substring(1, s.length() - 1);
    return s;
  }

  // the 'single quoted' strings of a list
  private static List<String> quoted(String list)
  {
    List<String> values = new ArrayList<String>();
    Matcher m = Pattern.compile("'([^']*)'").matcher(list);
    while (m.find())
      values.add(m.group(1));
    return values;
  }

  // path rewritten by the first pair (from, to) whose from begins it; null when none does
  private static String convert(String path, List<String> pairs)
  {
    for (int i = 0; i + 1 < pairs.size(); i += 2)
      if (path.startsWith(pairs.get(i)))
        return pairs.get(i + 1) + path.substring(pairs.get(i).length());
    return null;
  }

  private static String base(String path)
  {
    return new File(path).getName();
  }
}
