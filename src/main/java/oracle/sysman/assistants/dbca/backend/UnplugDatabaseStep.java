/*
 * Unplugs a pluggable database as one step: executeImpl connects as SYSDBA, runs the
 * directory-service sub-step, closes the PDB, unplugs it into an XML description file, optionally
 * archives it, and finally drops it, reporting progress after each stage. The helpers
 * createTARArchive and createBackUp read m_host and m_describePath, which only executeImpl sets,
 * so they work only when called from inside it. m_pdbFiles collects the description file and, for
 * tar archives, every datafile name. The tar helper then packs that list and schedules its files
 * for deletion.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.InstallUtils;
import oracle.sysman.assistants.util.TarUtil;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.rmanEngine.RMANFatalErrorException;
import oracle.sysman.assistants.util.rmanUtil.RMANAttributes;
import oracle.sysman.assistants.util.rmanUtil.RMANConnectionInfo;
import oracle.sysman.assistants.util.rmanUtil.RMANUtil;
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

public class UnplugDatabaseStep extends Step
{
  /**
   * Passed to the base constructor as this step's progress weight.
   */
  protected static final int PROGRESS_UNIT = 300;

  private static final String LOG_FILE_NAME = "unplugDatabase.log";
  /**
   * The description file is added in executeImpl before any datafile, so it is the first path
   * packed into the tar archive and the first one considered for cleanup.
   */
  ArrayList<String> m_pdbFiles = new ArrayList<String>();
  /**
   * Defaults to the template location plus the PDB name and ".xml". It is replaced by the metadata
   * folder and name whenever both are known.
   */
  String m_describePath = null;


  /**
   * Set by casting the step context in executeImpl; the archive helpers depend on it being set
   * first.
   */
  private Host m_host;

   /**
    * Handed to the base class in the constructor through setIgnorableErrors.
    */
   private final String[] IGNORABLE_ERRORS =
  {
    "ORA-65020",
    "ORA-65107"
  };
  
   /**
    * Handed to the base class in the constructor through setFatalErrors.
    */
   private final String[] FATAL_ERRORS =
  {
    "ORA-01034",
    "ORA-03114",
    "ORA-04021"
  };
  
  /**
   * Copies each error-code array element by element into a Vector and registers it with the base
   * class, so both lists are in place before executeImpl runs.
   */
  public UnplugDatabaseStep()
  {
    super(DBCAStepID.UNPLUG_DATABASE , DBCAStepID.getString("UNPLUG_DATABASE_NAME"),PROGRESS_UNIT);

   Vector fatal_errors = new Vector();
    for (int i = 0; i < FATAL_ERRORS.length; i++)
      fatal_errors.addElement(FATAL_ERRORS[i]);
    super.setFatalErrors(fatal_errors);
    
    Vector errors = new Vector();
    for (int i = 0; i < IGNORABLE_ERRORS.length; i++)
      errors.addElement(IGNORABLE_ERRORS[i]);
    super.setIgnorableErrors(errors);
  }

  /**
   * This is the actual implementation  of this method should be provided
   * by the inplementing steps.
   *
   * @param context local variable steps may modify.
   */
   protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
   {
    Writer output = null;
    try
    {
      // The context must be a Host; any other StepContext fails here with a ClassCastException
      // before anything is executed.
      m_host = (Host)context;
      CommonAttributes comnAtr = m_host.getCommonAttributes();
      StepSQLInterface engine = m_host.getStepSQLInterface();

      StepErrorHandler errHandler = m_host.getStepErrorHandler();
      // Logging, the error listener and the error handler are wired to the engine before the first
      // statement, so every SQL statement below is logged and routed to this step.
      engine.setSqlStepLogging(getStepLogFileName());
      errHandler.setErrorListener(this);
      engine.setSQLErrorHandler(errHandler);
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAtr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      engine.setEchoOn();
      engine.setSpool(getStepLogFile());

      DatabaseStorageAttributes storageAttr = m_host.getDBStorageAtributes();
      PluggableDatabaseBean pdbAttr = storageAttr.getPluggableDatabaseBean();
      // The template location is joined directly to the name with no separator, e.g. PDB SALES
      // gives <template location>SALES.xml.
      m_describePath = m_host.getTemplateManager().getDefaultTemplateLocation() + pdbAttr.m_pdbDBName + ".xml";
      BasicStep dirServiceStep;

      dirServiceStep = StepFactory.getBasicStep(StepID.DIR_SERVICE);
      // The directory-service step runs as a sub-step with weight 10 before the PDB is touched.
      callStep(dirServiceStep,m_host,10);
      progressByPercentage(10);
      
      //create metaData saving folder
		  if((pdbAttr.getPDBArchiveType() == 1) && !m_host.isDbcxMode() && 
    (pdbAttr.m_metaDataFileLocation == null || pdbAttr.m_metaDataFileName == null)){

      // Reached only for tar archives (type 1) outside DBCX mode when the folder or file name is
      // missing; only the missing piece gets a default.
      if (pdbAttr.m_metaDataFileLocation == null)
      {
        // The default folder sits under the tar location and is named <unique name>_<timestamp>,
        // e.g. ORCL_<timestamp>.
        pdbAttr.m_metaDataFileLocation = pdbAttr.m_tarFileLocation + CommonAttributes.FILE_SEPARATOR + comnAtr.getDBUniqueName() +"_"+ InstallUtils.getTimeStamp();
      }
      if (pdbAttr.m_metaDataFileName == null)
      {
        // For example, unique name ORCL and PDB SALES give ORCL_SALES.xml.
        pdbAttr.m_metaDataFileName = comnAtr.getDBUniqueName() + "_"+ pdbAttr.m_pdbDBName + ".xml";
      }
      File metaDataFileLocation = new File(pdbAttr.m_metaDataFileLocation);
      if (!metaDataFileLocation.exists())
      {
        // A single mkdir is used, so the tar location itself must already exist. deleteOnExit on a
        // directory removes it at JVM exit only if it is empty by then.
        metaDataFileLocation.mkdir();
        metaDataFileLocation.deleteOnExit();
      }
    }
      // For example, folder /u01/tar/ORCL_ts and name ORCL_SALES.xml give
      // /u01/tar/ORCL_ts<sep>ORCL_SALES.xml as the unplug target.
      if ((pdbAttr.m_metaDataFileLocation != null) && (pdbAttr.m_metaDataFileName != null))
      m_describePath = pdbAttr.m_metaDataFileLocation  + CommonAttributes.FILE_SEPARATOR + pdbAttr.m_metaDataFileName;
      progressByPercentage(10);
      // For the seed PDB this session setting is issued before it is closed and unplugged.
      if(pdbAttr.m_pdbDBName.equalsIgnoreCase("PDB$SEED"))
      engine.executeSql("alter session set \"_oracle_script\"=TRUE;");      
      // When isOPS reports true, instances=all is added so the close applies to every instance,
      // not just the connected one.
      if(m_host.isOPS())
      engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" CLOSE IMMEDIATE instances=all;");
      else
      engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" CLOSE IMMEDIATE;");

      // The PDB has already been closed by the statement above. The name is double-quoted so its
      // case is kept, and the description path is written as a quoted string literal.
      engine.executeSql("alter pluggable database \"" + pdbAttr.m_pdbDBName + "\" unplug into '"+m_describePath+"'");
      // Recorded so that, for tar archives, the description file is packed and cleaned up together
      // with the datafiles.
      m_pdbFiles.add(m_describePath);      
      progressByPercentage(20);
      // Archive the unplugged PDB as a tar file or an RMAN backup
      if(pdbAttr.getPDBArchiveType() == 1){

      // Any archive type other than 1 or 2 skips archiving and goes straight to the drop.
      createTARArchive(pdbAttr);
      }
      else if(pdbAttr.getPDBArchiveType() == 2)
      {
      createBackUp(pdbAttr);

      }
      progressByPercentage(30);

      // Drop the PDB, keeping its datafiles only for archive type 3
      if(pdbAttr.getPDBArchiveType() == 3)
      engine.executeSql("drop pluggable database \"" + pdbAttr.m_pdbDBName + "\";");
      else
      engine.executeSql("drop pluggable database \"" + pdbAttr.m_pdbDBName + "\" including datafiles;");
      progressByPercentage(10);

    }
    catch(IOException e)
    {
       // If the output writer was ever opened, close it.
       // if it's already been closed this will cause an error
       // but we're going to throw an exception anyway
       if (output != null) try
       {
         output.close();
       }
       catch (IOException e1){}

       // Throw an exception (subclass of StepExecutionException)
       throw new StepExecutionException(e.getMessage());
    }
    catch (SQLFatalErrorException e)
    {
      // SQL fatal errors are rethrown as StepExecutionException carrying the same message; the PDB
      // may by then be closed or unplugged, depending on where the failure happened.
      throw new StepExecutionException(e.getMessage());
    }



  }

  /**
   * Packs the description file, every datafile and every transportable datafile into one gzip tar
   * under the tar location. It then schedules those files for deletion at JVM exit.
   */
  private void createTARArchive(PluggableDatabaseBean pdbAttr) throws StepExecutionException
  {
    boolean isDbcxMode = m_host.isDbcxMode();
    ArrayList<CloneDataFileAttributes> datafileList = pdbAttr.getDatafiles();
    Vector<CloneDataFileAttributes> transDFList = pdbAttr.m_transportableDatafiles;
    String tarDest = pdbAttr.m_tarFileLocation;
     try {

        for (CloneDataFileAttributes cdfAttr : datafileList) {
          m_pdbFiles.add(cdfAttr.getName());
        }
        for (CloneDataFileAttributes cdfAttr : transDFList) {
          m_pdbFiles.add(cdfAttr.getName());
        }
        TarUtil tarUtil = new TarUtil();
        String[] pathList = new String[m_pdbFiles.size()];
        m_pdbFiles.toArray(pathList);
        String fileName = pdbAttr.m_tarFileName;
        // A null, empty or whitespace-only name falls back to <pdb>.pdb, e.g. SALES gives <tar
        // location><sep>SALES.pdb.
        if(fileName == null || fileName.trim().length() == 0)
          fileName = pdbAttr.m_pdbDBName + ".pdb";
        tarUtil.createTarGz(pathList, tarDest + CommonAttributes.FILE_SEPARATOR + fileName);

    } catch (IOException e) {

      // On a tar failure the method throws before the cleanup loop, so no file is marked for
      // deletion.
      throw new StepExecutionException(e.getMessage());
    }
    //Cleanup the files
    for(String delFil:m_pdbFiles)
     {
      // In DBCX mode the description file is kept. Every other listed file that exists is deleted
      // only when the JVM exits, not right away.
      if(isDbcxMode && (delFil.equals(m_describePath)))
      {
       // Keep the metadata file in DBCX mode
        }
        else{
        File file = new File(delFil);
      if (file.exists())
      {
        Trace.out("Marking file to delete on exit");
        file.deleteOnExit();
      }
    }
  }
  }

  /**
   * Backs up the PDB datafiles with RMAN to <tar location><sep><name>. The name defaults to
   * <pdb>.dfb, and variables in the path are substituted before use.
   */
  private void createBackUp(PluggableDatabaseBean pdbAttr) throws StepExecutionException
  {
    RMANConnectionInfo info = m_host.getRMANConnectionInfo();
    try {
      RMANAttributes attribs = new RMANAttributes();
      String rmanParallelism = m_host.getCommandLineArguments().getParallelism();
      String maxSetSize=m_host.getCommandLineArguments().getMaxSetSize();
      String bkpFileLoc = pdbAttr.m_tarFileLocation;
      String fileName = pdbAttr.m_tarFileName;
      if(fileName == null || fileName.trim().length() == 0)
        fileName = pdbAttr.m_pdbDBName + ".dfb";
      String backupFormat = m_host.getCommonAttributes().replaceVariables(bkpFileLoc+
      CommonAttributes.FILE_SEPARATOR + fileName);

      // Split into several backup sets when there are more than 1024 datafiles or when a
      // parallelism or maximum set size is given on the command line.
      if(pdbAttr.getDatafiles().size() > 1024 || (rmanParallelism != null && !rmanParallelism.trim().equals("")) || (maxSetSize != null && !maxSetSize.trim().equals("")))
      {
      	if(rmanParallelism !=null && !rmanParallelism.trim().equals(""))
      	{
       		Trace.out(" -rmanParallelism is passed for unplugPDB option, rmanParallelism value: " + rmanParallelism);
      	    attribs.setParallelism(rmanParallelism);
      	}
      	else
      	{
      		// With, say, 1025 datafiles and neither option given, only the count is traced, and
      		// the RMAN attributes keep their own defaults.
      		Trace.out("Number of Datafiles : " + pdbAttr.getDatafiles().size());
      	}
      	if(maxSetSize !=null && !maxSetSize.trim().equals(""))
      	{
          Trace.out("-MAXBACKUPSETSIZEINMB  has been passed and it value is:" + maxSetSize );
   	  attribs.setBackupSetSizeMB(maxSetSize);
	  }

      	// RMAN replaces %s with the backup set number, so several sets get distinct names, e.g.
      	// /bk/SALES.dfb%s.
      	backupFormat = backupFormat+"%s";
      }
      Trace.out(" filename to compress PDB to " + backupFormat);
      attribs.setFormat(backupFormat);
      attribs.setPDBName(pdbAttr.m_pdbDBName);

      Trace.out(" filename to compress database to backupset: " + backupFormat);
      RMANUtil util = RMANUtil.getRMANUtil(info,attribs);
      util.backUpPDBDataFiles();
    } catch (VariableNotFoundException e) {
        // Substitution and RMAN failures all become StepExecutionException carrying the original
        // message.
        throw new StepExecutionException(e.getMessage());
    } catch (VariableFormatException e) {
        throw new StepExecutionException(e.getMessage());
    } catch(RMANFatalErrorException e){
        throw new StepExecutionException(e.getMessage());
    }

  }

 /**
   * Get the full name of the file that this step writes log to.
   * @return the log file
   */
  public String getStepLogFileName()
  {
    // Returns only the bare name, which executeImpl passes to setSqlStepLogging.
    return(LOG_FILE_NAME);
  }

}
