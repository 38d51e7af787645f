/*
 * Restores a plugged PDB's datafiles from an RMAN backup after first running the inherited
 * restoreFiles. restoreFiles turns on two instance parameters and then either runs the RMAN
 * restore at once or, in script-generation mode, queues a SQL host call to RMAN and writes the
 * RMAN script that call will run. cleanupDatafileCopies then looks up the datafile copies the
 * restore produced, renames the matching keys in the bean's datafile-to-source map, stores the
 * copy map on the bean and hands the copies to RMANUtil's cleanup. The two parameters are reset in
 * a finally block on both success and failure.
 */
package oracle.sysman.assistants.dbca.backend.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.rmanEngine.RMANFatalErrorException;
import oracle.sysman.assistants.util.rmanUtil.RMANAttributes;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.rmanUtil.RMANUtil;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

public class RmanFileRestorer extends XMLFileRestorer 
{
  public static final String  RMAN_PDB_RESTORE_DATA_SQL = "rmanPDBRestoreDatafiles.sql";
  public static final String  RMAN_PDB_CLEANUP_DATA_SQL = "rmanPDBCleanUpDatafiles.sql";

  
  /**
   * Taken from the host at construction and shared by the restore, the parameter resets and the
   * copy queries.
   */
  private StepSQLInterface m_engine = null;
  
  /**
   * Per-instance script names that start as the constants and are changed by the setters. They
   * must be set before restoreFiles, which builds the paths.
   */
  private String rmanPDBRestoreDataSQL = RMAN_PDB_RESTORE_DATA_SQL;
  private String rmanPDBCleanupDataSQL = RMAN_PDB_CLEANUP_DATA_SQL;

  public RmanFileRestorer(Host host) 
  {

    super(host);
    m_engine = host.getStepSQLInterface();
  }

