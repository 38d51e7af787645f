// Replacement for outside code: oracle.sysman.assistants.util.attributes.VariableFormatException.
package oracle.sysman.assistants.util.attributes;

public class VariableFormatException extends Exception {
  public VariableFormatException(String message) { super(message); }
}
