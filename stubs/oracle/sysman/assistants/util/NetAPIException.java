// Replacement for outside code: oracle.sysman.assistants.util.NetAPIException.
package oracle.sysman.assistants.util;

public class NetAPIException extends Exception {
  public NetAPIException(String message) { super(message); }
}