  public void restoreFiles() throws FileRestoreException 
  {
    // If the inherited restore throws, the parameters below are never set, so there is nothing to
    // reset.
    super.restoreFiles();
    
    RMANConnectionInfo info = m_host.getRMANConnectionInfo();
    String restoreScript = m_host.getLoggingFolder() + CommonAttributes.FILE_SEPARATOR + this.rmanPDBRestoreDataSQL;
    StringBuffer scriptCommands = new StringBuffer();
    try 
    {
      RMANAttributes attribs = new RMANAttributes();
      String destFolder = m_pluggableDatabaseBean.getPdbDatafileFolder();
      Trace.out("destFolder " + destFolder);
      destFolder = m_host.getCommonAttributes().replaceVariables(destFolder);
      Trace.out("destFolder " + destFolder);
      // A separator is added only when the location lacks a trailing one, so both /bk and /bk/
      // with SALES.dfb give /bk/SALES.dfb.
      String backupFile = m_pluggableDatabaseBean.m_backupFileLocation +
      (m_pluggableDatabaseBean.m_backupFileLocation.endsWith(CommonAttributes.FILE_SEPARATOR) ? "" : CommonAttributes.FILE_SEPARATOR) +
      m_pluggableDatabaseBean.m_backupFileName;
      Trace.out("compressedFileName " + backupFile);
      attribs.setFormat(backupFile);
      attribs.setPDBName(m_pluggableDatabaseBean.m_pdbDBName);
	 
      RMANUtil util = RMANUtil.getRMANUtil(info,attribs);
      Trace.out("setting _catalog_foreign_restore");
      // Both parameters are enabled before the restore; the finally block sets them back to FALSE.
      m_engine.executeSql("alter system  set \"_catalog_foreign_restore\"=TRUE;");
      Trace.out("setting _restore_create_directory");
      m_engine.executeSql("alter system  set \"_restore_create_directory\"=TRUE;");
      // In script generation mode nothing runs now: the SQL session gets a host call to RMAN with a generated
      // script, and the script file is written just after the call is queued.
      if (m_host.getCurrentMode() == Host.MODE_GENERATE_SCRIPTS)
      {
        OracleHome home = new OracleHome(m_host.getOracleHome());
        // &&sysPassword is passed as the script's first argument, which the generated "connect
        // target sys/&1" line reads.
        m_engine.executeSql("host " + home.getRman() + " @" + restoreScript + " " + "&&sysPassword");
        scriptCommands.append("connect target sys/&1;");
        scriptCommands.append("\n \n");
        // Bean backups made as several sets use the backup-set restore command; otherwise the
        // single-backup command is used.
        scriptCommands.append(m_pluggableDatabaseBean.isMultiRmanBackup()?util.restorePDBBackUpSetsCommand(m_pluggableDatabaseBean,destFolder):util.restorePDBBackUpCommand(m_pluggableDatabaseBean,destFolder));
        scriptCommands.append("exit;");
        generateRestoreRmanCommand(scriptCommands, restoreScript);
      } 
      else 
      {
       util.restorePDBBackUp(m_pluggableDatabaseBean, destFolder);
      }
      
      // Runs in both modes, after either the live restore or the queued script.
      cleanupDatafileCopies();
     
    } catch (VariableNotFoundException e) {
     // Each checked failure is wrapped in FileRestoreException with the same message, and the
     // finally block still runs.
     throw new FileRestoreException(e.getMessage());
    } catch (VariableFormatException e) {
     throw new FileRestoreException(e.getMessage());
    } catch (RMANFatalErrorException e) {
     throw new FileRestoreException(e.getMessage());
    } catch (SQLFatalErrorException e) {
     throw new FileRestoreException(e.getMessage());
    } catch (InterruptedException e) {
     throw new FileRestoreException(e.getMessage());
     
    } finally {
    	// set _catalog_foreign_restore to false 
    	try
    	{
    	  Trace.out("reset _catalog_foreign_restore");
          // A reset failure is only traced, so it neither hides the original exception nor fails a
          // successful restore. The second reset is attempted even when the first fails.
          m_engine.executeSql("alter system  set \"_catalog_foreign_restore\"=FALSE;");
    	}
    	catch(Exception e)
    	{
    		// we don't want to propagate this exception
    	  Trace.out("Failed to reset _catalog_foreign_restore");	
    	}
    	
    	try
    	{
          Trace.out("reset _restore_create_directory");
          m_engine.executeSql("alter system  set \"_restore_create_directory\"=FALSE;");
        }
        catch (Exception e)
        {
          Trace.out("Failed to reset _restore_create_directory");
        }
    }  	
  }
    
