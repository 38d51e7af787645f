// Replacement for outside code: oracle.sysman.assistants.util.attributes.VariableNotFoundException.
package oracle.sysman.assistants.util.attributes;

public class VariableNotFoundException extends Exception {
  public VariableNotFoundException(String message) { super(message); }
}
