// Replacement for outside code: oracle.cluster.util.AlreadyStoppedException.
package oracle.cluster.util;

public class AlreadyStoppedException extends Exception {
  public AlreadyStoppedException(String message) { super(message); }
}
