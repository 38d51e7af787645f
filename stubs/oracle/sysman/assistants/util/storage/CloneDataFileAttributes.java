// Replacement for outside code: one datafile of a template or pluggable database (id, tablespace, path, name).
package oracle.sysman.assistants.util.storage;

import java.io.File;

public class CloneDataFileAttributes
{
  public String m_tblSpace;
  public String m_ID;
  public String m_filepath;
  public String m_name;
  public int m_conId;
  public String m_tblSpaceContents;
  public boolean m_cloned;

  // name used while generating scripts (a substitution variable)
  public String m_scriptGenName;

  /**
   * Path and name joined.
   */
  public String getName()
  {
    if (m_filepath == null || m_filepath.length() == 0)
      return m_name;
    if (m_filepath.endsWith("/") || m_filepath.endsWith(File.separator))
      return m_filepath + m_name;
    return m_filepath + File.separator + m_name;
  }

  /**
   * Splits a full name at its last separator; the path keeps the separator.
   */
  public void setName(String name)
  {
    int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    m_filepath = name.substring(0, idx + 1);
    m_name = name.substring(idx + 1);
  }

  public boolean isCloned()
  {
    return m_cloned;
  }

  public void setDatafileNameForScriptGen(String name)
  {
    m_scriptGenName = name;
  }
}
