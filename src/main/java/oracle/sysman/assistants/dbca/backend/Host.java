/*
 * Entry point that turns the command line into one run's shared state and executes step objects
 * against it. The constructor parses the arguments, sets the mode bits and fills the common
 * attributes. run then calls prepare, which loads a template or queries the running database, and
 * runModes, which builds the steps for every selected mode before executing any of them. Host is
 * also the StepContext each step receives, exposing the attributes, the current SQL engine,
 * progress reporting and log paths. Each step gets a new SQL engine that spools to that step's own
 * log.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.DirectoryService;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.BasicStep;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepFactory;
import oracle.sysman.assistants.util.step.StepID;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

/**
 * The program's start: builds the attributes of one run from the command line, a template or the
 * running database, and runs the steps of the selected operation, mode by mode.
 */
public class Host implements StepContext
{
  // modes, as bit flags
  public static final int MODE_GENERATE_SCRIPTS = 2;
  /**
   * Each mode is a distinct bit, so several can be combined in m_modes and tested with isModeSet.
   */
  public static final int MODE_DELETE_DATABASE = 8;
  public static final int MODE_CONFIGURE_DATABASE = 32;
  public static final int MODE_CREATE_DATABASE = 128;
  public static final int MODE_CREATE_PDB = 131072;
  public static final int MODE_UNPLUG_PDB = 262144;
  public static final int MODE_CONFIGURE_PDB = 524288;

  /**
   * MODES and MODE_FLAGS are parallel arrays: index i pairs a mode bit with its command-line flag.
   * The array order, which is rising bit order, sets the order in which runModes runs the modes.
   */
  private static final int[] MODES = {MODE_GENERATE_SCRIPTS, MODE_DELETE_DATABASE, MODE_CONFIGURE_DATABASE,
      MODE_CREATE_DATABASE, MODE_CREATE_PDB, MODE_UNPLUG_PDB, MODE_CONFIGURE_PDB};
  private static final String[] MODE_FLAGS = {"generateScripts", "deleteDatabase", "configureDatabase",
      "createDatabase", "createPluggableDatabase", "unplugDatabase", "configurePluggableDatabase"};

  /**
   * Overwritten by every constructor call, so getInstance returns the most recently built Host, or
   * null before any is built.
   */
  private static Host m_instance;

  public Vector m_datafilesList;

  private CommandLineArguments m_args;
  /**
   * OR of the MODE_ bits whose flags appeared on the command line.
   */
  private int m_modes = 0;
  /**
   * The mode of the step now running; zero until runModes starts.
   */
  private int m_currentMode = 0;
  private CommonAttributes m_comnAttr = new CommonAttributes();
  private InitParamAttributes m_initParams = new InitParamAttributes();
  private DatabaseStorageAttributes m_storage = new DatabaseStorageAttributes();
  private DBOptionAttributes m_options = new DBOptionAttributes();
  private TemplateManager m_templateManager = new TemplateManager(this);
  private Verifier m_verifier = new Verifier(this);
  private SQLEngine m_engine;
  private RMANConnectionInfo m_rmanConnectionInfo;
  /**
   * Null until runModes sets it for each step; reinitializeSQLInterface spools only when it is
   * set, so the engine made in the constructor has no spool.
   */
  private String m_stepLogFile;
  private StepErrorHandler m_errorHandler;
  /**
   * Starts as configureOLS combined with directory registration; steps may change it through
   * setConfigureOLSOID.
   */
  private boolean m_configureOLSOID;
  /**
   * Running sum of the shares passed to addProgress.
   */
  private double m_progress = 0;

  // silent: prints each message; a question takes its first answer
  private MessageHandler m_messageHandler = new MessageHandler()
  {
    public void showMessage(String message)
    {
      System.out.println(message);
    }

    // Never reads input, so a question never blocks a silent run.
    public int showMessage(String message, int a, int b, int c)
    {
      System.out.println(message);
      return 0;
    }
  };

