// Replacement for outside code: one initialization parameter (name, value, include flag).
package oracle.sysman.assistants.util.attributes;

public class DBParameter
{
  private String m_name;
  public String m_value;
  public boolean m_include;

  public DBParameter(String name, String value, boolean include)
  {
    m_name = name;
    m_value = value;
    m_include = include;
  }

  public String getName()
  {
    return m_name;
  }

  public boolean isInclude()
  {
    return m_include;
  }

  public String getStringValue()
  {
    return m_value;
  }

  /**
   * The value split on commas, each part trimmed; an empty value gives one empty string.
   */
  public String[] getValueInArray()
  {
    String[] values = (m_value == null ? "" : m_value).split(",", -1);
    for (int i = 0; i < values.length; i++)
      values[i] = values[i].trim();
    return values;
  }
}
