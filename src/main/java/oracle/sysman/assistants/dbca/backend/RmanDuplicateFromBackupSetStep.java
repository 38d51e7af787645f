/*
 * Duplicates a database from an RMAN backup set into a freshly started instance. It creates an
 * spfile from the temporary pfile, starts nomount, and gathers file id-to-name maps and, without
 * multiplexing or OMF, a custom redo log list. It then runs the duplicate through RMANUtil or, in
 * script generation mode, writes the RMAN script and spools a host call to it. Afterwards it
 * reconnects, drops redo groups of threads other than 1 with their members, and records data file
 * names. It then shuts down and removes the temporary spfile and, outside script mode, the pfile.
 * The id maps are fields, so they persist across executions.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.OsUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.asm.ASMUtils;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.rmanUtil.RMANAttributes;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.rmanUtil.RMANUtil;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.BasicStep;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.CloneDatabaseBean;
import oracle.sysman.assistants.util.storage.RedoFile;
import oracle.sysman.assistants.util.storage.RedoLogGroupBean;

/**
 * The class construct the scripts for duplicating the database
 * from backupset using rman
 */
public final class RmanDuplicateFromBackupSetStep extends BasicStep
{
  // -----------------------------------------------------
  // INSTANCE VARIABLES
  // -----------------------------------------------------
  protected static final int PROGRESS_UNIT = 300;

  private final static String LOG_FILE_NAME = "RmanDuplicateFromBakcupSetStep.log";

  /**
   * File name of the RMAN script written into the logging folder in script generation mode.
   */
  private static final String RMAN_CLONE_DUPLICATE_SQL = "rmanDuplicateFromBackupSet.sql";

  // Maps of file ids to target file names used for restore
  private Map<String, String> m_tempfileIdNameMap  = new HashMap<String, String>();

  /**
   * Filled lazily in executeImpl and kept between runs, so a later execution reuses it unless the
   * refetch condition holds.
   */
  private Map<String, String> m_datafileIdNameMap  = new HashMap<String, String>();
  
  /**
   * Return the name of the log file for this step
   * @return the name of the log file for this step
   */
  public String getStepLogFileName()
  {
    return LOG_FILE_NAME;
  }

  // -------------------------------------------------------------------------
  // CONSTRUCTOR METHOD
  // -------------------------------------------------------------------------
  /**
   * Constructor
   */
  public RmanDuplicateFromBackupSetStep()
  {
    super(DBCAStepID.RMAN_DUPLICATE_FROM_BACKUP_SET);
  }

  // -------------------------------------------------------------------------
  // The following functions should be implemented if you extend Step class
  // directly
  // -------------------------------------------------------------------------

