// Replacement for outside code: the step that registers label security with the directory (StepID.OLS_OID_CONFIG).
package oracle.sysman.assistants.util.step;

import oracle.sysman.assistants.util.DirectoryService;

public class OLSOIDConfigStep extends Step
{
  public OLSOIDConfigStep()
  {
    super(StepID.OLS_OID_CONFIG, "Label Security Directory Configuration", 10);
  }

  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    String entry = "OLS:" + context.getCommonAttributes().getDBUniqueName();
    if (context.isConfigureOLSOID())
      DirectoryService.register(entry);
    else
      DirectoryService.unregister(entry);
    progressByPercentage(100);
  }

  public String getStepLogFileName()
  {
    return "olsOidConfig.log";
  }
}
