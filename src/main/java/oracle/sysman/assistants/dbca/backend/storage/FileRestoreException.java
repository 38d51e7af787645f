/*
 * Checked exception that FileRestorer implementations throw, carrying only a message.
 */
package oracle.sysman.assistants.dbca.backend.storage;

public class FileRestoreException extends Exception
{
  public FileRestoreException(String message) { super(message); }
}
