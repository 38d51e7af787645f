// Replacement for outside code: the operating system helpers' interface.
package oracle.sysman.assistants.util;

public interface OsUtils
{
  boolean isSidServiceStarted(String sid);
  void startSidService(String sid);
  void writeCommandIntoFile(String fileName, String command);
  void deleteFile(String fileName);
  boolean isSamePath(String path1, String path2);
}
