// Replacement for outside code: oracle.sysman.assistants.util.rmanEngine.RMANFatalErrorException.
package oracle.sysman.assistants.util.rmanEngine;

public class RMANFatalErrorException extends Exception {
  public RMANFatalErrorException(String message) { super(message); }
}
