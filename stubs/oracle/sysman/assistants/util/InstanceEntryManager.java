// Replacement for outside code: the instance entries of a home, kept in an oratab file.
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;

public class InstanceEntryManager
{
  public static InstanceEntryManipulator getInstanceEntryManipulator(String oracleHome)
  {
    return new OratabManipulator(oracleHome);
  }

  // Entries are lines "sid:home:Y|N" in the file named by -Doratab (default {home}/oratab).
  private static class OratabManipulator implements InstanceEntryManipulator
  {
    private String m_home;
    private File m_oratab;

    OratabManipulator(String home)
    {
      m_home = home;
      m_oratab = new File(System.getProperty("oratab", home + File.separator + "oratab"));
    }

    public String getDatabaseDirectory()
    {
      return m_home + File.separator + "dbs";
    }

    public String getIFileName(String sid)
    {
      return getDatabaseDirectory() + File.separator + "init" + sid + ".ora";
    }

    public boolean isSIDPresent(String sid) throws InstanceAccessException
    {
      for (String line : readLines())
      {
        if (isEntryOf(line, sid))
        {
          return true;
        }
      }
      return false;
    }

    public void addEntry(String sid, boolean flag) throws InstanceAccessException
    {
      List<String> lines = linesWithout(sid);
      lines.add(sid + ":" + m_home + ":" + (flag ? "Y" : "N"));
      writeLines(lines);
    }

    public void removeEntry(String sid)
    {
      if (!m_oratab.exists())
      {
        return;
      }
      try
      {
        writeLines(linesWithout(sid));
      }
      catch (InstanceAccessException e)
      {
        Trace.out(e);
      }
    }

    private boolean isEntryOf(String line, String sid)
    {
      return line.startsWith(sid + ":");
    }

    private List<String> linesWithout(String sid) throws InstanceAccessException
    {
      List<String> lines = new ArrayList<String>();
      for (String line : readLines())
      {
        if (!isEntryOf(line, sid))
        {
          lines.add(line);
        }
      }
      return lines;
    }

    // no file yet: no entries
    private List<String> readLines() throws InstanceAccessException
    {
      if (!m_oratab.exists())
      {
        return new ArrayList<String>();
      }
      try
      {
        return Files.readAllLines(m_oratab.toPath(), StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
        throw new InstanceAccessException("Cannot read " + m_oratab + ": " + e.getMessage());
      }
    }

    private void writeLines(List<String> lines) throws InstanceAccessException
    {
      try
      {
        Files.write(m_oratab.toPath(), lines, StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
        throw new InstanceAccessException("Cannot write " + m_oratab + ": " + e.getMessage());
      }
    }
  }
}
