// Replacement for outside code: oracle.cluster.util.CompositeOperationException.
package oracle.cluster.util;

public class CompositeOperationException extends Exception {
  public CompositeOperationException(String message) { super(message); }
}
