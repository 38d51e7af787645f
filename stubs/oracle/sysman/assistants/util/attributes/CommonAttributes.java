// Replacement for outside code: the assistant's common attributes (names, passwords, variables, option flags).
package oracle.sysman.assistants.util.attributes;

import java.io.File;
import java.util.HashMap;

public class CommonAttributes
{
  public static final String FILE_SEPARATOR = File.separator;
  public static final String SYSDBA_USER_NAME = "SYS";

  // option flags the steps read
  public boolean m_enableDBConsolidation;
  public boolean m_emCentralMode;
  public boolean m_dbExpressConfigSelected;
  public boolean m_configureOLS;
  public boolean m_enforceOLS;
  public boolean m_configureDV;
  public boolean m_enforceDV;
  public boolean m_localUndoEnabled;

  public String m_dvOwnerName;
  public String m_dvOwnerPassword;
  public String m_dvAcctMgrName;
  public String m_dvAcctMgrPassword;

  // users of the database, loaded by Host
  public String[] m_existingDBUsers;

  public OPSAttributes m_opsAttributes = new OPSAttributes();

  // variable name -> value
  private HashMap<String, String> m_variables = new HashMap<String, String>();

  // upper-case user name -> password
  private HashMap<String, String> m_passwords = new HashMap<String, String>();

  public static String getVariableWithMarkers(String variable)
  {
    return "{" + variable + "}";
  }

  public void setVariable(String name, String value)
  {
    m_variables.put(name, value);
  }

  /**
   * Replaces each {NAME} marker by the variable's value; null stays null.
   */
  public String replaceVariables(String value) throws VariableFormatException, VariableNotFoundException
  {
    if (value == null)
      return null;

    StringBuffer result = new StringBuffer();
    int pos = 0;
    int start;
    while ((start = value.indexOf('{', pos)) >= 0)
    {
      int end = value.indexOf('}', start);
      if (end < 0)
        throw new VariableFormatException("Missing '}' in " + value);

      String name = value.substring(start + 1, end);
      String varValue = m_variables.get(name);
      if (varValue == null)
        throw new VariableNotFoundException("Variable not found: " + name);

      result.append(value.substring(pos, start)).append(varValue);
      pos = end + 1;
    }
    result.append(value.substring(pos));
    return result.toString();
  }

  public String getSID()
  {
    return m_variables.get("SID");
  }

  public void setSID(String sid)
  {
    setVariable("SID", sid);
  }

  public String getGDBName()
  {
    return m_variables.get("GDB_NAME");
  }

  public String getDBName()
  {
    return m_variables.get("DB_NAME");
  }

  public String getDBUniqueName()
  {
    return m_variables.get("DB_UNIQUE_NAME");
  }

  public String getOracleHome()
  {
    return m_variables.get("ORACLE_HOME");
  }

  public void setPassword(String user, String password)
  {
    m_passwords.put(user.toUpperCase(), password);
  }

  public String getPassword(String user)
  {
    return m_passwords.get(user.toUpperCase());
  }

  public OPSAttributes getOPSAttributes()
  {
    return m_opsAttributes;
  }

  public String[] getExistingDBUsers()
  {
    return m_existingDBUsers;
  }

  public boolean isEnableDBConsolidation()
  {
    return m_enableDBConsolidation;
  }

  public boolean isEMCentralMode()
  {
    return m_emCentralMode;
  }

  public boolean isLocalUndoEnabled()
  {
    return m_localUndoEnabled;
  }

  public boolean isDBExpressConfigSelected()
  {
    return m_dbExpressConfigSelected;
  }

  public boolean isConfigureOLS()
  {
    return m_configureOLS;
  }

  public boolean isEnforceOLS()
  {
    return m_enforceOLS;
  }

  public boolean isConfigureDV()
  {
    return m_configureDV;
  }

  public boolean isEnforceDV()
  {
    return m_enforceDV;
  }

  public String getDVOwnerName()
  {
    return m_dvOwnerName;
  }

  public String getDVOwnerPassword()
  {
    return m_dvOwnerPassword;
  }

  public String getDVAcctMgrName()
  {
    return m_dvAcctMgrName;
  }
}
