/*
 * Runs the configuration of a pluggable database as one step of a step framework. executeImpl
 * saves the context in m_context, which every private helper reads, then optionally calls the EM
 * Express step, connects a SQL engine as SYSDBA, and updates the alert log. It then runs, in
 * order, directory-service setup, Oracle R, the sample-schema directory script, OLS and Data
 * Vault, and finally recompiles the PDB when it holds invalid objects or components. The helpers
 * that run SQL connect as SYSDBA and switch the session container themselves before issuing
 * statements. SQL fatal errors and IO errors surface as StepExecutionException with the same
 * message.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.IOException;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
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
import oracle.sysman.assistants.util.step.dboption.DBOptionStep;
import oracle.sysman.assistants.util.step.dboption.DataVaultOptionStep;
import oracle.sysman.assistants.util.step.dboption.OMSOptionStep;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

/**
 * Final Step subclass whose work is all driven from executeImpl; the private helpers depend on
 * m_context, so they only work once executeImpl has stored it.
 */
public final class PDBConfigureStep extends Step
{
  //----------------------------------------------------------
  // Protected Constants
  //----------------------------------------------------------
  protected static final int PROGRESS_UNIT = 50;

  //----------------------------------------------------------
  // Private variables
  //----------------------------------------------------------
  private static final String LOG_FILE_NAME = "PDBConfigure.log";
  /**
   * Set at the start of executeImpl and shared by configureDBExpress, configureOLS, configureDV,
   * replaceSampleSchemaDirs and getTWOTaskString; it is null until then.
   */
  private StepContext m_context;

