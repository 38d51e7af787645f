/*
 * Plugs one pluggable database (PDB) into a container database (CDB) as a single
 * progress-reporting step. executeImpl takes the Host from the step context and expands variables
 * in the PDB bean's file paths. It then connects as SYSDBA, starting the CDB if it is not already
 * running, and restores datafiles through whichever restorer RestorationFactory returns. Next it
 * runs the CREATE statement from the bean's SQLGenerator and opens the new PDB. When cloning from
 * a source PDB other than PDB$SEED, it may first switch the source to read only and puts it back
 * in a finally block. The SQL engine and restorer live in fields set during execution, so the
 * private SQL helpers only work after intializeSQLEngineAndStartCDB, and cancel cleans up only
 * once a restorer exists.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.install.commons.util.Version;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.storage.FileRestoreException;
import oracle.sysman.assistants.dbca.backend.storage.FileRestorer;
import oracle.sysman.assistants.dbca.backend.storage.RestorationFactory;
import oracle.sysman.assistants.dbca.backend.storage.RmanFileRestorer;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;
import oracle.sysman.assistants.util.storage.SQLGenerator;

/**
 * Progress is reported as percentages: 5 after setting PDB_NAME, 10 and 10 while starting the CDB,
 * and 20 after the CREATE. A further 20 is added for mode 3 or for a PDB$SEED target in mode 2, so
 * those paths reach 65 and the others reach 45.
 */
public class PlugDatabaseStep extends Step
{
    // The progress units this step represents
    protected static final int PROGRESS_UNIT = 300;

    // The name of the log file that contains the spooled SQL.
    private static final String LOG_FILE_NAME = "plugDatabase.log";

    // File name of the SQL script that is used to restore datafiles for the sample schema PDB
    private static final String PDB_RESTORE_SAMPLE_SCHEMA_SQL_FILE = "rmanPDBSampleSchemaRestoreDatafiles.sql";

    // File name of the SQL script that cleans up datafiles for the sample schema PDB
    private static final String PDB_CLEANUP_SAMPLE_SCHEMA_SQL_FILE = "rmanPDBSampleSchemaCleanUpDatafiles.sql";

    // Opening mode of Read Only
    private static final String PDB_READ_ONLY_MODE   = "READ ONLY";
    // Opening mode of Read Write
    private static final String PDB_READ_WRITE_MODE  = "READ WRITE";
    // Opening mode of Mounted
    private static final String PDB_MOUNTED_MODE  = "MOUNTED";

    // The instance of Host.
    private Host m_host = null;

    // Marker value returned when the database is already running.
    private static final String DB_RUNNING = "database_running";

    // UTF-8 format
    public static final String UTF8 = "UTF-8";

    /**
     * Assigned only in intializeSQLEngineAndStartCDB and used by every SQL helper below, so those
     * helpers must run after it.
     */
    private StepSQLInterface m_engine = null;
    private ResourceBundle m_rbundle = null;

    // object to perform restoration
    private FileRestorer m_restorer = null;

    // Collection of FATAL ERROR that can occur during step execution
    private final String[] FATAL_ERRORS = {"ORA-65107", "ORA-15173", "ORA-19505", "ORA-65104", "ORA-01119", "ORA-65011",
                                           "ORA-65012", "ORA-65027", "ORA-00604", "ORA-65026", "ORA-65005", "ORA-01034",
                                           "ORA-03114", "ORA-12560"};

    // constructor.
    public PlugDatabaseStep()
    {
        // Registers the step ID, its display name from DBCAStepID and the PROGRESS_UNIT weight
        // with the base class.
        super(DBCAStepID.PLUG_DATABASE, DBCAStepID.getString("PLUG_DATABASE_NAME"), PROGRESS_UNIT);
        m_host = null;
        m_rbundle = BackendResource.getBackendResource().getMessageResource();

        // Copies FATAL_ERRORS into a Vector in array order and hands it to the base class as this
        // step's fatal error list.
        Vector errors = new Vector();

        for (int i = 0; i < FATAL_ERRORS.length; i++)
            errors.addElement(FATAL_ERRORS[i]);

        super.setFatalErrors(errors);
    }

