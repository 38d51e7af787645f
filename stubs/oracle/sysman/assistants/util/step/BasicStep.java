// Replacement for outside code: oracle.sysman.assistants.util.step.BasicStep, the base of every step.
package oracle.sysman.assistants.util.step;

import oracle.sysman.assistants.util.attributes.CommonAttributes;

public abstract class BasicStep
{
  protected StepID m_id;
  protected StepContext m_context;
  // share of the whole operation, in percent, that this step's progress stands for
  protected double m_share = 100;
  private boolean m_done = false;

  public BasicStep(StepID id)
  {
    m_id = id;
  }

  /**
   * Keeps the context, runs the step and marks it done.
   */
  public void execute(StepContext context) throws StepExecutionException, InterruptedException
  {
    m_context = context;
    executeImpl(context);
    m_done = true;
  }

  protected abstract void executeImpl(StepContext context) throws StepExecutionException, InterruptedException;

  public abstract String getStepLogFileName();

  public StepID getStepID()
  {
    return m_id;
  }

  public void setShare(double share)
  {
    m_share = share;
  }

  protected void progressByPercentage(int percentage)
  {
    if (m_context != null)
      m_context.addProgress(m_share * percentage / 100);
  }

  public boolean isDone()
  {
    return m_done;
  }

  public String getStepLogFile()
  {
    return m_context.getLoggingFolder() + CommonAttributes.FILE_SEPARATOR + getStepLogFileName();
  }
}
