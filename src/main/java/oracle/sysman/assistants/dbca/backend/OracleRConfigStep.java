/*
 * A step that connects as SYSDBA, moves the session into the pluggable database named in the
 * storage attributes, and runs R's configuration script from the Oracle home. SQL failures become
 * a StepExecutionException carrying the message. On success it reports its whole share as
 * progress, and it logs to oracleRConfig.log.
 */
package oracle.sysman.assistants.dbca.backend;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.Step;
import oracle.sysman.assistants.util.step.StepContext;
import oracle.sysman.assistants.util.step.StepExecutionException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * Runs the R configuration script inside the pluggable database.
 */
public class OracleRConfigStep extends Step
{
  private static final String LOG_FILE_NAME = "oracleRConfig.log";

  public OracleRConfigStep()
  {
    // The display name comes from the message bundle under the key ORACLE_R_CONFIG.
    super(DBCAStepID.ORACLE_R_CONFIG, DBCAStepID.getString("ORACLE_R_CONFIG"), 10);
  }

  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    CommonAttributes comnAttr = context.getCommonAttributes();
    StepSQLInterface engine = context.getStepSQLInterface();
    String sep = CommonAttributes.FILE_SEPARATOR;
    try
    {
      engine.connect(CommonAttributes.SYSDBA_USER_NAME, comnAttr.getPassword(CommonAttributes.SYSDBA_USER_NAME), "SYSDBA");
      // The container name is placed in double quotes, so it is used exactly as given, case
      // included.
      engine.executeSql("alter session set container=\""
                        + context.getDBStorageAtributes().getPluggableDatabaseBean().getName() + "\"");
      // Example: with ORACLE_HOME /u01/db the script is /u01/db/R/server/rqcfg.sql.
      engine.executeScript(comnAttr.getOracleHome() + sep + "R" + sep + "server" + sep + "rqcfg.sql");
    }
    catch (SQLFatalErrorException e)
    {
      throw new StepExecutionException(e.getMessage());
    }
    // Reached only when all three SQL calls succeed.
    progressByPercentage(100);
  }

  public String getStepLogFileName()
  {
    return LOG_FILE_NAME;
  }
}