    /**
     * Runs in a fixed order: set and expand variables, then connect and start, restore files,
     * prepare the clone source, create, optionally run UTL32, open, and run the non-CDB conversion
     * check, then restore the source's mode.
     */
    protected void executeImpl(StepContext stepContext) throws StepExecutionException, InterruptedException
    {
        // The context must be a Host; any other StepContext fails here with a ClassCastException.
        m_host = (Host)stepContext;
        DatabaseStorageAttributes storageAttr = m_host.getDBStorageAtributes();
        PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
        InitParamAttributes initAtributes = m_host.getInitParamAttributes();

        // PDB_NAME is set before replaceVariables runs, so the substitution below can see it.
        m_host.getCommonAttributes().setVariable("PDB_NAME", pdbAttr.m_pdbDBName);
        progressByPercentage(5);

        // Rewrites the bean's path fields in place; later steps, including the restorer and the
        // SQL generator, read the expanded values.
        replaceVariables(pdbAttr);
        
        try
        {
            // Initialize Engine to use for DB operations
            intializeSQLEngineAndStartCDB();

            // Restore datafiles
            m_restorer = RestorationFactory.getRestorer(m_host);
            // A null restorer means no restore runs and the step goes straight to creation.
            if (m_restorer != null)
            {
                // Only the RMAN restorer gets script names. The sample-schema scripts are chosen
                // when sample schemas are wanted, exactly one PDB is configured and the target is
                // not PDB$SEED; with a PDB count of 2, the default scripts are used.
                if (m_restorer instanceof RmanFileRestorer) {
                    if (m_host.needSampleSchema() && (m_host.getDBStorageAtributes().getPdbCount() == 1) &&
                            !pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED")) {
                        // use sql scripts that restore the datafiles containing sample schema data
                        ((RmanFileRestorer)m_restorer).setPDBRestoreSQLFileName(PDB_RESTORE_SAMPLE_SCHEMA_SQL_FILE);
                        ((RmanFileRestorer)m_restorer).setPDBCleanupSQLFileName(PDB_CLEANUP_SAMPLE_SCHEMA_SQL_FILE);
                    }
                    else {
                        ((RmanFileRestorer) m_restorer).setPDBRestoreSQLFileName(RmanFileRestorer.RMAN_PDB_RESTORE_DATA_SQL);
                        ((RmanFileRestorer) m_restorer).setPDBCleanupSQLFileName(RmanFileRestorer.RMAN_PDB_CLEANUP_DATA_SQL);
                    }
                }

                // A FileRestoreException from here is caught below and rethrown as a
                // StepExecutionException.
                m_restorer.restoreFiles();
            }

            // The creation mode is a plain integer from the bean; the branches below test it
            // against 1, 2, 3, 4 and 6.
            int pdbCreationMode = pdbAttr.getCreatePDBType();
            if (pdbCreationMode == 3)
                progressByPercentage(20);
            
            // For modes 2 and 3 targeting PDB$SEED, the session flag is set before the CREATE;
            // mode 3 already received its 20% above, so it is not counted twice.
            if (((pdbCreationMode == 2) || (pdbCreationMode == 3))
               && (pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED")))
            {
                m_engine.executeSql("alter session set \"_oracle_script\"=TRUE;");
                if (pdbCreationMode != 3)
                    progressByPercentage(20);
            }

            // Get the source PDB info
            String sourcePDBOpenMode = "";
            // Stays empty unless the source reports a restricted session, so the reopen statement
            // in the finally block gets only extra spaces.
            String sourcePDBRestrictedMode = "";
            // Empty unless the host isOPS, in which case close and reopen statements apply to all
            // instances.
            String instancesString = "";
            
            if (m_host.isOPS()) {
                instancesString = "instances=all";
            }

            // Clone path: the source's open mode is read first and decides whether it must be
            // switched to read only.
            if (pdbCreationMode == 6 && !pdbAttr.getSourcePDBName().equalsIgnoreCase("PDB$SEED"))
            {
                String openModeResult[] = null;
                String restrictedModeResult[] = null;
                String sourcePDBName = pdbAttr.getSourcePDBName();
                // Single quotes in the name are doubled so it fits inside the SQL literal, and
                // names are compared case-insensitively.
                openModeResult = m_engine.executeQuery("select open_mode from v$pdbs where upper(name) = upper('" + sourcePDBName.replace("'", "''") + "');");
                if ((openModeResult != null) && (openModeResult.length > 0)) {
                    sourcePDBOpenMode = openModeResult[0];
                    Trace.out("Source PDB is in " + sourcePDBOpenMode + " mode");
                }
                else {
                    // With no row for the source, the step fails before issuing any ALTER on it.
                    throw new StepExecutionException("Unable to retrieve source PDB open mode");
                }
                // A hot clone needs local undo, archive mode and a READ WRITE source; when all
                // three hold, the source is left untouched.
                if (m_host.getCommonAttributes().isLocalUndoEnabled() &&
                        initAtributes.hasArchiveMode() &&
                        sourcePDBOpenMode.equalsIgnoreCase(PDB_READ_WRITE_MODE)) {
                    Trace.out("Local Undo and Archiving are enabled, hot clone of the source PDB will be performed");
                }
                else {
                    // Otherwise the source must be read only; if it already is, nothing is done.
                    if (!sourcePDBOpenMode.equalsIgnoreCase(PDB_READ_ONLY_MODE)) {
                        Trace.out("Opening source database in Read Only mode");
                        if (!sourcePDBOpenMode.equalsIgnoreCase(PDB_MOUNTED_MODE))
                        {
                            // The restricted flag is read only for an open source, so the finally
                            // block can reopen it with the same restriction.
                            restrictedModeResult = m_engine.executeQuery("select restricted from v$pdbs where upper(name) = upper('" + sourcePDBName.replace("'", "''") + "');");
    
                            if ((restrictedModeResult != null) && (restrictedModeResult.length > 0)) {
                                if (restrictedModeResult[0].equalsIgnoreCase("yes")) {
                                    sourcePDBRestrictedMode = "restricted";
                                }
                            }
                        }
                        
                        // on a cluster the PDB may be open on other instances, so it has to be closed even when mounted here
                        int numberOfInstances = 1;
                        // numberOfInstances stays 1 when the host is not OPS or the instance list
                        // is null.
                        if(m_host.isOPS()){
                            String[] instanceNames = (m_host.getCommonAttributes().getOPSAttributes()).getInstanceNames();
                            if(instanceNames != null){
                                numberOfInstances = instanceNames.length;
                            }
                        }
                        // An open source is always closed first. A MOUNTED one is closed only on
                        // OPS with more than one instance; for example, a source mounted on a
                        // 2-instance cluster is closed with instances=all and then opened read
                        // only.
                        if ((!sourcePDBOpenMode.equalsIgnoreCase(PDB_MOUNTED_MODE)) || (m_host.isOPS() && numberOfInstances > 1)) {
                            m_engine.executeSql("alter pluggable database \"" + sourcePDBName + "\" close immediate " + instancesString + ";");
                        }
                        m_engine.executeSql("alter pluggable database \"" + sourcePDBName + "\" open read only;");
                    }
                }
            }
            
            // Create PDB; a source made read only above is put back even when this fails
            try
            {
                // The surrounding try/finally puts the source back in its original mode whether or
                // not the creation succeeds.
                SQLGenerator generator = null;
                // Mode 4 passes the command-line file-name-convert settings and copy flag to the
                // generator; other modes use the host's defaults.
                if (pdbCreationMode == 4)
                {
                    generator = pdbAttr.getSQLGenerator(m_host,
                                                        m_host.getCommandLineArguments().m_sourceFileNameConvert,
                                                        m_host.getCommandLineArguments().m_pdbFileNameConvert,
                                                        m_host.getCommandLineArguments().m_copyPDBFiles);
                }
                else
                {
                    generator = pdbAttr.getSQLGenerator(m_host);
                }

                String createPDBSql = generator.getDefinitionText();
                // A null definition means the generator could not build the statement, and its
                // error message becomes the step failure.
                if (createPDBSql == null)
                {
                    throw new StepExecutionException(generator.getErrorMessage());
                }
                else
                {
                    m_engine.executeSql(createPDBSql);
                    Trace.out("Done with Create PDB");
                    progressByPercentage(20);

                    // Run UTL32 in the PDB only if MAX_STRING_SIZE=EXTENDED is needed
                    DBParameter param = initAtributes.getDBParameter("MAX_STRING_SIZE");
                    // UTL32 runs only when MAX_STRING_SIZE is present, included, and its first
                    // value is "extended" in any case.
                    if (param != null && param.isInclude() && param.getValueInArray()[0].equalsIgnoreCase("extended"))
                    {
                        runUtl32InPDB(pdbAttr);
                    }

                    // Open PDB.
                    openPDB(pdbAttr);
                }

                // Every mode except 1 checks for pending non-CDB conversion. That helper logs
                // failures and returns false instead of throwing, so the step carries on either
                // way.
                if (pdbCreationMode != 1) {
                    checkAndRunNonCDBtoPDBScript();
                }
            }
            finally
            {
                // Runs on success or failure. The source is left alone if it was originally read
                // only or was hot cloned. Otherwise it is closed and, unless it was MOUNTED,
                // reopened with its original mode and restriction; for example, a restricted READ
                // WRITE source on OPS gets "open READ WRITE restricted instances=all".
                if (pdbCreationMode == 6 && !pdbAttr.getSourcePDBName().equalsIgnoreCase("PDB$SEED")) {
                 
                    // Return source PDB to its original open mode
                    if (sourcePDBOpenMode.equalsIgnoreCase(PDB_READ_ONLY_MODE)
                        || (m_host.getCommonAttributes().isLocalUndoEnabled() && initAtributes.hasArchiveMode() && sourcePDBOpenMode.equalsIgnoreCase(PDB_READ_WRITE_MODE))) {
                        // No need to return source PDB to its original open mode
                        Trace.out("No need to alter source PDB open mode");
                    }  else {
                        Trace.out("Source PDB will be restored to its original open mode");
                        m_engine.executeSql("alter pluggable database \"" + pdbAttr.getSourcePDBName() + "\" close immediate " + instancesString + ";");
                        if (!sourcePDBOpenMode.equalsIgnoreCase(PDB_MOUNTED_MODE)) {
                            m_engine.executeSql("alter pluggable database \"" + pdbAttr.getSourcePDBName() + "\" open " + sourcePDBOpenMode + " " + sourcePDBRestrictedMode + " " + instancesString + ";");
                        }
                    }
                }
            }
        }
        catch(IOException e)
        {
            // I/O failures, such as from connecting or spooling, are rethrown with their message
            // as a step failure.
            Trace.out("ERROR :" + e);
            throw new StepExecutionException(e.getMessage());
        }
        catch(SQLFatalErrorException e)
        {
            // SQL failures are wrapped the same way; InterruptedException and
            // StepExecutionException pass through unwrapped.
            Trace.out("ERROR :" + e);
            throw new StepExecutionException(e.getMessage());
        }
        catch(FileRestoreException e)
        {
            // Restore failures are wrapped the same way.
            Trace.out("ERROR :" + e);
            throw new StepExecutionException(e.getMessage());
        }
    }

    /**
     * Switches the session into the new PDB, opens it in migrate mode, runs utl32k.sql, closes the
     * PDB and returns to cdb$root. The PDB is left closed, and executeImpl's openPDB call after
     * this opens it normally.
     */
    private void runUtl32InPDB(PluggableDatabaseBean pdbAttr) throws SQLFatalErrorException, InterruptedException {
        CommonAttributes comnAtr = m_host.getCommonAttributes();

        // switch to the PDB container
        m_engine.executeSql("alter session set container =\"" + pdbAttr.m_pdbDBName + "\"");

        // open PDB in migrate mode
        m_engine.executeSql("alter database open migrate");
        
        // run utl32k.sql script
        Trace.out("before utl32k ");
        // The script path is built from the Oracle home as rdbms/admin/utl32k.sql using the
        // platform file separator.
        m_engine.executeScript(comnAtr.getOracleHome() + CommonAttributes.FILE_SEPARATOR + "rdbms" + CommonAttributes.FILE_SEPARATOR +
                "admin" + CommonAttributes.FILE_SEPARATOR + "utl32k.sql");
        Trace.out("after utl32k ");

        // close PDB
        m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" close immediate");

        // switch back to the root container
        m_engine.executeSql("alter session set container=cdb$root");
    }

    /**
     * Removes restored directories only if executeImpl got far enough to create a restorer; before
     * that, cancel does nothing.
     */
    @Override
    public void cancel(StepContext context) throws StepExecutionException
    {
         // cleanup if needed
        if (m_restorer != null)
            m_restorer.cleanupRestoredDirectories();
    }

    /**
     * Prepares the shared engine with per-PDB SQL logging and this step as error listener,
     * connects as SYSDBA and turns on echo and spooling. It then probes for a running instance and
     * starts one if needed.
     */
    private void intializeSQLEngineAndStartCDB() throws SQLFatalErrorException, IOException, InterruptedException
    {
        m_engine = m_host.getStepSQLInterface();
        StepErrorHandler errHandler = m_host.getStepErrorHandler();

        // Create sql log script file name
        m_engine.setSqlStepLogging(getSqlScriptFileName());
        // The same handler is given to the engine, so SQL errors are routed to this step's
        // listener.
        errHandler.setErrorListener(this);
        m_engine.setSQLErrorHandler(errHandler);

        // Connect to CDB as SYSDBA
        CommonAttributes comnAtr = m_host.getCommonAttributes();
        // Connects with the SYSDBA password held in CommonAttributes.
        m_engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME),
                         "SYSDBA");

