// Replacement for outside code: the directory service step (StepID.DIR_SERVICE).
package oracle.sysman.assistants.util.step;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.DirectoryService;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

public class DirServiceStep extends Step
{
  public DirServiceStep()
  {
    super(StepID.DIR_SERVICE, "Directory Service", 10);
  }

  /**
   * Registers the database, or the PDB the operation works on, when registration is selected, and
   * otherwise removes an entry it finds.
   */
  protected void executeImpl(StepContext context) throws StepExecutionException, InterruptedException
  {
    PluggableDatabaseBean pdb = context.getDBStorageAtributes().getPluggableDatabaseBean();
    String entry = context.getCommonAttributes().getDBUniqueName();
    if (pdb != null)
      entry = pdb.getName() + "." + entry;
    if (context.isDSRegistrationSelected())
    {
      Trace.out("Registering " + entry + " with the directory");
      DirectoryService.register(entry);
    }
    else if (DirectoryService.isRegistered(entry))
    {
      Trace.out("Removing " + entry + " from the directory");
      DirectoryService.unregister(entry);
    }
    progressByPercentage(100);
  }

  public String getStepLogFileName()
  {
    return "dirService.log";
  }
}
