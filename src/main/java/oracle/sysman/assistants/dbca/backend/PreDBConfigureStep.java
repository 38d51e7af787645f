/*
 * Prepares an existing database for reconfiguration. It connects as SYSDBA, records the change in
 * the alert log, and runs the OLS directory unregistration step when it applies, followed by the
 * directory service step. It then applies LDAP and shared-server parameters through ALTER SYSTEM.
 * When the host asks for a bounce, it saves pluggable database open modes and shuts the database
 * down, either directly or through the cluster HA utilities. It then reconnects, restarts the
 * database, discards the saved modes and opens all pluggable databases. Checked attribute, SQL and
 * I/O failures are rethrown as StepExecutionException carrying only the original message.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.IOException;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.StopOptions;
import oracle.cluster.util.AlreadyStoppedException;
import oracle.cluster.util.CompositeOperationException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.PluggableDatabaseUtils;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.hasi.HADatabaseUtils;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.BasicStep;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepErrorHandler;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepFactory;
import oracle.sysman.assistants.util.step.StepID;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * PreDBConfigureStep is a <code> Step</code> implementation that prepares an
 * existing database for reconfigurations.
 */
public class PreDBConfigureStep extends Step
{
  // -----------------------------------------------------
  // INSTANCE VARIABLES
  // -----------------------------------------------------
  protected static final int PROGRESS_UNIT = 100;

  /**
   * Name returned by getStepLogFileName for this step's log.
   */
  private static final String LOG_FILE_NAME = "preDBConfigure.log";

  private static final String UIHOSTCLASS = "oracle.sysman.assistants.dbca.ui.InteractiveHost";

  private boolean m_bDone = false;

  // -------------------------------------------------------------------------
  // CONSTRUCTOR METHOD
  // -------------------------------------------------------------------------
  /**
   * Constructor
   */
  public PreDBConfigureStep()
  {
    super(DBCAStepID.PRE_DB_CONFIGURE, DBCAStepID
        .getString("PRE_DB_CONFIGURE_NAME"), PROGRESS_UNIT);
  }

  // -------------------------------------------------------------------------
  // The following functions should be implemented if you extend Step class
  // directly
  // -------------------------------------------------------------------------

