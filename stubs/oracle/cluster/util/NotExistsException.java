// Replacement for outside code: oracle.cluster.util.NotExistsException.
package oracle.cluster.util;

public class NotExistsException extends Exception {
  public NotExistsException(String message) { super(message); }
}
