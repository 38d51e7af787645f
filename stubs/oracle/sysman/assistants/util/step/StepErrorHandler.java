// Replacement for outside code: oracle.sysman.assistants.util.step.StepErrorHandler, classifies SQL errors.
package oracle.sysman.assistants.util.step;

import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class StepErrorHandler
{
  private Step m_listener;
  private Vector<String> m_ignorableErrors = new Vector<String>();
  private MessageHandler m_messageHandler;

  public StepErrorHandler(MessageHandler messageHandler)
  {
    m_messageHandler = messageHandler;
  }

  public void setErrorListener(Step listener)
  {
    m_listener = listener;
  }

  public void addIgnorableError(String error)
  {
    m_ignorableErrors.addElement(error);
  }

  public void removeIgnorableError(String error)
  {
    m_ignorableErrors.removeElement(error);
  }

  /**
   * Ignores the error when this handler or the listening step lists it as ignorable, throws when the
   * step lists it as fatal, and shows it otherwise.
   */
  public void handleError(String error) throws SQLFatalErrorException
  {
    String code = error.split(":")[0].trim();
    if (m_ignorableErrors.contains(code) ||
        (m_listener != null && m_listener.getIgnorableErrors().contains(code)))
    {
      Trace.out("Ignoring " + error);
      return;
    }
    if (m_listener != null && m_listener.getFatalErrors().contains(code))
      throw new SQLFatalErrorException(error);
    m_messageHandler.showMessage(error);
  }
}