  /**
   * executeImpl()
   * 
   * @throws StepExecutionException 
   * @throws InterruptedException 
   */
  public void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    try
    {
      StepSQLInterface engine;

      // The context must be a Host; any other StepContext fails here with a ClassCastException
      // before any work is done.
      Host host = (Host) context;
      InitParamAttributes initAtributes = host.getInitParamAttributes();
      CommonAttributes comnAtr = host.getCommonAttributes();
      DBOptionAttributes dbOptionAtr = host.getDBOptionAttributes();
      engine = host.getStepSQLInterface();

      //Assign our instance error handler to the step's running instance
      StepErrorHandler errHandler = host.getStepErrorHandler();
      // This step becomes the handler's error listener, and the same handler is given to the SQL
      // engine, so SQL errors raised below are reported back to this step.
      errHandler.setErrorListener(this);
      engine.setSQLErrorHandler(errHandler);

      // connect to database
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      engine.setEchoOn();

      BasicStep preStep = null;

      //update db alert log file
      Trace.out("update db alert log File");
      host.updateDBAlertLogFile(this);
      progressByPercentage(10);

      DBParameter sharedServers = initAtributes.getDBParameter("shared_servers");
      DBParameter ldapDirSysAuth = initAtributes.getDBParameter("ldap_directory_sysauth");
      // True only when the init parameters were modified and shared_servers exists and is marked
      // for inclusion; later it forces the shared-server block even when the old and new MTS
      // status are equal.
      boolean isSharedServerReConfigured = initAtributes.isModified() && sharedServers != null && sharedServers.isInclude();
      
      // Unregisters OLS configuration from OID, if OLS is selected and the
      // database is registered with a directory service
      if(dbOptionAtr.isCfgOptionSelected(StepID.OMS) && context.isDSRegistered() && context.isDSRegistrationSelected())
      {
        Trace.out("Checking if OLS is configured in OID");
        String result[];
        result=engine.executeQuery("select status from LBACSYS.DBA_OLS_STATUS where " +
                "upper(name) = 'OLS_DIRECTORY_STATUS'");
        // An empty result, or a status of FALSE in any letter case, means OLS is not registered in
        // the directory, and the unregistration step is skipped.
        if (result.length > 0 && !result[0].equalsIgnoreCase("FALSE"))
        {
          Trace.out("Unregistering OLS configuration in OID");
          // The flag is set on the context before the OLS step runs, since that step is handed the
          // same host.
          context.setConfigureOLSOID(true);
          preStep = StepFactory.getBasicStep(StepID.OLS_OID_CONFIG);
          callStep(preStep, host, 10);
        }
      }
      
      // run the directory service step
      preStep = StepFactory.getBasicStep(StepID.DIR_SERVICE);
      // The directory service step runs in every case, whether or not the OLS step did.
      callStep(preStep, host, 10);

      // connect as SYSDBA
      engine.connect( CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");

      // Tracks whether any ALTER SYSTEM below changed a parameter, which decides whether a pfile
      // must be rewritten; the connection above is reopened as SYSDBA after the sub-steps ran with
      // the same host.
      boolean createInitFile = false;
      if (host.isDSRegistrationSelected())
      {
        DBParameter dbParam = initAtributes.getDBParameter("ldap_directory_access");
        if (dbParam.isInclude())
        {
          // The value is quoted as a string literal, and the statement runs only when the
          // parameter is flagged for inclusion.
          engine.executeSql("ALTER SYSTEM SET ldap_directory_access='" + dbParam.getStringValue() + "'");
          createInitFile = true;
          Trace.out("setting LDAP_DIRECTORY_ACCESS param value to: " + dbParam.getStringValue());
        }

        if(context.getDSType() != null &&  !context.getDSType().equals("OID"))
        {
          dbParam = initAtributes.getDBParameter("_ldap_config_ssl_for_sasl_md5");
          if (dbParam.isInclude())
          {
            // Issued only for directory types other than OID, and a null type skips it; the name
            // is double-quoted because it starts with an underscore, and the value is left
            // unquoted.
            engine.executeSql("ALTER SYSTEM SET " + "\"_ldap_config_ssl_for_sasl_md5\""+"=" + dbParam.getStringValue());
            createInitFile = true;
            Trace.out("setting _ldap_config_ssl_for_sasl_md5 param value to: " + dbParam.getStringValue());
          }
        }

      }

      // With a pfile, ALTER SYSTEM changes do not survive a restart, so the file is regenerated
      // when one was issued; with an spfile nothing is written here.
      if ((!initAtributes.useSPFile()) && (createInitFile))
        initAtributes.createInitFile(comnAtr);

      // Everything from here, including the restart, runs only when the host reports that a bounce
      // is needed; otherwise the step ends after the parameter changes.
      if (host.bounceDatabase()) 
      {
        progressByPercentage(10);
        
        // Saving the current open mode status of the pluggable databases
        // before shutting down the database
        if (host.isCDB()) {
          // Open modes are saved before shutdown so they can be discarded after the restart, when
          // all pluggable databases are opened explicitly.
          PluggableDatabaseUtils pdbUtils = new PluggableDatabaseUtils(host);
          Trace.out("Saving Pluggable database open mode status");
          pdbUtils.savePDBsOpenModeStatus();
        }     
        if (initAtributes.useSPFile())
        {
          // Shared-server parameters are rewritten when the MTS setting was switched on or off, or
          // when shared_servers was reconfigured.
          if (initAtributes.getOldMTSStatus() != initAtributes.isMTSConfigured() || isSharedServerReConfigured)
          {
            boolean isDispatchersModified = false;
            DBParameter dispatchersParam = initAtributes.getDBParameter("dispatchers");
            if(dispatchersParam.isInclude()){
              engine.executeSql(
                  "ALTER SYSTEM SET " + 
                  "dispatchers" + "='" + 
                  dispatchersParam.getStringValue() + "'"
              );
              Trace.out("setting " + "dispatchers" + " param to: " + dispatchersParam.getStringValue());
              isDispatchersModified = true;
            }
     
            DBParameter sharedServersParam = initAtributes.getDBParameter("shared_servers");
            // If dispatchers was set but shared_servers is not included, shared_servers is reset
            // to its default. If shared_servers is included, it is set whatever happened to
            // dispatchers. With neither included, nothing changes.
            if(isDispatchersModified && !sharedServersParam.isInclude()){
              engine.executeSql("ALTER SYSTEM RESET "+"shared_servers");
            }else if(sharedServersParam.isInclude()){
              engine.executeSql(
                  "ALTER SYSTEM SET " + 
                  "shared_servers" + "=" + 
                  sharedServersParam.getStringValue()
              );
              Trace.out("setting " + "shared_servers" + " param to: " + sharedServersParam.getStringValue());
            }
          }
          // For non-OID directories, ldap_directory_sysauth is written with SCOPE=SPFILE, so it
          // takes effect at the restart this block performs.
          if(host.isDSRegistrationSelected() && !context.getDSType().equals("OID")) {
            ldapDirSysAuth = initAtributes.getDBParameter("ldap_directory_sysauth");
            if (ldapDirSysAuth.isInclude()) {
              engine.executeSql("ALTER SYSTEM SET ldap_directory_sysauth='" + ldapDirSysAuth.getStringValue() + "' SCOPE=SPFILE");
              Trace.out("setting ldapSysauthParam param to: "
                  + ldapDirSysAuth.getStringValue());
            }
          }

        }
        else
        {			
          // For pfile case, we need to create it again                
          Trace.out("re creating pfile");
          // In pfile mode the file is regenerated before every bounce, so the restart reads the
          // current attribute values.
          initAtributes.createInitFile(comnAtr);
        }

        progressByPercentage(40);

        // A single-instance database is shut down through the SQL engine; a cluster database is
        // stopped through its services and the HA utilities keyed by its unique name.
        if(!host.isOPS())
        {
          // close the database
          engine.shutdown(0);
        }
        else
        {
          try
          {
            HADatabaseUtils haDBUtils = new HADatabaseUtils(comnAtr.getDBUniqueName());
            Trace.out("Shutting down the HA services");
            String[] serviceNames=null;
            try
            {
              serviceNames = haDBUtils.getServicesNames();
            }catch(DatabaseException e)
            {
              Trace.out(e);
              host.getMessageHandler().showMessage(e.getMessage());
            }
            // Called even when the lookup above failed and serviceNames is still null; a non-null
            // return is a message shown to the user.
            String message=haDBUtils.stopService(serviceNames);
            if(null!=message)
            {
              host.getMessageHandler().showMessage(message);
            }
            Trace.out("Shutting down the database");

            StopOptions stopoptions[]=new StopOptions[1];
            stopoptions[0]=StopOptions.IMMEDIATE;     					

            // Stops the database with the IMMEDIATE option; the boolean result is only traced.
            boolean status= haDBUtils.stop(stopoptions, false);
            Trace.out("Shutdown database status = "+ status);
          }
          catch(SoftwareModuleException ce)
          {
            Trace.out(ce);
            host.getMessageHandler().showMessage(ce.getMessage());
          }          
          catch(AlreadyStoppedException ce)
          {
            // An already stopped database is only traced, since stopping is the goal. The other HA
            // failures are shown but not rethrown, so the restart below still follows.
            Trace.out(ce);
          }
          catch(CompositeOperationException ce)
          {
            Trace.out(ce);
            host.getMessageHandler().showMessage(ce.getMessage());
          }       
          catch(NotExistsException ce)
          {
            Trace.out(ce);
            host.getMessageHandler().showMessage(ce.getMessage());
          }  
        }
        Trace.out("Database shutdown complete");
        progressByPercentage(10);

        Trace.out("Recycling Connection");
        // The session is closed after shutdown and reopened as SYSDBA for startup. An spfile whose
        // substituted path begins with '+', an ASM location, gets a plain startup; otherwise the
        // host starts the database with the spfile path, or with null in pfile mode.
        engine.done();
        // connect as SYSDBA
        engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");

        // Start the database with appropriate settings
        if (initAtributes.useSPFile() && comnAtr.replaceVariables(initAtributes.getSPFile()).startsWith("+"))
          engine.startup();
        else
          host.startupDBWithApprInitFile(initAtributes.useSPFile() ? comnAtr.replaceVariables(initAtributes.getSPFile()) : null, engine);
        
        // Discarding the saved open mode status and opening all pluggable databases
        if (host.isCDB()) {
          PluggableDatabaseUtils pdbUtils = new PluggableDatabaseUtils(host);
          Trace.out("Discarding Pluggable database saved open mode status");
          pdbUtils.discardPDBsSavedOpenModeStatus();
          // Runs after the saved modes are discarded, so every pluggable database is open once the
          // bounce ends.
          engine.executeQuery("alter pluggable database all open");
        }   

      }

    }  // end try
    catch (IOException e)
    {
      // Each checked exception is wrapped with its message only; InterruptedException and
      // StepExecutionException propagate unchanged.
      throw new StepExecutionException(e.getMessage());  
    }
    catch (SQLFatalErrorException e)
    {
      throw new StepExecutionException(e.getMessage());
    }
    catch (VariableFormatException e)
    {
      throw new StepExecutionException(e.getMessage());
    }
    catch (VariableNotFoundException e)
    {
      throw new StepExecutionException(e.getMessage());
    }

  } // end executeImpl()

  /**
   * undo
   */
  public void undo() throws StepExecutionException
  {
  }

  /**
   * cancel
   */
  @Override
  public void cancel(StepContext context) throws StepExecutionException
  {
  }

  @Override
  public String getStepLogFileName()
  {
    return LOG_FILE_NAME;
  }
} // end of class