  //----------------------------------------------------------
  // Constructor
  //----------------------------------------------------------
  public PDBConfigureStep()
  {
    // Registers the step under DBCAStepID.PDB_CONFIGURATION with its display string and
    // PROGRESS_UNIT (50) as the progress units passed to Step.
    super(DBCAStepID.PDB_CONFIGURATION, DBCAStepID.getString("PDB_CONFIGURATION"), PROGRESS_UNIT);
    
    // The fatal and ignorable error lists are filled from the common arrays DBOptionStep declares,
    // so this step classifies SQL errors by those same codes.
    Vector optionFatalErrors = new Vector();
    Vector optionIgnorableErrors = new Vector();

    for (int i=0; i < DBOptionStep.COMMON_FATAL_ERRORS.length; i++)
      optionFatalErrors.addElement(DBOptionStep.COMMON_FATAL_ERRORS[i]);
    
    for (int i=0; i < DBOptionStep.COMMON_IGNORABLE_ERRORS.length; i++)
      optionIgnorableErrors.addElement(DBOptionStep.COMMON_IGNORABLE_ERRORS[i]);

    // The lists are handed to Step only after both loops finish, so each list holds every element
    // of its source array.
    super.setFatalErrors(optionFatalErrors);  
    super.setIgnorableErrors(optionIgnorableErrors);
  }

  
  /**
   * executeImpl() - executes the configuration of the PDB
   *
   * @param context
   * @throws StepExecutionException
   * @throws InterruptedException
   */
  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    try
    {
      m_context = context;
      // The context is used as a Host for mode, option and directory-service queries; a context
      // that is not a Host fails here with ClassCastException.
      Host host = (Host) context;
      CommonAttributes comnAttr = context.getCommonAttributes();
      DatabaseStorageAttributes storageAttr = context.getDBStorageAtributes();
      PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
      
      // EM Express is configured before the engine is set up or connected here, so that step runs
      // on its own terms.
      configureDBExpress();

      StepSQLInterface engine = m_context.getStepSQLInterface();
      // SQL logging goes to PDBConfigure.log, the name returned by getStepLogFileName.
      engine.setSqlStepLogging(getStepLogFileName());
      StepErrorHandler errHandler = m_context.getStepErrorHandler();
      // Registering this step as the error listener and installing the handler on the engine
      // routes SQL errors back through the fatal and ignorable lists set in the constructor.
      errHandler.setErrorListener(this);
      engine.setSQLErrorHandler(errHandler);

      engine.connect(comnAttr.SYSDBA_USER_NAME, host.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      
      Trace.out("update db alert log File");
      host.updateDBAlertLogFile(this);
      
      Trace.out("is DSRegistration selected : " + host.isDSRegistrationSelected());
      // The DIR_SERVICE step runs for either directory registration or secret-password
      // regeneration, but parameter changes below only happen for registration.
      if (host.isDSRegistrationSelected() || host.isRegenerateSecretPassword())
      {
        BasicStep preStep = StepFactory.getBasicStep(StepID.DIR_SERVICE);
        this.callStep(preStep, context, 30);

        if (host.isDSRegistrationSelected())
        {
          // A null directory type skips both branches; "OID" takes this one and sets
          // ldap_directory_access at the current (root) level, with the value wrapped in single
          // quotes.
          if (context.getDSType() != null && context.getDSType().equals("OID"))
          {
            InitParamAttributes initAtributes = host.getInitParamAttributes();
            DBParameter dbParam = initAtributes.getDBParameter("ldap_directory_access");

            if(dbParam.isInclude())
            {
              engine.executeSql("ALTER SYSTEM SET ldap_directory_access='"+dbParam.getStringValue()+"'");
              Trace.out("setting LDAP_DIRECTORY_ACCESS  param");
            }
          }
          // Any other non-null type sets the hidden parameter inside the PDB.
          if (context.getDSType() != null && !context.getDSType().equals("OID"))
          {
            InitParamAttributes initAtributes = host.getInitParamAttributes();
            DBParameter dbParam = initAtributes.getDBParameter("_ldap_config_ssl_for_sasl_md5");

           if(dbParam.isInclude())
           {
             // The PDB name is double-quoted so it is used exactly as stored, including case.
             engine.executeSql("ALTER SESSION SET CONTAINER = \"" + pdbAttr.getName()+ "\"");
             engine.executeSql("ALTER SYSTEM SET \"_ldap_config_ssl_for_sasl_md5\"=" + dbParam.getStringValue());
             Trace.out("setting _ldap_config_ssl_for_sasl_md5 param value to: " + dbParam.getStringValue());
             // The session is switched back to cdb$root so the statements that follow do not run
             // inside the PDB by accident.
             engine.executeSql("ALTER SESSION SET CONTAINER = cdb$root");
           }
         }
        }
      }
      
      Trace.out("location: " + pdbAttr.m_tarFileLocation + " file: " + pdbAttr.m_tarFileName);
     
      // Oracle R configuration is driven by a command-line argument rather than by the common
      // attributes.
      if(host.getCommandLineArguments().isConfigureOracleR())
      { 
      	Trace.out("Configuring Oracle R..");
      	BasicStep preStep = StepFactory.getBasicStep(DBCAStepID.ORACLE_R_CONFIG);
      	this.callStep(preStep, context, 30);
      }
         
      // point the sample schemas' directories at this home
      if (host.needSampleSchema())
        replaceSampleSchemaDirs();

      //Includes options like OLS
      configureOLS();
      
      //configure DV
      configureDV();
    
      // The recompile check runs only when the PDB database name is set and non-empty; otherwise
      // the step ends after configureDV.
      if (pdbAttr.m_pdbDBName != null && !pdbAttr.m_pdbDBName.isEmpty()) 
      {  
	    // A fresh SYSDBA connection is made because the helpers above may have connected as other
	    // users or switched containers.
	    engine.connect(comnAttr.SYSDBA_USER_NAME, host.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
	    //Run utlrp after pdb configuration if anything is invalid
	    
	    engine.executeSql("alter session set container=\"" + pdbAttr.m_pdbDBName + "\"");

		// Each query returns rows as strings; element 0 holds the count, for example "0" when
		// nothing is invalid.
		String[] invalidObjs = engine.executeQuery("select count(*) from all_objects where status='INVALID';"); 
		String[] invalidComps = engine.executeQuery("select count(*) from dba_registry where status='INVALID';"); 

		Trace.out("Number of invalid objects found in the pdb " + pdbAttr.m_pdbDBName + "is : " + invalidObjs[0] + " And number of invalid components found on PDB : " + invalidComps[0]);
		// Example: invalidObjs {"0"} and invalidComps {"3"} give true, so utlrp runs; both {"0"}
		// give false; null or empty arrays count as no invalid items.
		boolean isUtlrpRunNeeded = (invalidObjs != null && invalidObjs.length > 0 && !invalidObjs[0].equals("0")) || (invalidComps != null && invalidComps.length > 0 && !invalidComps[0].equals("0"));

		if (isUtlrpRunNeeded) 
		{
      		Trace.out("Running utlrp.sql after pdb configuration in pdb : " + pdbAttr.m_pdbDBName);    
			// The script path is built from the Oracle home, for example
			// <home>/rdbms/admin/utlrp.sql with the platform file separator.
			engine.executeScript(comnAttr.getOracleHome() +CommonAttributes.FILE_SEPARATOR + "rdbms" + CommonAttributes.FILE_SEPARATOR + "admin" + CommonAttributes.FILE_SEPARATOR + "utlrp.sql");
		}
        // done is reached only in this branch, after the optional utlrp run.
        engine.done();
      }  
    } 
    catch (SQLFatalErrorException e)
    {
      // Only the message is carried over into the StepExecutionException; the original exception
      // is not attached.
      throw new StepExecutionException (e.getMessage());
    }
    catch (IOException e)
    {
      throw new StepExecutionException (e.getMessage());
    }
    
  }

  
  /**
   * configureDBExpress() - configures oracle em express for pdb.
   *
   * @throws StepExecutionException
   * @throws InterruptedException
   */
  private void configureDBExpress() throws StepExecutionException, InterruptedException
  {
    // Set up Launching EMConfigStep
    boolean isEmConfig = m_context.getCommonAttributes().isDBExpressConfigSelected();

    // The EM_CONFIG step runs only when EM Express was selected in the common attributes; it is
    // given the same context and 10 as its callStep amount.
    if(isEmConfig)
    {
      Trace.out("Calling EMConfigStep: EMExpress - " + isEmConfig);
      callStep(StepFactory.getBasicStep(StepID.EM_CONFIG), m_context, 10);    
    }
  }

  
  /**
   * configures OLS for pdb.
   *
   * @throws IOException
   * @throws SQLFatalErrorException
   * @throws InterruptedException
   * @throws StepExecutionException
   */
  private void configureOLS() throws IOException, SQLFatalErrorException, InterruptedException,StepExecutionException
  {
    StepSQLInterface engine = m_context.getStepSQLInterface();
    Host host = (Host)m_context;

    // Nothing runs, not even the connection, unless OLS configure or enforce was requested.
    if ( m_context.getCommonAttributes().isConfigureOLS() || m_context.getCommonAttributes().isEnforceOLS() )
    {
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, m_context.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      PluggableDatabaseBean pdbAttr = m_context.getDBStorageAtributes().getPluggableDatabaseBean();
      engine.setEchoOn();
      // Echo plus spool send the OLS SQL and its output to this step's log file.
      engine.setSpool(this.getStepLogFile());

      // OLS SQL runs only when OMS is selected either as an option or as a configuration option.
      if(host.getDBOptionAttributes().isOptionSelected(StepID.OMS) || host.getDBOptionAttributes().isCfgOptionSelected(StepID.OMS))
      {
        BasicStep preStep = StepFactory.getBasicStep(StepID.OMS);
        // The OMS step is called only if it has not already run and OLS with OID is requested, so
        // it is not repeated.
        if (!preStep.isDone()
            && m_context.isConfigureOLSOID())
        {
          this.callStep(preStep, m_context, 10);
        }
        // The container switch comes after the optional OMS step so the OLS calls below run inside
        // the PDB.
        engine.executeSql("alter session set container=\"" + pdbAttr.m_pdbDBName + "\"");

        // Configure and enforce are independent flags; when both are set, configure runs before
        // enforce.
        if(m_context.getCommonAttributes().isConfigureOLS())
        {
          Trace.out("Configuring OLS in PDB ");
          OMSOptionStep.configureOLS(engine);
        }

        if(m_context.getCommonAttributes().isEnforceOLS())
        {
          Trace.out("Enabling OLS in PDB ");
          OMSOptionStep.enforceOLS(engine);
        }
      }
      // The OLS_OID_CONFIG step runs whenever configure or enforce was requested, even when the
      // OMS branch was skipped.
      BasicStep preStep = StepFactory.getBasicStep(StepID.OLS_OID_CONFIG);
      this.callStep(preStep, m_context, 10);

      engine.done();
    }
  }

  /**
   * configures Data Vault Option.
   *
   **/
  private void configureDV() throws IOException, InterruptedException, SQLFatalErrorException, StepExecutionException
  {
    CommonAttributes comnAttr = m_context.getCommonAttributes();
    DatabaseStorageAttributes storageAttr = m_context.getDBStorageAtributes();
    PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
    // Early return when neither configure nor enforce is requested, so no DV user lookup or
    // connection happens.
    if (!comnAttr.isConfigureDV() && !comnAttr.isEnforceDV())
    {
      Trace.out("ConfigureDV not selected");
      return;
    }

    StepSQLInterface engine = m_context.getStepSQLInterface();
    boolean createDVOwner = true;
    boolean createDVMgr = true;

    Host host = (Host)m_context;
    // The trace prints whether the configure-PDB mode is set; the value does not change what this method
    // does.
    Trace.out("is Mode Configure PDB " + host.isModeSet(Host.MODE_CONFIGURE_PDB));
    // Skip creating DV users that already exist in the database
    String[] existingUsers = comnAttr.getExistingDBUsers();
    // With no list of existing users, both DV accounts are created.
    if (existingUsers == null || existingUsers.length == 0) {
      createDVOwner = true;
      createDVMgr = true;
    }
    else
    {
      for(String userName : existingUsers) {
        // Names compare without case, so an owner name "dvowner" matches an existing "DVOWNER" and
        // the owner is not created.
        if(userName.equalsIgnoreCase(comnAttr.getDVOwnerName()) ) {
          createDVOwner = false;
	      Trace.out("User " + userName +" already exist");
          break;
        }
      }
      String dvAcctManager = comnAttr.getDVAcctMgrName();
      // A null account-manager name skips the search, leaving createDVMgr true.
      if(dvAcctManager != null) {
        for(String userName : existingUsers) {
          if(userName.equalsIgnoreCase(dvAcctManager) ) {
            createDVMgr = false;
	        Trace.out("User " + userName +" already exist");
            break;
          }
        }
      }
    }
    
    if (comnAttr.isConfigureDV())
    {
       Trace.out("connecting to pdb ");
       engine.connect(CommonAttributes.SYSDBA_USER_NAME, m_context.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
       engine.executeSql("alter session set container=\"" + pdbAttr.m_pdbDBName + "\"");
       engine.setEchoOn();
       engine.setSpool(this.getStepLogFile());
       // Progress is reported in percentages along the way: 5 here and 40 after DV configuration.
       progressByPercentage(5);

      // Sync the PDB when a DV user already exists
      if (!createDVOwner || !createDVMgr)
      {
        Trace.out("Sync PDB using: dbms_pdb.sync_pdb");
        engine.executeSql("execute dbms_pdb.sync_pdb;");
      }

      // The two flags tell DataVaultOptionStep which DV accounts to create; false means the user
      // was found above.
      DataVaultOptionStep.configureDV(comnAttr, engine, createDVOwner, createDVMgr);
      progressByPercentage(40);
    }

    if (comnAttr.isEnforceDV())
    {
      try
      {
        // TWO_TASK is set to the PDB service string so the DV owner connection below reaches the
        // PDB instead of the root.
        String twoTaskSt = getTWOTaskString();
        Trace.out("Setting TWO_TASK to " + twoTaskSt);
        // The current session is ended before TWO_TASK changes, so the next connect uses the new
        // setting.
        engine.done();
        ((SQLEngine)engine).setTWOTask(twoTaskSt);
      }
      catch (NetAPIException e)
      {
        throw new StepExecutionException(e.getMessage());
      }

      Trace.out("connecting to PDB using user " + comnAttr.getDVOwnerName().toUpperCase());
      // Connects as the DV owner, name upper-cased, with a null role rather than SYSDBA.
      engine.connect(comnAttr.getDVOwnerName().toUpperCase(), comnAttr.getDVOwnerPassword(), null);

      progressByPercentage(5);

      // After enforcement TWO_TASK is cleared and the session ended, so the SYSDBA reconnect below
      // uses the default connection rather than the PDB service.
      DataVaultOptionStep.enforceDV(comnAttr, engine, false);

      //Unset two-task
      ((SQLEngine)engine).setTWOTask(null);
      engine.done();

      //Bounce the PDB
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, host.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      // When host.isOPS() is true, the close and open statements carry instances=all; otherwise
      // they apply without that clause.
      if (host.isOPS())
      {
        Trace.out("Bouncing PDB for DV on all instances to take effect");
        engine.executeSql("alter pluggable database \"" + pdbAttr.getName() + "\" close immediate instances=all;");
        engine.executeSql("alter pluggable database \"" + pdbAttr.getName() + "\" open instances=all;");
      }
      else
      {
        Trace.out("Bouncing PDB for DV to take effect");
        engine.executeSql("alter pluggable database \"" + pdbAttr.getName() + "\" close immediate;");
        engine.executeSql("alter pluggable database \"" + pdbAttr.getName() + "\" open;");
      }
      // A final 20 percent is reported once the PDB is reopened.
      progressByPercentage(20);
    }
  }

  /**
   * Connects as SYSDBA, enters the PDB, and runs <home>/demo/schema/mk_dir.sql with echo and
   * spooling to the step log.
   */
  private void replaceSampleSchemaDirs() throws IOException, InterruptedException, SQLFatalErrorException
  {
    CommonAttributes comnAtr = m_context.getCommonAttributes();
    StepSQLInterface engine = m_context.getStepSQLInterface();
    engine.connect(comnAtr.SYSDBA_USER_NAME, m_context.getCommonAttributes().getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
        
    PluggableDatabaseBean pdbAttr = m_context.getDBStorageAtributes().getPluggableDatabaseBean();
    engine.executeSql("alter session set container=\"" + pdbAttr.m_pdbDBName + "\"");
    engine.setEchoOn();
    engine.setSpool(this.getStepLogFile());
    
    Trace.out("Running mk_dir.sql");
    engine.executeScript(comnAtr.getOracleHome() + CommonAttributes.FILE_SEPARATOR + "demo" + CommonAttributes.FILE_SEPARATOR + "schema" +
                         CommonAttributes.FILE_SEPARATOR + "mk_dir.sql");
  }

  /**
   * Function to return TWO_TASK correctly taking domain into account
   *
   * @return TWO_TASK string
   * @throws StepExecutionException
   * @throws IOException
   * @throws InterruptedException
   * @throws SQLFatalErrorException
   * @throws NetAPIException
   */
  private String getTWOTaskString() throws StepExecutionException, IOException, InterruptedException, SQLFatalErrorException,
                                           NetAPIException
  {
    // Builds the service name passed to the context: the PDB name, plus "." and db_domain when the
    // domain is non-blank.
    DatabaseStorageAttributes storageAttr = m_context.getDBStorageAtributes();
    PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
    String pdbName = pdbAttr.getName();
    DBParameter param = m_context.getInitParamAttributes().getDBParameter("db_domain");
    String dbDomain = param.getStringValue();

    Trace.out("DBDomain : " + dbDomain);
    // Example: PDB "PDB1" with db_domain "example.com" gives "PDB1.example.com"; a null or
    // whitespace-only domain leaves "PDB1".
    if (dbDomain != null && dbDomain.trim().length() > 0)
      pdbName = pdbName + "." + dbDomain;

    // The final TWO_TASK string is produced by the context from the (possibly domain-qualified)
    // PDB name.
    return m_context.getTWOTaskString(pdbName);
  }

  /**
   * function defined to get the name of the log file
   * @return String
   */
  @Override
  public String getStepLogFileName()
  {
    // The fixed name is used both for engine SQL logging in executeImpl and as this step's log
    // file name.
    return LOG_FILE_NAME;
  }
}