  /**
   * Builds the copy map, re-keys the source map and hands the copies to RMAN for cleanup. RMAN and
   * script errors here are traced rather than thrown, so restoreFiles still completes.
   */
  private void cleanupDatafileCopies() throws InterruptedException, SQLFatalErrorException
    {
  	  StringBuffer datafileListBuf = new StringBuffer();
  	  HashMap<String,String> datafileCopiesMap = getDatafileCopyList(); //datafileCopies Map has file# as key
  	  Map<String,String> datafileToSourceFileMap = m_pluggableDatabaseBean.getDatafileToSourceFileMap(); //map has datafile name as key
  	  // For each non-temporary datafile whose file number has a copy, the source-map entry moves
  	  // from the old name to the copy name. For example, ID 7 /old/a.dbf with copy /new/c7 becomes
  	  // key /new/c7 with the same source.
  	  if(null != datafileCopiesMap && datafileCopiesMap.size() > 0)
  	  {
	    List<CloneDataFileAttributes> datafiles = m_pluggableDatabaseBean.getDatafiles();
	    for(CloneDataFileAttributes datafile : datafiles)
	    {
	      if(!"TEMPORARY".equals(datafile.m_tblSpaceContents))
	      {
	        String updatedFileName = datafileCopiesMap.get(datafile.m_ID); //name of actual datafile copy from restore operation for given file#(a.k.a fileID)
	        if(null != updatedFileName && !updatedFileName.isEmpty())
	        {
	          String oldFileName = datafile.getName();
	          // If the old name is not in the map, the copy name is put with a null source.
	          String sourceFile = datafileToSourceFileMap.get(oldFileName);
	          datafileToSourceFileMap.remove(oldFileName);
	          datafileToSourceFileMap.put(updatedFileName, sourceFile);
	          Trace.out("updated file names. oldFile:" + oldFileName + " newFile:" + updatedFileName + " sourcefile:" + sourceFile);
	        }
	      }
	    }
  	  }
	   
	  // The map is stored on the bean even when it is empty.
	  m_pluggableDatabaseBean.setDatafileCopiesMap(datafileCopiesMap);
  	  
	  
	  // Joins every copy name as a quoted, comma-separated list, e.g. '/new/c7','/new/c8'.
	  if(datafileCopiesMap.size() > 0)
	  {
		Collection<String> datafiles = datafileCopiesMap.values();
	  	for(String df : datafiles)
	  	{
	  	  if(datafileListBuf.length() != 0)
	  		datafileListBuf.append(",");
	  	  datafileListBuf.append("'" + df + "'");
	  	}
	  	RMANConnectionInfo info = m_host.getRMANConnectionInfo();
	  	RMANAttributes attribs = new RMANAttributes();
	  	Trace.out(" filename to cleanup: " + datafileListBuf.toString());
	  	RMANUtil util = RMANUtil.getRMANUtil(info,attribs);
	  	// In live mode, an RMAN failure during cleanup is traced and swallowed.
	  	if(m_host.getCurrentMode() != Host.MODE_GENERATE_SCRIPTS)
	  	{
	      try 
	      {
		     util.cleanUpDataFieCopy(datafileListBuf.toString());
		  } 
	      catch(RMANFatalErrorException e)
	      {
			Trace.out(e.getMessage());
			Trace.out(e);
		  }
	  	}
	  	else
	    {
	      OracleHome home = new OracleHome(m_host.getOracleHome());
	      String restoreScript = m_host.getLoggingFolder() + CommonAttributes.FILE_SEPARATOR + this.rmanPDBCleanupDataSQL;
	  	  StringBuffer scriptCommands = new StringBuffer();
	  	  try 
	  	  {
	  	    // Same pattern as the restore: a host call to RMAN is queued with a second script, and
	  	    // the script file is written after the call is queued.
	  	    m_engine.executeSql("host " + home.getRman() + " @" + restoreScript + " " + "&&sysPassword");
	  	    scriptCommands.append("connect target sys/&1;");
	  	    scriptCommands.append("\n \n");
	  	    scriptCommands.append(util.cleanUpDataFieCopyCommand());
	  	    scriptCommands.append("\nexit;");
	  	    generateRestoreRmanCommand(scriptCommands, restoreScript);
	  	  } 
	  	  catch (InterruptedException e) 
	  	  {
	  		Trace.out(e.getMessage());
	  	  } 
	  	  catch (SQLFatalErrorException e) 
	  	  {
	  		Trace.out(e.getMessage());
	  	  }
	    }
	  }
    }

