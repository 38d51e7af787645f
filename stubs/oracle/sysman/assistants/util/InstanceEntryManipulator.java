// Replacement for outside code: the interface to the instance entries of a home.
package oracle.sysman.assistants.util;

public interface InstanceEntryManipulator
{
  boolean isSIDPresent(String sid) throws InstanceAccessException;
  void removeEntry(String sid);
  void addEntry(String sid, boolean flag) throws InstanceAccessException;
  String getIFileName(String sid);
  String getDatabaseDirectory();
}
