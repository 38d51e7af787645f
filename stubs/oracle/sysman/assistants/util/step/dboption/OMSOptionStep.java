// Replacement for outside code: oracle.sysman.assistants.util.step.dboption.OMSOptionStep, the label security option.
package oracle.sysman.assistants.util.step.dboption;

import java.io.File;

import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepID;
import oracle.sysman.assistants.util.step.StepSQLInterface;

public class OMSOptionStep extends Step
{
  public OMSOptionStep()
  {
    super(StepID.OMS, "Label Security", 10);
  }

  /**
   * Installs the label security option.
   */
  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    context.getStepSQLInterface().executeScript(context.getCommonAttributes().getOracleHome() + File.separator
        + "rdbms" + File.separator + "admin" + File.separator + "catols.sql");
    progressByPercentage(100);
  }

  public String getStepLogFileName()
  {
    return "olsConfig.log";
  }

  public static void configureOLS(StepSQLInterface engine) throws SQLFatalErrorException, InterruptedException
  {
    engine.executeSql("exec LBACSYS.CONFIGURE_OLS");
  }

  public static void enforceOLS(StepSQLInterface engine) throws SQLFatalErrorException, InterruptedException
  {
    engine.executeSql("exec LBACSYS.OLS_ENFORCEMENT.ENABLE_OLS");
  }
}