  /**
   * @throws IllegalArgumentException when the command line is unusable
   */
  public Host(String[] args)
  {
    // Published before any argument check, so getInstance returns this Host even when construction
    // then throws.
    m_instance = this;
    // Clears the step factory before runModes requests this run's steps from it.
    StepFactory.clear();
    m_args = new CommandLineArguments(args);
    // Example: "-createDatabase -silent" sets only MODE_CREATE_DATABASE (128); silent has no mode
    // entry.
    for (int i = 0; i < MODES.length; i++)
      if (m_args.isTrue(MODE_FLAGS[i]))
        m_modes |= MODES[i];
    // Creating a database or its scripts names the new database with gdbName and needs a template;
    // every other mode works on an existing database named by sourceDB.
    boolean createDB = isModeSet(MODE_CREATE_DATABASE) || isModeSet(MODE_GENERATE_SCRIPTS);
    String name = createDB ? arg("gdbName") : arg("sourceDB");
    // Rejects a run with no mode flag, no database name, a create without templateName, or a PDB
    // operation without pdbName; run turns this exception into the usage text.
    if (m_modes == 0 || name == null || (createDB && arg("templateName") == null)
        || (isPDBOperation() && arg("pdbName") == null))
      throw new IllegalArgumentException("Missing operation or value");

    // The database name is the global name up to its first dot: "orcl.db1" gives "orcl", which
    // also becomes DB_UNIQUE_NAME and the default SID.
    String dbName = name.split("\\.")[0];
    m_comnAttr.setVariable("ORACLE_HOME", System.getProperty("ORACLE_HOME"));
    m_comnAttr.setVariable("ORACLE_BASE", System.getProperty("ORACLE_BASE"));
    m_comnAttr.setVariable("GDB_NAME", name);
    m_comnAttr.setVariable("DB_NAME", dbName);
    m_comnAttr.setVariable("DB_UNIQUE_NAME", dbName);
    // An explicit sid overrides the derived name.
    m_comnAttr.setSID(arg("sid") != null ? arg("sid") : dbName);
    // sysPassword wins; sysDBAPassword is used only when sysPassword is absent.
    m_comnAttr.setPassword(CommonAttributes.SYSDBA_USER_NAME,
                           arg("sysPassword") != null ? arg("sysPassword") : arg("sysDBAPassword"));
    m_comnAttr.m_enableDBConsolidation = m_args.isTrue("createAsContainerDatabase");
    // emConfiguration picks one of two modes by its text, case ignored; any other value leaves
    // both false.
    m_comnAttr.m_emCentralMode = "CENTRAL".equalsIgnoreCase(arg("emConfiguration"));
    m_comnAttr.m_dbExpressConfigSelected = "DBEXPRESS".equalsIgnoreCase(arg("emConfiguration"));
    m_comnAttr.m_configureOLS = m_args.isTrue("olsConfiguration");
    m_comnAttr.m_enforceOLS = m_args.isTrue("enableOLS");
    m_comnAttr.m_configureDV = m_args.isTrue("dvConfiguration");
    m_comnAttr.m_enforceDV = m_args.isTrue("enableDV");
    m_comnAttr.m_dvOwnerName = arg("dvUserName");
    m_comnAttr.m_dvOwnerPassword = arg("dvUserPassword");
    m_comnAttr.m_dvAcctMgrName = arg("dvAccountManagerName");
    m_comnAttr.m_dvAcctMgrPassword = arg("dvAccountManagerPassword");
    // Example: "-nodelist n1,n2" gives the instance names {n1, n2}, with n1 as the local instance.
    if (arg("nodelist") != null)
    {
      m_comnAttr.m_opsAttributes.m_instanceNames = arg("nodelist").split(",");
      m_comnAttr.m_opsAttributes.m_localInstanceName = m_comnAttr.m_opsAttributes.m_instanceNames[0];
    }
    // Either OLS option adds the OMS step to the configure options.
    if (m_comnAttr.m_configureOLS || m_comnAttr.m_enforceOLS)
      m_options.m_cfgOptions.add(StepID.OMS);
    m_configureOLSOID = m_comnAttr.m_configureOLS && isDSRegistrationSelected();

    // Creates the log folder; this has to follow the attribute setup above, because the path
    // depends on the database unique name.
    new File(getLoggingFolder()).mkdirs();
    m_errorHandler = new StepErrorHandler(m_messageHandler);
    // Creates the first engine for the SID; prepare connects with it, and it has no spool because
    // no step log is set yet.
    reinitializeSQLInterface();
  }

