// Replacement for outside code: oracle.cluster.database.DatabaseException.
package oracle.cluster.database;

public class DatabaseException extends Exception {
  public DatabaseException(String message) { super(message); }
}
