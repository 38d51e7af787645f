// Replacement for outside code: oracle.sysman.assistants.util.step.dboption.DataVaultOptionStep, the data vault option.
package oracle.sysman.assistants.util.step.dboption;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

public class DataVaultOptionStep
{
  /**
   * Creates the owner and the account manager when asked, and configures DV with them.
   */
  public static void configureDV(CommonAttributes comnAttr, StepSQLInterface engine, boolean createDVOwner,
                                 boolean createDVMgr) throws SQLFatalErrorException, InterruptedException
  {
    String owner = comnAttr.getDVOwnerName();
    String mgr = comnAttr.getDVAcctMgrName();
    if (createDVOwner)
      createUser(engine, owner, comnAttr.getDVOwnerPassword());
    if (createDVMgr && mgr != null)
      createUser(engine, mgr, comnAttr.m_dvAcctMgrPassword);
    engine.executeSql("exec DVSYS.CONFIGURE_DV('" + owner.toUpperCase() + "', "
        + (mgr == null ? "NULL" : "'" + mgr.toUpperCase() + "'") + ")");
  }

  public static void enforceDV(CommonAttributes comnAttr, StepSQLInterface engine, boolean strict)
      throws SQLFatalErrorException, InterruptedException
  {
    engine.executeSql("exec DVSYS.DBMS_MACADM.ENABLE_DV(strict_mode => '" + (strict ? "y" : "n") + "')");
  }

  private static void createUser(StepSQLInterface engine, String user, String password)
      throws SQLFatalErrorException, InterruptedException
  {
    engine.executeSql("create user \"" + user.toUpperCase() + "\" identified by \"" + password + "\"");
    engine.executeSql("grant create session, set container to \"" + user.toUpperCase() + "\"");
  }
}
