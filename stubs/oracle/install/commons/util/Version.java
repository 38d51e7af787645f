// Replacement for outside code: the installer's version number class.
package oracle.install.commons.util;

public class Version
{
  // the dot-separated numbers, most significant first
  private int[] m_parts;

  private Version(int[] parts)
  {
    m_parts = parts;
  }

  // Parses "19.0.0.0.0"; anything but dot-separated numbers is refused.
  public static Version parseVersion(String version)
  {
    if (version == null)
    {
      throw new IllegalArgumentException("No version given");
    }
    String[] fields = version.trim().split("\\.", -1);
    int[] parts = new int[fields.length];
    for (int i = 0; i < fields.length; i++)
    {
      if (!fields[i].matches("[0-9]+"))
      {
        throw new IllegalArgumentException("Invalid version: " + version);
      }
      parts[i] = Integer.parseInt(fields[i]);
    }
    return new Version(parts);
  }

  // Compares the first numComponents parts; a missing part counts as 0.
  public int compareTo(Version other, int numComponents)
  {
    for (int i = 0; i < numComponents; i++)
    {
      int mine = i < m_parts.length ? m_parts[i] : 0;
      int theirs = i < other.m_parts.length ? other.m_parts[i] : 0;
      if (mine != theirs)
      {
        return mine < theirs ? -1 : 1;
      }
    }
    return 0;
  }
}
