/*
 * Shuts down a single-instance or cluster database and then drops it, as one step of the
 * assistant. In central EM mode it first runs the EM config step. For a cluster it removes the
 * database's services and, for DB-centric setups, their server groups. It then connects as SYSDBA,
 * probes whether the instance answers and starts it if not, loads its parameters, records its
 * datafile list on the host, and turns off cluster_database. The finally blocks always run after
 * that point. They remove EM configuration, stop the instance through clusterware or SQL, drop the
 * database with RMAN (falling back to SQL), and remove any temporary Windows instance entry. The
 * SQL engine, the common attributes' SID and the host's datafile list are the shared state these
 * phases pass along.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.StopOptions;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.AlreadyStoppedException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.OsUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.em.EMConfig;
import oracle.sysman.assistants.util.em.ParamsManager;
import oracle.sysman.assistants.util.hasi.HADatabaseUtils;
import oracle.sysman.assistants.util.hasi.HAUtils;
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.rmanEngine.RMANEngine;
import oracle.sysman.assistants.util.rmanEngine.RMANFatalErrorException;
import oracle.sysman.assistants.util.rmanUtil.RMANAttributes;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.rmanUtil.RMANUtil;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.BasicStep;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepFactory;
import oracle.sysman.assistants.util.step.StepID;

/**
 * Shuts down the instance and drops the database.
 */
public final class ShutdownInstanceStep extends Step {
    /**
     * Constant which indicated the progress unit in terms of this step
     */
    protected static final int PROGRESS_UNIT = 100;

    /**
     * Name of the log file used by this step.
     */
    private static final String LOG_FILE_NAME = "ShutdownInst.log";

    /**
     * String indicating db is running
     */
    private static final String DB_RUNNING = "database_running";
    /**
     * Error codes handed to the base Step as fatal by the constructor.
     */
    private final String[] FATAL_ERRORS = {"ORA-01017"
            , "ORA-01031" };

    /**
     * Constructor to be used if called ShutdownInstance step
     * independently.
     */
    public ShutdownInstanceStep() {
        // Progress for this step is measured against PROGRESS_UNIT (100); the progressByPercentage
        // calls below add up to that share.
        super(DBCAStepID.SHUTDOWN_INSTANCE,
                DBCAStepID.getString("SHUTDOWN_INSTANCE"),
                PROGRESS_UNIT);
        // The array is copied element by element into a Vector because setFatalErrors takes the
        // collection in that form.
        Vector errors = new Vector();
        for (int i = 0; i < FATAL_ERRORS.length; i++) {
            errors.addElement(FATAL_ERRORS[i]);
        }
        super.setFatalErrors(errors);
    }

    /**
     * @return always false
     */
    public boolean done() {
        return false;
    }

