// Replacement for outside code: oracle.cluster.common.SoftwareModuleException.
package oracle.cluster.common;

public class SoftwareModuleException extends Exception {
  public SoftwareModuleException(String message) { super(message); }
}