        m_engine.setEchoOn();
        m_engine.setSpool(getStepLogFile());

        boolean bDBRunning = false;
        try
        {
           	// Script generation mode skips both the running-instance probe and the startup below; any other mode
           	// probes first and starts the CDB only if the probe did not return the marker.
           	if (m_host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS) {
               // ORA-01034 is made ignorable only around the probe, so a stopped instance yields
               // an empty or non-matching result instead of a step error.
               String oracleNotAvailableErrorCode = "ORA-01034";
               //put an ignorable error for ORA-01034
               errHandler.addIgnorableError(oracleNotAvailableErrorCode);
               String[] value = m_engine.executeQuery("select  '" + DB_RUNNING + "' from dual;");

               //remove the ignorable ORA-01034 again
               errHandler.removeIgnorableError(oracleNotAvailableErrorCode);
               // Only an exact match with the marker counts as running; an empty result leaves
               // bDBRunning false.
               if (value.length > 0 && (value[0].equals(DB_RUNNING)))
               {
                  bDBRunning = true;
               }
			}
        }
        catch( SQLFatalErrorException e)
        {
           // On a failed probe the ignorable code is removed here, and bDBRunning stays false, so
           // a startup is attempted.
           Trace.out(e.getMessage());
           // the probe failed before removing the ignorable ORA-01034
           errHandler.removeIgnorableError("ORA-01034");
        }

