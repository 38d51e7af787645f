// Replacement for outside code: oracle.sysman.assistants.util.step.StepSQLInterface, the SQL session of a step.
package oracle.sysman.assistants.util.step;

import java.io.IOException;

import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public interface StepSQLInterface
{
  void connect(String user, String password, String role) throws SQLFatalErrorException;
  void executeSql(String sql) throws SQLFatalErrorException, InterruptedException;
  String[] executeQuery(String sql) throws SQLFatalErrorException;
  void executeScript(String script);
  void setSQLErrorHandler(StepErrorHandler handler);
  void setEchoOn() throws IOException;
  void setSpool(String file);
  void spoolOff();
  void setSqlStepLogging(String fileName);
  void startup() throws SQLFatalErrorException;
  void shutdown(int mode) throws SQLFatalErrorException, InterruptedException;
  void done() throws IOException;
}
