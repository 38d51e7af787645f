// Replacement for outside code: oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException.
package oracle.sysman.assistants.util.sqlEngine;

public class SQLFatalErrorException extends Exception {
  public SQLFatalErrorException(String message) { super(message); }
}
