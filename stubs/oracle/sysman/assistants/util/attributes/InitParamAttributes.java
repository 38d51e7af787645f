// Replacement for outside code: the initialization parameters of the database and its parameter file.
package oracle.sysman.assistants.util.attributes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.initParam.InitParameterFile;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class InitParamAttributes
{
  // lower-case name -> parameter, in the order they were set
  private LinkedHashMap<String, DBParameter> m_params = new LinkedHashMap<String, DBParameter>();

  public boolean m_multiplexControlRedologs = false;

  private boolean m_modified = false;
  private boolean m_oldMTSStatus = false;
  private boolean m_archiveMode = false;

  // the parameter file last written or read
  private InitParameterFile m_initParameterFile = null;

  public void setParameter(String name, String value)
  {
    DBParameter param = getDBParameter(name);
    if (param == null)
    {
      m_params.put(name.toLowerCase(), new DBParameter(name, value, true));
    }
    else
    {
      param.m_value = value;
      param.m_include = true;
    }
  }

  /**
   * Sets the parameters of a command line list "a=b,c=d"; a part without '='
   * continues the previous value ("control_files=x,y").
   */
  public void modifyParameters(String list)
  {
    String name = null;
    String value = null;
    for (String part : list.split(","))
    {
      int idx = part.indexOf('=');
      if (idx > 0)
      {
        if (name != null)
          setParameter(name, value);
        name = part.substring(0, idx).trim();
        value = part.substring(idx + 1).trim();
      }
      else if (name != null)
      {
        value += "," + part.trim();
      }
    }
    if (name != null)
      setParameter(name, value);
    m_modified = true;
  }

  public boolean isModified()
  {
    return m_modified;
  }

  public DBParameter getDBParameter(String name)
  {
    return m_params.get(name.toLowerCase());
  }

  /**
   * Reads the parameters and the log mode of the running database.
   */
  public void loadDBParams(SQLEngine engine, boolean isOPS)
  {
    try
    {
      String[] rows = engine.executeQuery("select name||'='||value from v$parameter");
      for (String row : rows)
      {
        int idx = row.indexOf('=');
        if (idx <= 0)
          continue;
        String name = row.substring(0, idx).trim();
        String value = row.substring(idx + 1);
        m_params.put(name.toLowerCase(), new DBParameter(name, value, value.length() > 0));
      }
      m_oldMTSStatus = hasValue("dispatchers");

      String[] logMode = engine.executeQuery("select LOG_MODE from v$database");
      m_archiveMode = logMode.length > 0 && logMode[0].trim().equalsIgnoreCase("ARCHIVELOG");
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out("Unable to load the database parameters: " + e.getMessage());
    }
  }

  public int getDefaultBlockSize()
  {
    DBParameter param = getDBParameter("db_block_size");
    if (param == null || param.getStringValue() == null || param.getStringValue().trim().length() == 0)
      return 8192;
    return Integer.parseInt(param.getStringValue().trim());
  }

  public boolean isOMFMode()
  {
    return hasValue("db_create_file_dest");
  }

  public boolean isMTSConfigured()
  {
    return hasValue("dispatchers");
  }

  public boolean getOldMTSStatus()
  {
    return m_oldMTSStatus;
  }

  public boolean hasArchiveMode()
  {
    return m_archiveMode;
  }

  public boolean isMultiplexControlRedologs()
  {
    return m_multiplexControlRedologs;
  }

  public boolean useSPFile()
  {
    return hasValue("spfile");
  }

  public String getSPFile()
  {
    return "{ORACLE_HOME}" + CommonAttributes.FILE_SEPARATOR + "dbs" + CommonAttributes.FILE_SEPARATOR + "spfile{SID}.ora";
  }

  public String getInitFile()
  {
    return "{ORACLE_HOME}" + CommonAttributes.FILE_SEPARATOR + "dbs" + CommonAttributes.FILE_SEPARATOR + "init{SID}.ora";
  }

  public InitParameterFile getInitParameterFile()
  {
    return m_initParameterFile;
  }

  public void createInitFile(CommonAttributes comnAttr)
  {
    try
    {
      createInitFile(comnAttr.replaceVariables(getInitFile()), comnAttr);
    }
    catch (VariableFormatException | VariableNotFoundException e)
    {
      Trace.out(e);
    }
  }

  /**
   * Writes the included parameters, one name=value a line, with variables in
   * the values replaced, and makes the file the current parameter file.
   */
  public void createInitFile(String file, CommonAttributes comnAttr)
  {
    new File(file).getAbsoluteFile().getParentFile().mkdirs();

    try (PrintWriter out = new PrintWriter(new FileWriter(file)))
    {
      for (DBParameter param : m_params.values())
      {
        if (!param.isInclude())
          continue;
        String value = param.getStringValue() == null ? "" : param.getStringValue();
        try
        {
          value = comnAttr.replaceVariables(value);
        }
        catch (VariableFormatException | VariableNotFoundException e)
        {
          Trace.out("Parameter " + param.getName() + " written as given: " + e.getMessage());
        }
        if (value.indexOf(' ') >= 0 || value.indexOf(',') >= 0 || value.indexOf('=') >= 0)
          value = "'" + value + "'";
        out.println(param.getName() + "=" + value);
      }
    }
    catch (IOException e)
    {
      Trace.out("Unable to write parameter file " + file, e);
      return;
    }
    m_initParameterFile = new InitParameterFile(file);
  }

  /**
   * Reads a parameter file back as the current one.
   */
  public void loadInitFile(String file)
  {
    m_initParameterFile = new InitParameterFile(file);
  }

  // included and not empty
  private boolean hasValue(String name)
  {
    DBParameter param = getDBParameter(name);
    return param != null && param.isInclude() && param.getStringValue() != null &&
           param.getStringValue().trim().length() > 0;
  }
}
