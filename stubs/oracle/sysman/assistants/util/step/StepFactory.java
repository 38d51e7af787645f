// Replacement for outside code: oracle.sysman.assistants.util.step.StepFactory, one step object per id and run.
package oracle.sysman.assistants.util.step;

import java.util.HashMap;

public class StepFactory
{
  private static HashMap<StepID, BasicStep> m_steps = new HashMap<StepID, BasicStep>();

  /**
   * Creates the id's step by its class name the first time and hands back the same object after.
   */
  public static BasicStep getBasicStep(StepID id)
  {
    BasicStep step = m_steps.get(id);
    if (step == null)
    {
      try
      {
        step = (BasicStep) Class.forName(id.getClassName()).newInstance();
      }
      catch (Exception e)
      {
        throw new IllegalStateException("cannot create step " + id.getName() + ": " + e);
      }
      m_steps.put(id, step);
    }
    return step;
  }

  /**
   * Forgets the steps of the previous run.
   */
  public static void clear()
  {
    m_steps.clear();
  }
}
