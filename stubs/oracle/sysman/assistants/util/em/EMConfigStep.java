// Replacement for outside code: the management console step (StepID.EM_CONFIG).
package oracle.sysman.assistants.util.em;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepID;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

public class EMConfigStep extends Step
{
  private static final int EXPRESS_PORT = 5500;

  public EMConfigStep()
  {
    super(StepID.EM_CONFIG, "Management Console Configuration", 10);
  }

  /**
   * In central console mode removes the database from the console; else sets the express port,
   * inside the PDB the operation works on if there is one.
   */
  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    CommonAttributes comnAttr = context.getCommonAttributes();
    if (comnAttr.isEMCentralMode())
    {
      ParamsManager.clearParams();
      ParamsManager.setDeconfigureDB(comnAttr.getDBUniqueName(), comnAttr.getSID());
      ParamsManager.setFlag("DEL_DB_MODE", true);
      new EMConfig().perform();
      return;
    }
    StepSQLInterface engine = context.getStepSQLInterface();
    PluggableDatabaseBean pdb = context.getDBStorageAtributes().getPluggableDatabaseBean();
    try
    {
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      if (pdb != null)
        engine.executeSql("alter session set container=\"" + pdb.getName() + "\"");
      engine.executeSql("exec DBMS_XDB_CONFIG.SETHTTPSPORT(" + EXPRESS_PORT + ")");
      Trace.out("EM express port set to " + EXPRESS_PORT);
    }
    catch (SQLFatalErrorException e)
    {
      throw new StepExecutionException(e.getMessage());
    }
    progressByPercentage(100);
  }

  public String getStepLogFileName()
  {
    return "emConfig.log";
  }
}