  /**
   * Maps file number to copy name for copies with status 'A' whose RMAN run's command id equals
   * pdbAttr.getName().
   */
  private HashMap<String, String> getDatafileCopyList() throws InterruptedException, SQLFatalErrorException
  {
   
    
    DatabaseStorageAttributes storageAttr = m_host.getDBStorageAtributes(); 
    PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
    HashMap<String,String> datafileCopiesMap = new HashMap<String, String>();
    // In script generation mode the names are not yet known, so each value is a substitution variable, for example
    // &&pdbfile0, filled later by a column NEW_VALUE query.
    if (m_host.getCurrentMode() == Host.MODE_GENERATE_SCRIPTS)
    {
      // One NEW_VALUE column and one query are issued per datafile ID, numbered from 0 in HashMap
      // iteration order, so the numbering does not follow file numbers.
      HashMap<String, String> metaDataFileMap = pdbAttr.getDatafileIDNameMapFromMDFile();
      
      Iterator<Map.Entry<String, String>> it = metaDataFileMap.entrySet().iterator();
      int i=0;
      while (it.hasNext())
      {
        Map.Entry<String, String> entry = it.next();
        String afn = entry.getKey();

         m_engine.executeSql("column pdbfile" + i +" NEW_VALUE pdbfile" + i );
         datafileCopiesMap.put(afn, "&&pdbfile" + i);
         StringBuffer dfQuery = new StringBuffer();
         dfQuery.append("select dc.name pdbfile" + i + " from v$datafile_copy dc, v$rman_status rs");
         dfQuery.append(" where dc.name is not null and dc.status = 'A'");
         dfQuery.append(" and file# = " + afn);
         dfQuery.append(" and rs.recid = dc.rman_status_recid");
         dfQuery.append(" and rs.stamp =dc.rman_status_stamp");
         dfQuery.append(" and rs.command_id = '"+ pdbAttr.getName() + "';");       
         m_engine.executeQuery(dfQuery.toString());
         i++;
      }
    }
    else
    {
        
        StringBuffer dfQuery = new StringBuffer();
        // Each row comes back as "file#|name", e.g. "7|/u02/c7", and is split on '|' into key and
        // value below.
        dfQuery.append("select file#||'|'||dc.name from v$datafile_copy dc, v$rman_status rs");
        dfQuery.append(" where  dc.name is not null and dc.status = 'A'");
        dfQuery.append(" and  rs.recid = dc.rman_status_recid");
        dfQuery.append(" and rs.stamp =dc.rman_status_stamp");
        dfQuery.append(" and rs.command_id = '"+ pdbAttr.getName() + "';");
        String[] result = m_engine.executeQuery(dfQuery.toString());
        // With no rows the empty map is returned, and the caller then stores it and skips cleanup.
        if(result == null || result.length == 0)
        {
        	Trace.out("ERROR getting files from datafile copy");
        	return datafileCopiesMap;
        }	
        for(int i=0;i<result.length;i++)
        {
          StringTokenizer tok = new StringTokenizer(result[i], "|");
          while(tok.hasMoreTokens())
          {
        	String fileNumber = tok.nextToken().trim();
        	String file = tok.nextToken().trim();
        	Trace.out("adding " + fileNumber + " : " + file);
        	datafileCopiesMap.put(fileNumber, file);
          }
        }
    }
    return datafileCopiesMap;
  }

  
  /**
   * Overwrites the file with the buffer content. If the file cannot be opened, this is only traced
   * and nothing is written, even though the host call for it is already queued.
   */
  private void generateRestoreRmanCommand(StringBuffer buff, String file) 
  {
    File fileObj = new File(file);
    FileOutputStream fout = null;
    PrintWriter pwrite = null;
    try 
    {
      fout = new FileOutputStream(fileObj);
      pwrite = new PrintWriter(fout, true);
      pwrite.println(buff.toString());
    } 
    catch (FileNotFoundException fe) 
    {
      Trace.out(fe.getMessage());
      return;
    } 
    finally 
    {
      if (pwrite != null) 
      {
        pwrite.flush();
        pwrite.close();
      }
    }
  }
  /**
   * This method should be called when user has a PDB restore operation in mind.
   * After that User can  call restoreFiles() method to restore the PDB to disk. 
   * When fileName is not provided then default filename "rmanPDBRestoreDatafiles" will be used.
   * @param fileName
   */
  public void setPDBRestoreSQLFileName(String fileName){
	  // A null or empty name leaves the current script name unchanged.
	  if(fileName != null && !fileName.isEmpty())
		  this.rmanPDBRestoreDataSQL = fileName;
  }
  
  /**
   * This method should be called when user has a PDB cleanup  operation in mind.
   * After that User can  call restoreFiles() method to restore the PDB to disk. 
   * When fileName is not provided then default filename "rmanPDBCleanUpDatafiles" will be used.
   * @param fileName
   */
  public void setPDBCleanupSQLFileName(String fileName){
    // A null or empty name leaves the current cleanup script name unchanged. The name is joined to
    // the logging folder only in script-generation mode.
    if(fileName != null && !fileName.isEmpty())
  	  this.rmanPDBCleanupDataSQL = fileName;
    }

}