  public static Host getInstance()
  {
    return m_instance;
  }

  public static void main(String[] args)
  {
    System.exit(run(args));
  }

  /**
   * Runs one operation and returns the program's exit status.
   */
  public static int run(String[] args)
  {
    // Loaded before construction, so the usage text can be printed when the arguments are
    // rejected.
    ResourceBundle bundle = BackendResource.getBackendResource().getMessageResource();
    Host host;
    try
    {
      host = new Host(args);
    }
    catch (IllegalArgumentException e)
    {
      // Argument errors print the message and the usage text and give exit status 1; failures
      // after construction print only the message.
      System.out.println(e.getMessage());
      System.out.println(bundle.getString("USAGE"));
      return 1;
    }
    try
    {
      host.prepare();
      host.runModes();
      return 0;
    }
    catch (Exception e)
    {
      // Any exception from prepare or from a step, including a step failure rethrown by runModes,
      // ends the run with status 1.
      Trace.out(e);
      System.out.println(e.getMessage());
      return 1;
    }
  }

  private String arg(String name)
  {
    return m_args.get(name);
  }

  private boolean isPDBOperation()
  {
    // True when any of the three PDB mode bits is set.
    return isModeSet(MODE_CREATE_PDB) || isModeSet(MODE_UNPLUG_PDB) || isModeSet(MODE_CONFIGURE_PDB);
  }

