// Replacement for outside code: oracle.sysman.assistants.util.step.StepExecutionException.
package oracle.sysman.assistants.util.step;

public class StepExecutionException extends Exception
{
  public StepExecutionException(String message) { super(message); }
}