  /**
   * executeImpl()
   * @exception  StepExecutionException, InterruptedException
   */
  public void executeImpl(StepContext context)throws StepExecutionException, InterruptedException
  {
    try
    {

      Host host = (Host) context;
      OracleHome home = new OracleHome(host.getOracleHome());
      CommonAttributes comnAtr = host.getCommonAttributes();
      String sourceDBName = host.getDBStorageAtributes().getCloneDatabaseBean().getSourceDBName();
      StringBuffer scriptCommands = new StringBuffer();
      // Used at the end to locate the database directory that holds the spfile to delete.
      InstanceEntryManipulator insanceEntryObj = InstanceEntryManager.getInstanceEntryManipulator(home.getHome());
      OsUtils osUtils = OsUtilsBase.getOsUtils();
      StepSQLInterface stepSQLInterface     = host.getStepSQLInterface();
      RMANConnectionInfo rmanConnectionInfo = host.getRMANConnectionInfo();
      InitParamAttributes initAttr          = host.getInitParamAttributes();
      // Passed unchanged to RMANUtil; it becomes false only when a custom redo log list is built
      // below.
      boolean noFileNameCheck                = true;

      InitParameterFile tempPfile = host.getDBStorageAtributes().getCloneDatabaseBean().getTempPfile();
      String duplicateDatabaseFromBackupSet = host.getLoggingFolder() + File.separator + RMAN_CLONE_DUPLICATE_SQL;
      List<RMANUtil.RedologSettings> redoLogList = null;

      //create spfile from temp init file
      stepSQLInterface.executeSql("create spfile from pfile='" + tempPfile.getName() + "'");
      // The spfile was created from the temporary pfile just before startup nomount, so the
      // instance starts from it; it is deleted near the end of the step.
      progressByPercentage(5);

      //startup nomount
      stepSQLInterface.executeSql("startup nomount");

      RMANAttributes rmanAttributes = new RMANAttributes();

      // Fetch the data file (and, without OMF, temp file) id/name mappings
      // when none are known yet or when the mode checks below apply
      if(m_datafileIdNameMap.isEmpty() ||
         (!m_datafileIdNameMap.isEmpty() && host.getCurrentMode() == Host.MODE_CREATE_DATABASE)&& host.isModeSet(Host.MODE_GENERATE_SCRIPTS))
      {
        Trace.out("Getting the map of data file ids and names for restore");
        m_datafileIdNameMap = CloneAttributes.getDatafileIdNameMapping(host);
        // With OMF the temp file map is left as it was, which is empty unless an earlier run
        // filled it.
        if(!host.getInitParamAttributes().isOMFMode())
          m_tempfileIdNameMap = CloneAttributes.getTempfileIdNameMapping(host);
      }

      // The custom list is built only when isMultiplexControlRedologs and isOMFMode are both
      // false; otherwise redoLogList stays null and noFileNameCheck stays true.
      if(!(initAttr.isMultiplexControlRedologs()) && !initAttr.isOMFMode())
      {
        redoLogList = constructCustomRedoLogsList(host);
        noFileNameCheck = false;
      }

      rmanConnectionInfo.setPersistSession(true);

      RMANUtil rmanUtil = RMANUtil.getRMANUtil(rmanConnectionInfo, rmanAttributes);

      CloneDatabaseBean cloneDataBean = host.getDBStorageAtributes().getCloneDatabaseBean();
      String backupPiecePrefix = cloneDataBean.getBackupPiecePrefix();
      // The prefix may hold variables, which are substituted before it reaches RMAN; an unknown or
      // malformed variable ends the step through the outer catches.
      backupPiecePrefix = comnAtr.replaceVariables(backupPiecePrefix);

      // In script generation mode nothing is run; an RMAN command script is written to the logging folder and a
      // host call to run it is spooled, with the SYS password as substitution variable &1.
      if(host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS)
      {
        try
        {
          //update db alert log file
          Trace.out("update db alert log File");
          host.updateDBAlertLogFile(this);
          //duplicate database
          rmanUtil.duplicateDatabaseFromBackupSet(m_datafileIdNameMap, m_tempfileIdNameMap,
              host.getInitParamAttributes().isOMFMode(), backupPiecePrefix,
              sourceDBName, comnAtr.getDBName(), redoLogList, noFileNameCheck);
        }
        catch(Exception e)
        {
          // A failure in either the alert-log update or the duplicate is traced and rethrown with
          // its message only.
          Trace.out("exception renaming datafiles "+e);
          throw new StepExecutionException(e.getMessage());
        }
      }
      else
      {
        // The password is not written into the command; the SQL*Plus substitution variable
        // sysPassword supplies it as the script's first argument.
        stepSQLInterface.executeSql("host " + home.getRman() + " @"
            + duplicateDatabaseFromBackupSet + " &&sysPassword");

        scriptCommands.append("connect auxiliary sys/&1;");
        scriptCommands.append("\n \n");
        // Builds the same duplicate command the direct path runs, from identical arguments, after
        // the auxiliary connect line.
        scriptCommands.append(rmanUtil.getDuplicateDatabaseFromBackupSetCommand(m_datafileIdNameMap,
            m_tempfileIdNameMap, host.getInitParamAttributes().isOMFMode(), backupPiecePrefix,
            sourceDBName, comnAtr.getDBName(), redoLogList, noFileNameCheck));
        
        // The script file is written only in script mode; the direct path leaves no RMAN script
        // behind.
        osUtils.writeCommandIntoFile(duplicateDatabaseFromBackupSet, scriptCommands.toString());
     }

      stepSQLInterface.done();

      // Establish the connection with the destination database
      stepSQLInterface.connect(CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");       

      // Keys are thread numbers as strings and values are that thread's redo group names; a null
      // map skips this cleanup.
      HashMap<String, String[]> threadToGroupMap = host.getDBStorageAtributes().getThreadToGroupMap();
      // Dropping the Redo log groups of every thread except threadNum=1
      if (null != threadToGroupMap) {
        Iterator<String> it = threadToGroupMap.keySet().iterator();
        while (it.hasNext()) {
          String threadNum = it.next();
          Trace.out("threadNum from redoToGroup Map:" + threadNum);
          // Thread 1 keeps its groups; groups listed under key 2, for example, are dropped one by
          // one by group id.
          if (Integer.parseInt(threadNum) != 1) {
            String[] redoLogGrNames = threadToGroupMap.get(threadNum);
            if (null != redoLogGrNames && redoLogGrNames.length > 0) {
              for (int i = 0; i < redoLogGrNames.length; i++) {
                RedoLogGroupBean redoLogGr = host.getDBStorageAtributes().getRedoLogBean(redoLogGrNames[i]);
                stepSQLInterface.executeSql("alter database drop logfile group " + redoLogGr.getGroupId());
                ArrayList<RedoFile> members = redoLogGr.getRedoMembers();
                if (null != members && !members.isEmpty()) {
                  // Member files are removed here only without OMF; with OMF, only the group drop
                  // is issued.
                  if (!host.getInitParamAttributes().isOMFMode()) {
                    for (int j = 0; j < members.size(); j++) {                      
                      // Path and name are joined directly before variable substitution, so the
                      // path must end with a separator; for example, /u01/redo/ and redo03.log
                      // give /u01/redo/redo03.log.
                      String redoLogFileWithPath = comnAtr.replaceVariables(members.get(j).getPath() + members.get(j).getName());
                      Trace.out("Redo Log file path: "+ redoLogFileWithPath);
                      //Delete the redolog member
                      if (!ASMUtils.isASMPath(redoLogFileWithPath)) {
                        osUtils.deleteFile(redoLogFileWithPath);
                      } else {
                  	  // Every ASM drop failure, including interruption, is traced and rethrown as
                  	  // StepExecutionException, which ends the cleanup loop.
                  	  try {
                      	ASMUtils.getASMUtils().dropFileOnDiskGroup(ASMUtils.extractDiskGroupName(redoLogFileWithPath),
                                                     redoLogFileWithPath);
                        } catch (SQLFatalErrorException e) {
                        	Trace.out(e.getMessage());
                        	Trace.out(e);
                            throw new StepExecutionException(e.getMessage());
                        } catch (InterruptedException e) {
                        	Trace.out(e.getMessage());
                        	Trace.out(e);
                            throw new StepExecutionException(e.getMessage());
                        } catch (Exception e) {
                        	Trace.out(e.getMessage());
                        	Trace.out(e);
                            throw new StepExecutionException(e.getMessage());
                        }
                      }
                    }
                  }
                } // if (null!=members && !members.isEmpty())
              }
            }

          }
        }
      }

      // Record the data file names from v$datafile
      CloneAttributes.setDataFileNames(host, "v$datafile");

      // The data file names were recorded from v$datafile while the instance was still up, before
      // the shutdown below.
      Trace.out("Restored and Recovered datafiles");
      
      //shutdown immediate
      stepSQLInterface.executeSql("shutdown immediate;");
    
      //delete the spfile
      String spfileToDelete = insanceEntryObj.getDatabaseDirectory() + File.separator + "spfile"
                            + comnAtr.getSID() + ".ora";  

      // The spfile path is the database directory plus spfile<SID>.ora; SID orcl, for example,
      // gives spfileorcl.ora. It is deleted directly, or in script mode through a spooled host rm
      // or del.
      if(host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS)
      {
        osUtils.deleteFile(spfileToDelete);
      }
      else
      {
        String deleteSpfileCmd = "host ";

        if (OsUtilsBase.isUnix())
        {
          deleteSpfileCmd = deleteSpfileCmd + "rm ";
        }
        else
        {
          deleteSpfileCmd = deleteSpfileCmd + "del ";
        }

        deleteSpfileCmd = deleteSpfileCmd + spfileToDelete;
        // After this the spool is closed, and outside script mode the temporary pfile is deleted
        // when one exists.
        stepSQLInterface.executeSql(deleteSpfileCmd);
      }

      // stop spooling
      stepSQLInterface.spoolOff();
      // delete the intermediate pfile
      if(host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS && tempPfile != null)
        OsUtilsBase.getOsUtils().deleteFile(tempPfile.getName());    
    }
    catch(SQLFatalErrorException e)
    {
      // Every checked failure is traced with message and stack, then rethrown carrying only the
      // message.
      Trace.out(e.getMessage());
      Trace.out(e);
      throw new StepExecutionException(e.getMessage());
    }
    catch (IOException e)
    {
      Trace.out(e.getMessage());
      Trace.out(e);
      throw new StepExecutionException(e.getMessage());
    }
    catch (VariableNotFoundException e)
    {
      Trace.out(e.getMessage());
      Trace.out(e);
      throw new StepExecutionException(e.getMessage());
    }
   catch (VariableFormatException e)
   {
     Trace.out(e.getMessage());
     Trace.out(e);
     throw new StepExecutionException(e.getMessage());
   }
  } // end executeImpl()

  //Construct List of RedoLog info similar to those in control file
  private List<RMANUtil.RedologSettings> constructCustomRedoLogsList(Host host) throws VariableFormatException, VariableNotFoundException
  {
    // Builds one RedologSettings per redo group with its id, its size converted from MB to KB (200
    // MB gives 204800) and its member locations after variable substitution; a null or empty group
    // collection gives an empty list.
    List<RMANUtil.RedologSettings> redologInfo = new ArrayList<>();
    Collection<RedoLogGroupBean> redoLogGroups = host.getDBStorageAtributes().getRedoLogGroups();
    
    if(redoLogGroups != null && !redoLogGroups.isEmpty())
    {
      for (RedoLogGroupBean redoLog : redoLogGroups)
      {
        RMANUtil.RedologSettings redologSettings = new RMANUtil.RedologSettings();
        redologSettings.setGroupID(redoLog.getGroupId());
        redologSettings.setSizeInKB(redoLog.getSizeMB() * 1024);
        List<RedoFile> redoMemberList = redoLog.getRedoMembers();

        if(redoMemberList != null && !redoMemberList.isEmpty())
        {
          // A group without members gets no member location list set, and members that resolve to
          // an empty string are skipped.
          List<String> memberCustomLocationList = new ArrayList<>();

          for (RedoFile redoFile : redoLog.getRedoMembers())
          {
            String redoLocation = null;
            try
            {
              redoLocation = host.getCommonAttributes().replaceVariables(redoFile.getPath() + redoFile.getName());
              
            } catch (VariableFormatException | VariableNotFoundException e)
            {
              Trace.out(e.getMessage());
              Trace.out(e);
              // Substitution errors are traced and rethrown unchanged, so they end the step
              // through the outer catches in executeImpl.
              throw e;
            }

            if (redoLocation != null && !redoLocation.isEmpty())
            {
              memberCustomLocationList.add(redoLocation);
            }

          }
          redologSettings.setMemberLocation(memberCustomLocationList);
        }
        redologInfo.add(redologSettings);
      }
    }
    return redologInfo;
  }
  
}
