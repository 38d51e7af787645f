// Replacement for outside code: the interface through which steps talk to the user.
package oracle.sysman.assistants.util;

public interface MessageHandler
{
  // shows a message
  void showMessage(String message);

  // asks a question; returns the index of the chosen answer
  int showMessage(String message, int a, int b, int c);
}
