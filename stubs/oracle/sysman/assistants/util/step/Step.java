// Replacement for outside code: oracle.sysman.assistants.util.step.Step, a named step with error lists.
package oracle.sysman.assistants.util.step;

import java.util.Vector;

public abstract class Step extends BasicStep
{
  private String m_name;
  private int m_progressUnit;
  private Vector m_fatalErrors = new Vector();
  private Vector m_ignorableErrors = new Vector();

  public Step(StepID id, String name, int progressUnit)
  {
    super(id);
    m_name = name;
    m_progressUnit = progressUnit;
  }

  public String getName()
  {
    return m_name;
  }

  public int getProgressUnit()
  {
    return m_progressUnit;
  }

  public void cancel(StepContext context) throws StepExecutionException
  {
  }

  /**
   * Runs a sub-step whose whole progress counts as the given percentage of this step.
   */
  protected void callStep(BasicStep step, StepContext context, int percentage)
      throws StepExecutionException, InterruptedException
  {
    step.setShare(m_share * percentage / 100);
    step.execute(context);
  }

  public void setFatalErrors(Vector errors)
  {
    m_fatalErrors = errors;
  }

  public void setIgnorableErrors(Vector errors)
  {
    m_ignorableErrors = errors;
  }

  public Vector getFatalErrors()
  {
    return m_fatalErrors;
  }

  public Vector getIgnorableErrors()
  {
    return m_ignorableErrors;
  }
}
