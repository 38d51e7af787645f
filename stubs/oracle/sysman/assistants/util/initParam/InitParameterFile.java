// Replacement for outside code: a parameter file on disk, kept as its lines.
package oracle.sysman.assistants.util.initParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import oracle.ops.mgmt.trace.Trace;

public class InitParameterFile
{
  private String m_fileName;
  private ArrayList<String> m_lines = new ArrayList<String>();

  public InitParameterFile(String fileName)
  {
    m_fileName = fileName;
    if (new File(fileName).exists())
    {
      try
      {
        m_lines.addAll(Files.readAllLines(Paths.get(fileName)));
      }
      catch (IOException e)
      {
        Trace.out("Unable to read parameter file " + fileName, e);
      }
    }
  }

  public String getName()
  {
    return m_fileName;
  }

  /**
   * Comments out the line that sets the parameter (name matched ignoring case).
   */
  public void commentParameter(String name)
  {
    for (int i = 0; i < m_lines.size(); i++)
    {
      String line = m_lines.get(i).trim();
      int idx = line.indexOf('=');
      if (!line.startsWith("#") && idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase(name))
        m_lines.set(i, "#" + m_lines.get(i));
    }
  }

  public void save()
  {
    try
    {
      Files.write(Paths.get(m_fileName), m_lines);
    }
    catch (IOException e)
    {
      Trace.out("Unable to write parameter file " + m_fileName, e);
    }
  }
}
