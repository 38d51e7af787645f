// Replacement for outside code: oracle.sysman.assistants.util.InstanceAccessException.
package oracle.sysman.assistants.util;

public class InstanceAccessException extends Exception {
  public InstanceAccessException(String message) { super(message); }
}