  /**
   * Loads the template, or the running database's parameters and users, and the PDB the operation
   * works on; then applies the command line's parameters.
   */
  private void prepare() throws Exception
  {
    // Template path: the template fills the parameters, which are written to a temporary init file
    // in the log folder named from the SID; SID orcl gives initorcl_temp.ora.
    if (isModeSet(MODE_CREATE_DATABASE) || isModeSet(MODE_GENERATE_SCRIPTS))
    {
      m_templateManager.loadTemplate(arg("templateName"));
      String tempPfile = getLoggingFolder() + File.separator + "init" + m_comnAttr.getSID() + "_temp.ora";
      m_initParams.createInitFile(tempPfile, m_comnAttr);
      m_storage.m_cloneDatabaseBean.m_tempPfile = m_initParams.getInitParameterFile();
    }
    else if (!isModeSet(MODE_DELETE_DATABASE))
    {
      // Every mode except create, generate and delete reads from the running instance: it connects
      // as SYSDBA, loads the parameters, and reads the local undo property and the existing users.
      m_engine.connect(CommonAttributes.SYSDBA_USER_NAME, m_comnAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      m_initParams.loadDBParams(m_engine, isOPS());
      String[] localUndo = m_engine.executeQuery(
          "select PROPERTY_VALUE from database_properties where PROPERTY_NAME = 'LOCAL_UNDO_ENABLED'");
      // Local undo is set only when the first row equals TRUE, ignoring case and surrounding
      // spaces; no row gives false.
      m_comnAttr.m_localUndoEnabled = localUndo.length > 0 && localUndo[0].trim().equalsIgnoreCase("TRUE");
      m_comnAttr.m_existingDBUsers = m_engine.executeQuery("select username from dba_users");
    }
    // Command-line parameters are applied after the template or database values, on top of them.
    if (arg("initParams") != null)
      m_initParams.modifyParameters(arg("initParams"));
    // Directory registration always sets password access; any directory type other than OID,
    // including none given, also sets the two further parameters.
    if (isDSRegistrationSelected())
    {
      m_initParams.setParameter("ldap_directory_access", "PASSWORD");
      if (!"OID".equals(getDSType()))
      {
        m_initParams.setParameter("_ldap_config_ssl_for_sasl_md5", "TRUE");
        m_initParams.setParameter("ldap_directory_sysauth", "YES");
      }
    }
    // Runs after the connect above, which unplug needs because createPDBBean then queries the
    // database.
    if (isPDBOperation())
      m_storage.m_pluggableDatabaseBean = createPDBBean();
  }

  /**
   * Builds the PDB description from the arguments and, for unplug, from the database's file list;
   * the bean is also appended to the storage's PDB list.
   */
  private PluggableDatabaseBean createPDBBean() throws SQLFatalErrorException
  {
    PluggableDatabaseBean pdb = new PluggableDatabaseBean();
    pdb.m_pdbDBName = arg("pdbName");
    pdb.m_sourcePDBName = arg("sourcePDB");
    pdb.m_pdbAdminUserName = arg("pdbAdminUserName");
    pdb.m_pdbAdminPassword = arg("pdbAdminPassword");
    pdb.m_pdbDatafileFolder = arg("pdbDatafileDestination");
    // Type codes: DEFAULT gives 1 without a sourcePDB and 6 with one; FILEARCHIVE gives 2,
    // RMANBACKUP 3, and any other text 4. Example: "-createPDBFrom rmanbackup" is upper-cased to
    // RMANBACKUP and gives 3.
    String from = arg("createPDBFrom") == null ? "DEFAULT" : arg("createPDBFrom").toUpperCase();
    if (from.equals("DEFAULT"))
      pdb.m_createPDBType = pdb.m_sourcePDBName == null ? 1 : 6;
    else
      pdb.m_createPDBType = from.equals("FILEARCHIVE") ? 2 : from.equals("RMANBACKUP") ? 3 : 4;
    String archive = arg("archiveType") == null ? "" : arg("archiveType").toUpperCase();
    // TAR gives 1, RMAN gives 2, and a missing or other value gives 3.
    pdb.m_pdbArchiveType = archive.equals("TAR") ? 1 : archive.equals("RMAN") ? 2 : 3;
    String archiveFile = arg("pdbArchiveFile");
    // For unplug, pdbBackUpfile stands in for the archive path when pdbArchiveFile is absent.
    if (isModeSet(MODE_UNPLUG_PDB) && archiveFile == null)
      archiveFile = arg("pdbBackUpfile");
    if (archiveFile != null)
    {
      // Splits the path into its absolute parent folder and file name; "out/p1.tar" with working
      // directory /u01 gives the folder /u01/out and the name p1.tar.
      pdb.m_tarFileLocation = new File(archiveFile).getAbsoluteFile().getParent();
      pdb.m_tarFileName = new File(archiveFile).getName();
    }
    if (arg("pdbBackUpfile") != null)
    {
      pdb.m_backupFileLocation = new File(arg("pdbBackUpfile")).getAbsoluteFile().getParent();
      pdb.m_backupFileName = new File(arg("pdbBackUpfile")).getName();
    }
    if (arg("pdbMetadataFile") != null)
    {
      pdb.m_metaDataFileLocation = new File(arg("pdbMetadataFile")).getAbsoluteFile().getParent();
      pdb.m_metaDataFileName = new File(arg("pdbMetadataFile")).getName();
    }
    if (isModeSet(MODE_UNPLUG_PDB))
    {
      // the PDB's datafiles, from the database
      String conId = null;
      // Rows are con_id|name|open_mode. This finds the con_id of the PDB whose name matches
      // pdbName, ignoring case, and a later match overwrites an earlier one. If nothing matches,
      // conId stays null and no datafile is added.
      for (String row : m_engine.executeQuery("select con_id||'|'||name||'|'||open_mode from v$pdbs"))
        if (row.split("\\|")[1].equalsIgnoreCase(pdb.m_pdbDBName))
          conId = row.split("\\|")[0];
      String query = "select file#||'|'||con_id||'|'||tablespace_name||'|'||contents||'|'||name from v$datafile";
      for (String row : m_engine.executeQuery(query))
      {
        String[] f = row.split("\\|");
        // Keeps only files whose container id text equals conId exactly; the row
        // "12|3|USERS|PERMANENT|/d/u.dbf" is kept when conId is "3".
        if (f[1].equals(conId))
        {
          CloneDataFileAttributes datafile = new CloneDataFileAttributes();
          datafile.m_ID = f[0];
          datafile.m_conId = Integer.parseInt(f[1]);
          datafile.m_tblSpace = f[2];
          datafile.m_tblSpaceContents = f[3];
          datafile.setName(f[4]);
          pdb.m_datafiles.add(datafile);
        }
      }
    }
    m_storage.m_pdbBeans.add(pdb);
    return pdb;
  }

  /**
   * Runs each selected mode in rising order, with the same step objects.
   */
  private void runModes() throws StepExecutionException, InterruptedException
  {
    // Parallel lists: modes.get(i) is the mode that produced steps.get(i).
    ArrayList<Integer> modes = new ArrayList<Integer>();
    ArrayList<BasicStep> steps = new ArrayList<BasicStep>();
    int units = 0;
    for (int mode : MODES)
    {
      if (!isModeSet(mode))
        continue;
      // Steps are built for all modes before any of them runs, so units totals the progress units
      // of the whole run.
      for (StepID id : getStepIDs(mode))
      {
        BasicStep step = StepFactory.getBasicStep(id);
        modes.add(mode);
        steps.add(step);
        // Example: steps of 10 and 100 units give a total of 110, so their shares are about 9.1
        // and 90.9 percent.
        units += getProgressUnit(step);
      }
    }
    for (int i = 0; i < steps.size(); i++)
    {
      BasicStep step = steps.get(i);
      // Set before execute, so the step can read it through getCurrentMode.
      m_currentMode = modes.get(i);
      // Has to be set before reinitializeSQLInterface, which spools to this file.
      m_stepLogFile = getLoggingFolder() + File.separator + step.getStepLogFileName();
      // each step starts with a new session, spooled to its log
      reinitializeSQLInterface();
      // In script generation the engine works in script mode and logs SQL to a file named like the
      // step's log, so x.log becomes x.sql.
      m_engine.setScriptMode(m_currentMode == MODE_GENERATE_SCRIPTS);
      if (m_currentMode == MODE_GENERATE_SCRIPTS)
        m_engine.setSqlStepLogging(step.getStepLogFileName().replace(".log", ".sql"));
      // The share is this step's fraction of the total units, expressed as a percentage.
      step.setShare(100.0 * getProgressUnit(step) / units);
      // A Step prints its own name; any other BasicStep has its id's name looked up in the message
      // bundle.
      System.out.println(step instanceof Step ? ((Step) step).getName()
                         : DBCAStepID.getString(step.getStepID().getName()));
      try
      {
        step.execute(this);
      }
      catch (StepExecutionException e)
      {
        // On failure a Step is cancelled before the exception propagates, and the later steps do
        // not run.
        if (step instanceof Step)
          ((Step) step).cancel(this);
        throw e;
      }
    }
    System.out.println("100% complete");
  }

  private static int getProgressUnit(BasicStep step)
  {
    // A BasicStep that is not a Step counts as 100 units.
    return step instanceof Step ? ((Step) step).getProgressUnit() : 100;
  }

  private static StepID[] getStepIDs(int mode)
  {
    // Maps a mode to the ids of its steps, in run order. Create and generate share the duplicate
    // step, and MODE_CONFIGURE_PDB, the only one of the seven modes without its own case, falls to
    // the default.
    switch (mode)
    {
      case MODE_GENERATE_SCRIPTS:
      case MODE_CREATE_DATABASE:
        return new StepID[] {DBCAStepID.RMAN_DUPLICATE_FROM_BACKUP_SET};
      case MODE_DELETE_DATABASE:
        return new StepID[] {DBCAStepID.SHUTDOWN_INSTANCE};
      case MODE_CONFIGURE_DATABASE:
        return new StepID[] {DBCAStepID.PRE_DB_CONFIGURE};
      case MODE_CREATE_PDB:
        // The plug step runs before the new PDB is configured.
        return new StepID[] {DBCAStepID.PLUG_DATABASE, DBCAStepID.PDB_CONFIGURATION};
      case MODE_UNPLUG_PDB:
        return new StepID[] {DBCAStepID.UNPLUG_DATABASE};
      default:
        return new StepID[] {DBCAStepID.PDB_CONFIGURATION};
    }
  }

  public void addProgress(double percent)
  {
    // Prints only when the whole-number part changes and the total is below 100, since runModes
    // prints the final 100. Example: 9.5 plus 0.4 stays at 9 and prints nothing; adding 0.2 more
    // reaches 10.1 and prints "10% complete".
    int before = (int) m_progress;
    m_progress += percent;
    if ((int) m_progress != before && m_progress < 100)
      System.out.println((int) m_progress + "% complete");
  }

  public String getPDBFolderNameForPDBName(PluggableDatabaseBean pdb)
  {
    // Example: the name PDB$SEED gives pdbseed.
    return pdb.getName().replace("$", "").toLowerCase();
  }

  public int getCurrentMode()
  {
    return m_currentMode;
  }

  public boolean isModeSet(int mode)
  {
    return (m_modes & mode) != 0;
  }

  public boolean isOPS()
  {
    return m_comnAttr.getOPSAttributes().getInstanceNames() != null;
  }

  public boolean isCDB()
  {
    // True when v$pdbs returns any row; a failed query is logged and reported as false.
    try
    {
      return m_engine.executeQuery("select con_id||'|'||name||'|'||open_mode from v$pdbs").length > 0;
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e);
      return false;
    }
  }

