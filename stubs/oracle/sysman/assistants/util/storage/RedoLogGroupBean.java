// Replacement for outside code: a redo log group (number, size, members).
package oracle.sysman.assistants.util.storage;

import java.util.ArrayList;

public class RedoLogGroupBean
{
  private int m_groupId;
  private int m_sizeMB;
  public ArrayList<RedoFile> m_redoMembers = new ArrayList<RedoFile>();

  public RedoLogGroupBean(int groupId, int sizeMB)
  {
    m_groupId = groupId;
    m_sizeMB = sizeMB;
  }

  public int getGroupId()
  {
    return m_groupId;
  }

  public int getSizeMB()
  {
    return m_sizeMB;
  }

  public ArrayList<RedoFile> getRedoMembers()
  {
    return m_redoMembers;
  }
}