        // Re-applies the handler and spool after the probe, before startup runs.
        m_engine.setSQLErrorHandler(errHandler);
        m_engine.setSpool(getStepLogFile());
        progressByPercentage(10);

        // Startup is skipped in script generation mode and whenever the probe found the instance
        // running.
        if (!bDBRunning && m_host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS)
        {
           m_engine.startup();
        }
        
        // Update the Contents of the DB Alert Log File.
        if(m_host.getEmbeddedOperation() != 6 ){
            Trace.out("update db alert log File");
            m_host.updateDBAlertLogFile(this);
        }
        progressByPercentage(10);
    }

    /**
     * The fixed step log name, separate from the per-PDB SQL log chosen by getSqlScriptFileName.
     */
    @Override
    public String getStepLogFileName()
    {
        return LOG_FILE_NAME;
    }

    /**
     * Branches are tried in order: PDB$SEED and the sample-schema PDB are opened restricted and
     * return early, while every other PDB is opened normally and then registered with the
     * listener.
     */
    private void openPDB(PluggableDatabaseBean pdbAttr) throws InterruptedException, SQLFatalErrorException {
        // open PDB$SEED in restricted mode
        if (pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED"))
        {
            Trace.out("Opening PDB$SEED");
            // The _oracle_script session flag is set before opening the seed, and this branch
            // returns without the register call.
            m_engine.executeSql("alter session set \"_oracle_script\"=true");
            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" open restricted");
            return;
        }

        // open sample schema PDB in restricted mode
        if ((pdbAttr.getCreatePDBType() == 3) &&
                OsUtilsBase.getOsUtils().isSamePath(pdbAttr.m_backupFileLocation,
                        m_host.getTemplateManager().getDefaultTemplateLocation()) &&
                pdbAttr.m_backupFileName.equals("sampleschema.dfb"))
        {
            Trace.out("Opening " + pdbAttr.m_pdbDBName + " in restricted mode");
            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" open restricted");
            return;
        }

        // On OPS, instances=all is added unless the PDB's version parses below 19.0.0.0.0; for
        // example, "18.3.0.0.0" compares lower and the PDB opens without the clause. A null, empty
        // or unparsable version keeps instances=all.
        if (m_host.isOPS()) {
            // version of the PDB being plugged
            String pdbVersionStr = pdbAttr.getVersion();

            // open on all instances only if the PDB version is 19c or later
            String instAllClause = " instances=all";
            if ( pdbVersionStr != null && pdbVersionStr.length() > 0) {
                try {
                    Version version = Version.parseVersion("19.0.0.0.0");
                    Version pdbVersion = Version.parseVersion(pdbVersionStr);
                    if ( version != null && pdbVersion != null && pdbVersion.compareTo(version, 4) < 0) {
                        instAllClause = "";
                    }
                } catch(IllegalArgumentException iae) {
                    Trace.out("Ignoring the error while parsing pdb version:" + iae);
                }
            }
            // open other PDBs
            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" open " + instAllClause);
        } else {
            // Not OPS: opens on the connected instance with no instances clause.
            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" open");
        }

        // Register the service
        m_engine.executeSql("alter system register;");
    }

    /**
     * Returns true when there is nothing to do or the conversion finished, and false when an SQL
     * error or interrupt is caught. Interrupts are logged here and not rethrown.
     */
    private boolean checkAndRunNonCDBtoPDBScript() {
        DatabaseStorageAttributes storageAttr = m_host.getDBStorageAtributes();
        PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
        // PDB$SEED never needs conversion.
        if (pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED")) {
            return true;
        }
        // Doubling single quotes lets the name sit inside the SQL literals below.
        String escapedPdbName = pdbAttr.m_pdbDBName.replace("'", "''");
        String pdbStatusQuery = "select RESTRICTED from v$pdbs where UPPER(NAME)=UPPER('" + escapedPdbName + "')";
        String chekViolQuery = "select COUNT(*) from PDB_PLUG_IN_VIOLATIONS where UPPER(NAME)=UPPER('" + escapedPdbName + "') and cause = 'Non-CDB to PDB' and status = 'PENDING'";
        
        try {
            CommonAttributes comnAtr = m_host.getCommonAttributes();
            String home = comnAtr.getOracleHome();
            Trace.out("execute : " + pdbStatusQuery );
            String[] pdbStatus = m_engine.executeQuery(pdbStatusQuery);
            Trace.out("pdbStatus.length : " + pdbStatus.length );

            // Conversion runs only when the PDB is open restricted and at least one PENDING
            // 'Non-CDB to PDB' violation is counted.
            if (pdbStatus.length > 0 && pdbStatus[0].equalsIgnoreCase("YES")) {
                Trace.out("pdbStatus[0] : " + pdbStatus[0]);
                Trace.out("execute : " + chekViolQuery);
                String[] violationCount = m_engine.executeQuery(chekViolQuery);
                if (violationCount.length > 0) {
                    // The count comes back as text and is parsed to an int.
                    int totalViolation = Integer.valueOf(violationCount[0]);
                    Trace.out("total violation : " + totalViolation);
                    if (totalViolation > 0) {
                        // switch to the PDB container to run the conversion script
                        m_engine.executeSql("alter session set container=\"" + pdbAttr.m_pdbDBName + "\"");
                        Trace.out("execute Script : noncdb_to_pdb.sql ");
                        m_engine.executeScript(home + CommonAttributes.FILE_SEPARATOR + "rdbms" + CommonAttributes.FILE_SEPARATOR + "admin" + CommonAttributes.FILE_SEPARATOR + "noncdb_to_pdb.sql ");
                        m_engine.executeSql("alter session set container=cdb$root");
                        Trace.out("bounce pdb " + pdbAttr.m_pdbDBName);
                        if (m_host.isOPS()) {
                            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" close immediate instances=all");
                        } else {
                            m_engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" close immediate");
                        }
                        openPDB(pdbAttr);
                    }
                }
            }
            return true;
        } catch(InterruptedException e) {
           Trace.out(e.getMessage());
           Trace.out(e);
           return false;
       } catch (SQLFatalErrorException e) {
           Trace.out(e.getMessage());
           Trace.out(e);
           return false;
       }
    }

    /**
     * Names the SQL log per PDB, such as "plug_SALES.log" for a PDB named SALES; the seed gets the
     * fixed "plug_PDBSeed.log".
     */
    private String  getSqlScriptFileName()
    {
        DatabaseStorageAttributes storageAttr = m_host.getDBStorageAtributes();
        PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
        if (pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED"))
        {
            return "plug_PDBSeed.log";
        }
        else
        {
            return "plug_" + pdbAttr.m_pdbDBName + ".log";
        }
    }
    
    /**
     * Expands variables in each non-null, non-empty path field in this order: metadata, backup and
     * tar locations and names, then datafile names. Each value is written back into the bean.
     */
    private void replaceVariables(PluggableDatabaseBean pdbAttr)
    {
        try{
            if (pdbAttr!=null) {
                String mdFileLocation = pdbAttr.m_metaDataFileLocation;
                if(mdFileLocation!=null && !mdFileLocation.isEmpty()){
                    mdFileLocation = m_host.getCommonAttributes().replaceVariables(mdFileLocation);
                    pdbAttr.m_metaDataFileLocation = mdFileLocation;
                }
                String mdFileName = pdbAttr.m_metaDataFileName;
                if(mdFileName!=null && !mdFileName.isEmpty()){
                    mdFileName = m_host.getCommonAttributes().replaceVariables(mdFileName);
                    pdbAttr.m_metaDataFileName = mdFileName;
                }
                
                String backupFileLocation = pdbAttr.m_backupFileLocation;
                if(backupFileLocation!=null && !backupFileLocation.isEmpty()){
                    backupFileLocation = m_host.getCommonAttributes().replaceVariables(backupFileLocation);
                    pdbAttr.m_backupFileLocation = backupFileLocation;
                }
                
                String backupFileName = pdbAttr.m_backupFileName;
                if(backupFileName!=null && !backupFileName.isEmpty()){
                    backupFileName = m_host.getCommonAttributes().replaceVariables(backupFileName);
                    pdbAttr.m_backupFileName = backupFileName;
                }
                
                String tarFileLocation = pdbAttr.m_tarFileLocation;
                if(tarFileLocation!=null && !tarFileLocation.isEmpty()){
                    tarFileLocation = m_host.getCommonAttributes().replaceVariables(tarFileLocation);
                    pdbAttr.m_tarFileLocation = tarFileLocation;
                }
                
                String tarFileName = pdbAttr.m_tarFileName;
                if(tarFileName!=null && !tarFileName.isEmpty()){
                    tarFileName = m_host.getCommonAttributes().replaceVariables(tarFileName);
                    pdbAttr.m_tarFileName = tarFileName;
                }

                // Datafile names are rewritten in place through setName on each entry.
                ArrayList<CloneDataFileAttributes> dataFiles = pdbAttr.getDatafiles();
                if(dataFiles!=null && !dataFiles.isEmpty()){
                    for(CloneDataFileAttributes datafile : dataFiles){
                        String datafilePath = datafile.getName();
                        if(datafilePath!=null && !datafilePath.isEmpty()){
                            datafilePath = m_host.getCommonAttributes().replaceVariables(datafilePath);
                            datafile.setName(datafilePath);
                        }
                    }
                }
            }
        }catch (VariableFormatException e) {
            // Errors are only logged. Because one try covers all fields, fields before the failing
            // one keep their expanded values, and the rest keep their raw text.
            Trace.out("VariableFormatException occurred while replacing variables", e);
        } catch (VariableNotFoundException e) {
            Trace.out("VariableNotFoundException occurred while replacing variables", e);
        }
    }
}
