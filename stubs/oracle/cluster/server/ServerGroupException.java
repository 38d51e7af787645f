// Replacement for outside code: oracle.cluster.server.ServerGroupException.
package oracle.cluster.server;

public class ServerGroupException extends Exception {
  public ServerGroupException(String message) { super(message); }
}
