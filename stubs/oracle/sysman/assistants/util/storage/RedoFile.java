// Replacement for outside code: one member of a redo log group.
package oracle.sysman.assistants.util.storage;

public class RedoFile
{
  // folder, ending with a separator
  private String m_path;
  private String m_name;

  public RedoFile(String path, String name)
  {
    m_path = path;
    m_name = name;
  }

  public String getPath()
  {
    return m_path;
  }

  public String getName()
  {
    return m_name;
  }
}