  public MessageHandler getMessageHandler()
  {
    return m_messageHandler;
  }

  public String getCredUser()
  {
    return arg("sysDBAUserName");
  }

  public String getCredPw()
  {
    return arg("sysDBAPassword");
  }

  public Verifier getVerifier()
  {
    return m_verifier;
  }

  /**
   * The database's datafiles, tempfiles and redo log members, as the flags select.
   */
  public List<String> getAllDatafiles(StepSQLInterface engine, boolean datafiles, boolean tempfiles,
                                      boolean redoFiles, boolean isCDB)
  {
    List<String> files = new ArrayList<String>();
    // A failing query ends the collection; the files gathered before the failure are still
    // returned.
    try
    {
      if (datafiles)
        addAll(files, engine.executeQuery("select name from v$datafile"));
      if (tempfiles)
        addAll(files, engine.executeQuery("select name from v$tempfile"));
      if (redoFiles)
        addAll(files, engine.executeQuery("select member from v$logfile"));
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e);
    }
    return files;
  }

  private static void addAll(List<String> list, String[] values)
  {
    for (String value : values)
      list.add(value);
  }

  /**
   * The backup tool's target, made on first use for the SID then set; it logs to the step's log.
   */
  public RMANConnectionInfo getRMANConnectionInfo()
  {
    // Created once, with the SID and password as they are on the first call; it is not rebuilt if
    // they change later.
    if (m_rmanConnectionInfo == null)
      m_rmanConnectionInfo = new RMANConnectionInfo(m_comnAttr.getSID(),
                                                    m_comnAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME));
    // Updated on every call, so the backup tool writes to the log of the step now running.
    m_rmanConnectionInfo.m_logFile = m_stepLogFile;
    return m_rmanConnectionInfo;
  }

  public CommandLineArguments getCommandLineArguments()
  {
    return m_args;
  }

  /**
   * A new engine for the SID; during a step it spools to the step's log.
   */
  public void reinitializeSQLInterface()
  {
    // Replaces the engine; steps that call getStepSQLInterface after this get the new one.
    m_engine = new SQLEngine(m_comnAttr.getSID(), getLoggingFolder());
    if (m_stepLogFile != null)
    {
      m_engine.setSpool(m_stepLogFile);
      try
      {
        // A failure to turn echo on is logged, and the engine is kept.
        m_engine.setEchoOn();
      }
      catch (IOException e)
      {
        Trace.out(e);
      }
    }
  }

  public String getOracleHome()
  {
    return m_comnAttr.getOracleHome();
  }

  public String getLoggingFolder()
  {
    String sep = CommonAttributes.FILE_SEPARATOR;
    // Example: ORACLE_BASE /u01/app and unique name orcl give /u01/app/cfgtoollogs/backend/orcl,
    // joined with CommonAttributes' separator.
    return System.getProperty("ORACLE_BASE") + sep + "cfgtoollogs" + sep + "backend" + sep + m_comnAttr.getDBUniqueName();
  }

  /**
   * Writes a line naming the step to the database's alert log.
   */
  public void updateDBAlertLogFile(BasicStep step)
  {
    try
    {
      // DBMS_SYSTEM.KSDWRT with destination 2 writes the text to the alert log; the line names the
      // step's class.
      m_engine.executeSql("exec DBMS_SYSTEM.KSDWRT(2, 'Backend: " + step.getClass().getName() + "')");
    }
    catch (SQLFatalErrorException | InterruptedException e)
    {
      Trace.out(e);
    }
  }

  public DBOptionAttributes getDBOptionAttributes()
  {
    return m_options;
  }

  /**
   * Whether the reconfiguration changed a parameter that needs a restart.
   */
  public boolean bounceDatabase()
  {
    // A shared_servers change counts only when the parameters were modified and shared_servers is
    // present and included.
    boolean sharedServers = m_initParams.isModified() && m_initParams.getDBParameter("shared_servers") != null
                            && m_initParams.getDBParameter("shared_servers").isInclude();
    // A restart is needed when the MTS configuration differs from its old state, when
    // shared_servers changed, or when registration with a non-OID directory was selected, the case
    // in which prepare sets extra directory parameters.
    return m_initParams.getOldMTSStatus() != m_initParams.isMTSConfigured() || sharedServers
           || (isDSRegistrationSelected() && !"OID".equals(getDSType()));
  }

  /**
   * Starts the database with the spfile when it exists, else with the init file.
   */
  public void startupDBWithApprInitFile(String spfile, StepSQLInterface engine)
  {
    try
    {
      // Uses a plain startup when the spfile exists, otherwise starts with the init file path
      // after variable replacement; failures are logged and shown, not thrown.
      if (spfile != null && new File(spfile).exists())
        engine.startup();
      else
        ((SQLEngine) engine).startup("pfile='" + m_comnAttr.replaceVariables(m_initParams.getInitFile()) + "'");
    }
    catch (Exception e)
    {
      Trace.out(e);
      m_messageHandler.showMessage(e.getMessage());
    }
  }

  public boolean isRegenerateSecretPassword()
  {
    return false;
  }

  public TemplateManager getTemplateManager()
  {
    return m_templateManager;
  }

  public boolean isDbcxMode()
  {
    return false;
  }

  public boolean needSampleSchema()
  {
    return m_args.isTrue("sampleSchema");
  }

  public int getEmbeddedOperation()
  {
    return 0;
  }

  public CommonAttributes getCommonAttributes()
  {
    return m_comnAttr;
  }

  public DatabaseStorageAttributes getDBStorageAtributes()
  {
    return m_storage;
  }

  public InitParamAttributes getInitParamAttributes()
  {
    return m_initParams;
  }

  public StepSQLInterface getStepSQLInterface()
  {
    return m_engine;
  }

  public StepErrorHandler getStepErrorHandler()
  {
    return m_errorHandler;
  }

  public boolean isDSRegistered()
  {
    return DirectoryService.isRegistered(m_comnAttr.getDBUniqueName());
  }

  public boolean isDSRegistrationSelected()
  {
    return m_args.isTrue("registerWithDirService");
  }

  public String getDSType()
  {
    return arg("dirServiceType");
  }

  public void setConfigureOLSOID(boolean configure)
  {
    m_configureOLSOID = configure;
  }

  public boolean isConfigureOLSOID()
  {
    return m_configureOLSOID;
  }

  public String getTWOTaskString(String serviceName)
  {
    // Example: "orcl" gives "//localhost:1521/orcl", with the host and port fixed.
    return "//localhost:1521/" + serviceName;
  }
}