    /**
     * Function to implement execute functionality.
     *
     * @param stepContext
     * @throws oracle.sysman.assistants.util.step.StepExecutionException
     * @throws InterruptedException
     * @see oracle.sysman.assistants.util.step.Step#executeImpl(StepContext)
     */
    protected void executeImpl(StepContext stepContext) throws StepExecutionException, InterruptedException {
        // The context must be the Host, or this cast throws ClassCastException before any work is
        // done.
        Host host = (Host)stepContext;
        // The engine may be null; every later use of it is guarded by a null check, so the step
        // can run without SQL access.
        SQLEngine engine = (SQLEngine)host.getStepSQLInterface();
        CommonAttributes comnAttr = host.getCommonAttributes();
        String sid = null;
        String connectString = null;
        HADatabaseUtils haDatabaseUtils = null;
        boolean dbResourceExist = false;
        BasicStep preStep = null;
        // True when either the global database name or the SID identifies the grid management
        // database; this selects the separate shutdown path in the finally block.
        boolean isMgmtDB = HADatabaseUtils.isGridMgmtDB(comnAttr.getGDBName()) || HADatabaseUtils.isGridMgmtDBSid(
                comnAttr.getSID());
        // run the EM configuration step in central mode
        if (comnAttr.isEMCentralMode())
        {
            // The EM step is run before any shutdown work and is given 10 progress units.
            preStep = StepFactory.getBasicStep(StepID.EM_CONFIG);
            callStep(preStep, host, 10);
        }

        if (host.isOPS()) {
            try {
                StopOptions[] stopoptions = new StopOptions[1];
                stopoptions[0] = StopOptions.IMMEDIATE;
                // The helper is keyed by the DB unique name and is kept for the resource stop and
                // disable done in the finally block.
                haDatabaseUtils = new HADatabaseUtils(comnAttr.getDBUniqueName());
                dbResourceExist = haDatabaseUtils.isDataBaseExist();

                // if base db then delete Services and Servergroups if exist and
                // centric type is DB related.
                if (dbResourceExist) {
                    boolean isDBCentric = haDatabaseUtils.isDBCentricDatabase();
                    ArrayList<String> serviceSG = null;
                    Trace.out("Getting Servergroup used by HA services");
                    // The server groups are read while the services still exist, before
                    // deleteServices removes them.
                    serviceSG = haDatabaseUtils.getServicesServergroup();

                    try {
                        // A failure to delete services is shown to the user but does not stop the
                        // step.
                        haDatabaseUtils.deleteServices();
                    } catch (DatabaseException de) {
                        Trace.out(de);
                        host.getMessageHandler().showMessage(de.getMessage());
                    }

                    HAUtils haUtils = HAUtils.getInstance();
                    // Server groups are removed only for DB-centric databases; each deletion
                    // failure is traced and the loop moves on to the next group.
                    if ((serviceSG != null) && (isDBCentric)) {
                        Iterator<String> itr = serviceSG.iterator();
                        String serverGroupName;
                        while (itr.hasNext()) {
                            try {
                                serverGroupName = itr.next();
                                Trace.out("removing servergroup " + serverGroupName);
                                haUtils.deleteServerGroup(serverGroupName);
                            } catch (Exception e) {
                                Trace.out(e.getMessage());
                            }
                        }
                    }
                } // dbResourceExist
                progressByPercentage(20);
            } catch (SoftwareModuleException exc) {
                Trace.out(exc);
                throw new StepExecutionException(exc.getMessage());
            } catch (NotExistsException exc) {
                Trace.out(exc);
                throw new StepExecutionException(exc.getMessage());
            } catch (ServerGroupException sgExc) {
                Trace.out(sgExc);
                throw new StepExecutionException(sgExc.getMessage());
            }// catch

            if (host.isOPS() && (haDatabaseUtils != null) && dbResourceExist) {
                // In a cluster the local instance name takes precedence over the configured SID.
                sid = comnAttr.getOPSAttributes().getLocalInstanceName();

                String[] runningNodes = haDatabaseUtils.getRunningNodes();
                // The engine is pointed at the default listener only when at least one node
                // reports the instance running and a connect string is found.
                if ((runningNodes != null) && (runningNodes.length > 0)) {
                    Trace.out("Trying with Default listener");
                    connectString = haDatabaseUtils.getDefaultListenerConnectString();
                    Trace.out("Updating SQLEngine connect string: " + connectString);
                    if ((connectString != null) && (null != engine)) {
                        engine.setRemoteConnectString(connectString);
                    }
                }
            }
        }

        // Falls back to the configured SID; in a cluster this can still leave sid null, which the
        // drop path below handles.
        if (sid == null) {
            sid = comnAttr.getSID();
        }
        Trace.out("ShutdownInstanceStep: Local instance SID=" + sid);

        Trace.out("host is OPS " + host.isOPS());

        // if non OPS database, sid shouldn't be null
        if (!host.isOPS()) {
            // A single instance with a null or blank SID returns here, before the try blocks, so
            // neither EM removal nor the drop runs.
            if ((sid == null) || (sid.trim().length() == 0)) {
                return;
            }
        }
        OsUtils osUtil = OsUtilsBase.getOsUtils();
        // Ensures the OS service for this SID is running before the SYSDBA connection is
        // attempted.
        if ((sid != null) && (!osUtil.isSidServiceStarted(sid))) {
            osUtil.startSidService(sid);
        }

        progressByPercentage(10);
        boolean bDBRunning = false;
        StepErrorHandler errHandler = host.getStepErrorHandler();
        // This step becomes the error listener, and the engine reports SQL errors through the step
        // handler during the connect.
        errHandler.setErrorListener(this);
        if (null != engine) {
            engine.setSQLErrorHandler(errHandler);
        }
        try {

            if (null != engine) {
                Trace.out("Trying to connect to database instance =" + engine.getSID());
                engine.connect(host.getCredUser(), host.getCredPw(), "SYSDBA");
                Trace.out("Connected to the database");
            }
        } catch (SQLFatalErrorException exc) {
            ResourceBundle msgBundle = BackendResource.getBackendResource().getMessageResource();
            String msg = msgBundle.getString("INVALID_USERIDPWD");
            throw new StepExecutionException(msg);

        }

        progressByPercentage(10);

        /* Perform a general check now to see whether the database is open or not
         */
        try {
            if (null != engine) {
                engine.setEchoOn();
                engine.spoolOff();

                // The error handler is removed so a failure of the probe query is only traced and
                // does not go through step error handling.
                engine.setSQLErrorHandler(null);
                // bDBRunning becomes true only when the query returns the literal itself; an empty
                // result, another value or an exception leaves it false.
                String[] value = engine.executeQuery("select '" + DB_RUNNING + "' from dual;");

                if ((value.length > 0) && (value[0].equals(DB_RUNNING))) {
                    bDBRunning = true;
                }
            }
        } catch (SQLFatalErrorException exc) {
            Trace.out("Unable to query db running state " + exc.getMessage());
        } catch (IOException exc) {
            Trace.out("Unable to query db running state " + exc.getMessage());
        }

        progressByPercentage(10);
        boolean isLocalServiceCreated = false;

        try {

            try {
                // An instance that did not answer the probe is started; a fatal startup error goes
                // to the outer catch, which asks whether to delete without shutting down.
                if (!bDBRunning) {
                    if (null != engine) {
                        Trace.out("Trying to startup the database instance = " + engine.getSID());
                        engine.startup();
                        Trace.out("Started the database instance = " + engine.getSID());
                        bDBRunning = true;
                    }
                }
            } catch (SQLFatalErrorException exc) {
                throw exc;
            }
            progressByPercentage(10);
            InitParamAttributes initAttributes = host.getInitParamAttributes();
            if (null != engine) {
                // Parameters are loaded from the live instance, so the cluster_database and SPFILE
                // checks below reflect its current settings.
                initAttributes.loadDBParams(engine, host.isOPS());
                // collect the datafile list
                host.getVerifier().setDatafileType();
                engine.setEchoOn();
                // From here on the engine's output is spooled to this step's log file.
                engine.setSpool(getStepLogFile());

                progressByPercentage(10);
                List<String> allDataFiles = host.getAllDatafiles(engine, true, true, true, host.isCDB());
                String files[] = null;
                // The host's datafile list is replaced only when the query returns at least one
                // file; a null or empty result leaves any earlier list untouched.
                if (allDataFiles != null && allDataFiles.size() > 0) {
                    files = allDataFiles.toArray(new String[0]);
                }
                if (files != null) {
                    host.m_datafilesList = new Vector(files.length);
                    for (int i = 0; i < files.length; i++) {
                        host.m_datafilesList.addElement(files[i]);
                    }
                }
            }
            progressByPercentage(10);
            if (host.isOPS()) {
                // cluster_database must be switched off before the database can be dropped. With
                // an SPFILE this is done by ALTER SYSTEM; otherwise the parameter is commented out
                // in the pfile.
                DBParameter param = initAttributes.getDBParameter("cluster_database");
                if (initAttributes.useSPFile() && (null != engine)) {
                    engine.executeSql("ALTER SYSTEM SET " + param.getName() + " = false SCOPE = SPFILE");
                } else {

                    InitParameterFile paramFile = initAttributes.getInitParameterFile();
                    // When no pfile is loaded, the existing file at the configured path is loaded,
                    // or a new one is created there, and the loaded object is fetched again.
                    if (paramFile == null) {
                        Trace.out("Reloading parameter file...");
                        String file = comnAttr.replaceVariables(initAttributes.getInitFile());
                        if (new File(file).exists()) {
                            Trace.out("loading existing pfile...");
                            initAttributes.loadInitFile(file);
                        } else {
                            Trace.out("creating a new pfile");
                            initAttributes.createInitFile(file, comnAttr);
                        }
                        paramFile = initAttributes.getInitParameterFile();
                    }
                    Trace.out("pfile =" + paramFile.getName());
                    paramFile.commentParameter(param.getName());
                    paramFile.save();
                }

                // Reached only in a cluster where neither a local instance name nor a SID was
                // found. A one-line init file pointing to the SPFILE is written under the name
                // derived from the DB unique name.
                if (sid == null) {
                    OsUtils osUtls = OsUtilsBase.getOsUtils();
                    InstanceEntryManipulator instanceEntryObj = InstanceEntryManager
                            .getInstanceEntryManipulator(comnAttr.getOracleHome());
                    String spfileEntry = "SPFILE=" + "'" + comnAttr.replaceVariables(initAttributes.getSPFile()) + "'";
                    String dbUniqueName = comnAttr.getDBUniqueName();
                    String ifileName = instanceEntryObj.getIFileName(dbUniqueName);
                    Trace.out("creating initfile with name " + ifileName);
                    osUtls.writeCommandIntoFile(ifileName, spfileEntry);

                    if (OsUtilsBase.isWindows()) {
                        try {
                            // On success the flag makes the innermost finally remove the entry
                            // again; if adding it fails, the error is only traced.
                            instanceEntryObj.addEntry(dbUniqueName, false);
                            isLocalServiceCreated = true;
                        } catch (InstanceAccessException ex) {
                            Trace.out(ex.getMessage());
                        }

                        if (!osUtil.isSidServiceStarted(dbUniqueName)) // make sure db is up and running
                        {
                            osUtil.startSidService(dbUniqueName);
                            // No code notifies this monitor, so the wait is a fixed 60-second
                            // pause unless the thread is interrupted. An interrupt escapes
                            // executeImpl after the finally blocks run.
                            Object waitMonitor = new Object();
                            synchronized (waitMonitor) {
                                waitMonitor.wait(60 * 1000); // wait time 60 sec for db to come up
                            }
                            Trace.out("Oracle Service is started:=" + sid);
                        } // if
                    } // if windows

                }

            }
        } catch (SQLFatalErrorException exc) {
            ResourceBundle msgBundle = BackendResource.getBackendResource().getMessageResource();
            // Only the first slot is filled: the unique name for a cluster or the SID otherwise,
            // as the single argument of the message pattern.
            String[] values = new String[2];
            String message = null;
            if (host.isOPS()) {
                values[0] = comnAttr.getDBUniqueName();
                message = msgBundle.getString("DELETE_WITHOUT_SHUTTINGDOWN_DB_OPS");
            } else {
                values[0] = sid;
                message = msgBundle.getString("DELETE_WITHOUT_SHUTTINGDOWN_DB");
            }
            if (host.getMessageHandler()
                    .showMessage(MessageFormat.format(message, values), 1, 0, 0) ==
                    1) {
                throw new StepExecutionException(msgBundle.getString("CANCEL_DELETE"));
            }
        } catch (IOException exc) {
            Trace.out(exc);
            throw new StepExecutionException(exc.getMessage());
        } catch (VariableNotFoundException e) {
            Trace.out(e);
            throw new StepExecutionException(e.getMessage());
        } catch (VariableFormatException e) {
            Trace.out(e);
            throw new StepExecutionException(e.getMessage());
        } finally {
            // remove the EM configuration
            try {
                boolean bEMConfigured = false;
                EMConfig emConfig = new EMConfig();
                // Parameters are cleared first so values left by an earlier EM run do not mix with
                // the flags set here.
                ParamsManager.clearParams();
                ParamsManager.setFlag("CLUSTER_CONFIG", host.isOPS());
                ParamsManager.setFlag("DB", true);
                if (host.isOPS()) {
                    // EM configuration is looked up by unique name for a cluster and by SID for a
                    // single instance. Any error in this block is traced and ignored, so the drop
                    // still proceeds.
                    bEMConfigured = emConfig.isEMConfigured(comnAttr.getDBUniqueName());
                } else {
                    bEMConfigured = emConfig.isEMConfigured(sid);
                }

                Trace.out("bEMConfigured = " + bEMConfigured);

                if (bEMConfigured) {
                    Trace.out("Removing EM Config: " + comnAttr.getDBUniqueName() + " sid: " + sid);
                    if (host.isOPS()) {
                        ParamsManager.setDeconfigureRACDB(comnAttr.getDBUniqueName());
                    } else {
                        ParamsManager.setDeconfigureDB(comnAttr.getDBUniqueName(), sid);
                    }
                    ParamsManager.setFlag("DEL_DB_MODE", true);
                    emConfig.perform();
                }
            } catch (Exception ec) {
                Trace.out(ec);
            }
            Trace.out("ShutdownInstanceStep: bDBRunning=" + bDBRunning);
            boolean archiveLogEnabled = false;
            try {
                // The stop and drop run only when the instance answered the probe or was started
                // above; otherwise only a cleanup shutdown is tried.
                if (bDBRunning) {
                    if (null != engine) {
                        String result[] = engine.executeQuery("select LOG_MODE from v$database");

                        // Any returned row equal to ARCHIVELOG marks the database as archive-log
                        // mode, which decides whether RMAN may delete archive logs.
                        for (int i = 0; i < (result.length); i++) {
                            if (result[i].equals("ARCHIVELOG")) {
                                // it is archive log mode enabled db
                                archiveLogEnabled = true;
                            }
                        }
                    }

                    // In a cluster the database resource is force-stopped if running and then
                    // disabled; any error is traced and the drop still goes ahead.
                    if (host.isOPS() && (haDatabaseUtils != null)) {
                        try {
                            if (haDatabaseUtils.isRunning()) {
                                Trace.out("Stopping database resource ");
                                haDatabaseUtils.stopForce();
                            }
                            haDatabaseUtils.disable();
                            Trace.out("Disabled database resource ");
                        } catch (Exception exc) {
                            Trace.out(exc.getMessage());
                        }
                    } else if (isMgmtDB) {
                        if (haDatabaseUtils != null) {
                            try {
                                haDatabaseUtils.stopForce();
                            } catch (AlreadyStoppedException exc) {
                                Trace.out("Already stopped " + exc.getMessage());
                            } catch (NotExistsException exc) {
                                Trace.out("Not Exists " + exc.getMessage());
                            } catch (SoftwareModuleException exc) {
                                Trace.out("SoftwareModuleException " + exc.getMessage());
                            }
                        }
                        try {
                            if (null != engine) {
                                // The management database path uses shutdown(1), the same call
                                // used elsewhere for cleanup after errors; its failures are only
                                // traced.
                                engine.shutdown(1);
                            }
                        } catch (SQLFatalErrorException | InterruptedException exc) {
                            Trace.out("SQLFatalError|InterruptedException " + exc.getMessage());
                        }
                    } else if (null != engine) {
                        // A plain single instance is shut down with shutdown(0); a fatal error
                        // here goes to the catch below and skips the drop.
                        engine.shutdown(0);
                    }
                    // Storing the unique name as the SID makes the innermost finally look up the
                    // same instance entry that was added under that name.
                    if (sid == null) {
                        comnAttr.setSID(comnAttr.getDBUniqueName());
                    }
                    // An RMAN failure is caught below and retried as a drop through the SQL
                    // engine.
                    dropDatabaseUsingRMAN(archiveLogEnabled);
                } else { /*db is not running*/
                    Trace.out("DB running " + bDBRunning);
                    Trace.out("Trying force shutdown for releasing semaphores.");
                    try {
                        if (engine != null) {
                            engine.shutdown(1);
                        }
                    } catch (Exception ex) {
                        Trace.out(ex.getMessage());
                        /*ignore the shutdown error*/
                    }// try-catch
                }// else
            } catch (SQLFatalErrorException exc) {
                Trace.out(exc);
                host.getMessageHandler().showMessage(exc.getMessage());
                try {
                    if (engine != null) {
                        engine.shutdown(1);
                    }
                } catch (Exception ex) {
                    Trace.out(exc.getMessage());
                    // ignore the shutdown error
                }
            } catch (InterruptedException ie) {
                Trace.out(ie);
                Trace.out(ie.getMessage());
                // logged and ignored
            } catch (RMANFatalErrorException exc) {
                Trace.out(exc);
                Trace.out("Exception occurred while trying to drop the DB with RMANfall backing to drop by sqlplus.");
                if (null != engine) {
                    dropDatabaseUsingSQLEngine(engine);
                }
            } finally {
                // Removes the temporary Windows instance entry only if this run created it, using
                // the SID set just before the RMAN drop.
                if (isLocalServiceCreated) {
                    InstanceEntryManipulator instanceEntryObj = InstanceEntryManager
                            .getInstanceEntryManipulator(comnAttr.getOracleHome());
                    sid = comnAttr.getSID();
                    try {
                        if (instanceEntryObj.isSIDPresent(sid))
                        {
                            instanceEntryObj.removeEntry(sid);
                        }
                    } catch (InstanceAccessException exc) {
                        Trace.out(exc.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Prints a trace line; nothing is undone.
     *
     * @exception StepExecutionException declared by the step contract.
     */
    public void undo() throws StepExecutionException {
        // Nothing is rolled back; the database may already be dropped by this point.
        System.out.println("ShutdownInstanceStep.undo()...");
    }

    @Override
    public String getStepLogFileName() {
        return LOG_FILE_NAME;
    }

    /**
     * Builds one RMAN run block and then issues the drop as a separate command. The block mounts
     * the database, enables restricted session, and optionally deletes archive logs, backup sets
     * and copies.
     */
    private void dropDatabaseUsingRMAN(boolean archiveLogEnabled) throws RMANFatalErrorException, InterruptedException {
        // The RMAN connection comes from the Host singleton rather than from the step context.
        Host host = Host.getInstance();
        RMANConnectionInfo rmanConnectionInfo = host.getRMANConnectionInfo();
        RMANAttributes attrs = new RMANAttributes();
        RMANUtil rmanUtil = RMANUtil.getRMANUtil(rmanConnectionInfo, attrs);
        RMANEngine rmanEngine = rmanUtil.getRMANEngine();
        boolean deleteArchiveLogs = host.getCommandLineArguments().isForceArchiveLogDeletion();
        boolean deleteDatabackupsetandDatacopy = host.getCommandLineArguments()
                .isForceDeleteDataBackupSetAndDataCopy();
        StringBuffer rmanCommand = new StringBuffer();
        rmanCommand.append("run {\n");
        rmanCommand.append("startup mount;\n");
        rmanCommand.append("alter system enable restricted session;\n");
        // Archive logs are deleted only when the command-line flag is set and the database is in
        // archive-log mode. For example, flag on with NOARCHIVELOG mode gives a block with just
        // startup mount and restricted session.
        if (deleteArchiveLogs && archiveLogEnabled) {
            Trace.out("deleteArchiveLogs flag:" + deleteArchiveLogs + " archiveLogEnabled:" + archiveLogEnabled);
            rmanCommand.append("delete force noprompt archivelog all;\n");
            // Backup set and copy deletion is nested under the archive-log condition, so its own
            // flag has no effect unless archive logs are also being deleted.
            if (deleteDatabackupsetandDatacopy) {
                Trace.out("Force delete database data backupset and datacopy, isForceDeleteDataBackupSetAndDataCopy:" +
                        deleteDatabackupsetandDatacopy);
                rmanCommand.append("delete force noprompt backupset;\n");
                rmanCommand.append("delete force noprompt copy;\n");
            }
        }
        rmanCommand.append("}");

        Trace.out("RMAN cmd to be executed");
        Trace.out(rmanCommand.toString());
        rmanEngine.executeRman(rmanCommand.toString());
        // The drop is sent after the run block, so the database is already mounted in restricted
        // session when it executes.
        rmanEngine.executeRman("drop database noprompt;");
    }

    /**
     * Fallback drop used after an RMAN failure. It rebuilds the host's SQL interface, connects as
     * SYSDBA, mounts, enables restricted session and runs DROP DATABASE. Errors are shown or
     * traced, never thrown.
     */
    private void dropDatabaseUsingSQLEngine(SQLEngine engine) {
        Host host = Host.getInstance();
        try {
            Trace.out("resetting SQLEngine");
            // Clearing the remote connect string before closing makes the reinitialized engine
            // connect locally instead of through the cluster listener set earlier.
            engine.setRemoteConnectString(null);
            engine.done();
            host.reinitializeSQLInterface();
            // Only the local parameter is rebound to the new engine; the caller still holds the
            // engine that was closed.
            engine = (SQLEngine)host.getStepSQLInterface();
            engine.connect(host.getCredUser(), host.getCredPw(), "SYSDBA");
            engine.startup("mount");
            Trace.out("Enabling restricted session.");
            engine.executeSql("alter system enable restricted session;");
            Trace.out("DROPPING DATABASE");
            engine.executeSql("DROP DATABASE");
            engine.done();
        } catch (SQLFatalErrorException exc) {
            Trace.out(exc);
            host.getMessageHandler().showMessage(exc.getMessage());
            try {
                // The cleanup shutdown targets the new engine; its failure is only traced.
                engine.shutdown(1);
            } catch (Exception ex) {
                Trace.out(exc.getMessage());
            }
        } catch (IOException ie) {
            Trace.out(ie);
            Trace.out(ie.getMessage());
            host.getMessageHandler().showMessage(ie.getMessage());
        } catch (InterruptedException e) {
            Trace.out(e);
            Trace.out(e.getMessage());
        }

    }
}
