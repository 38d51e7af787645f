// Replacement for outside code: builds the CREATE PLUGGABLE DATABASE statement for a PDB bean.
package oracle.sysman.assistants.util.storage;

import java.util.Map;

import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;

public class SQLGenerator
{
  private PluggableDatabaseBean m_pdb;
  private Host m_host;

  // from the command line (create type 4): comma-separated lists, and COPY or NOCOPY
  private String m_sourceFileNameConvert;
  private String m_pdbFileNameConvert;
  private boolean m_copyPDBFiles;

  private String m_errorMessage;

  SQLGenerator(PluggableDatabaseBean pdb, Host host, String sourceFileNameConvert, String pdbFileNameConvert,
               boolean copyPDBFiles)
  {
    m_pdb = pdb;
    m_host = host;
    m_sourceFileNameConvert = sourceFileNameConvert;
    m_pdbFileNameConvert = pdbFileNameConvert;
    m_copyPDBFiles = copyPDBFiles;
  }

  /**
   * The statement for the bean's create type, or null with the reason in
   * getErrorMessage().
   */
  public String getDefinitionText()
  {
    m_errorMessage = null;
    int type = m_pdb.getCreatePDBType();
    StringBuffer sql = new StringBuffer("CREATE PLUGGABLE DATABASE \"" + m_pdb.getName() + "\"");
    try
    {
      switch (type)
      {
        case 1:
          if (isEmpty(m_pdb.m_pdbAdminUserName) || isEmpty(m_pdb.m_pdbAdminPassword))
          {
            m_errorMessage = "The PDB admin user name and password are required to create a pluggable database.";
            return null;
          }
          sql.append(" ADMIN USER \"" + m_pdb.m_pdbAdminUserName + "\" IDENTIFIED BY \"" +
                     m_pdb.m_pdbAdminPassword + "\"");
          sql.append(getCreateFileDest());
          break;

        case 6:
          sql.append(" FROM \"" + m_pdb.getSourcePDBName() + "\"");
          sql.append(getCreateFileDest());
          break;

        case 2:
        case 3:
        case 4:
          String manifest = m_pdb.getMetadataFile();
          if (manifest == null)
          {
            m_errorMessage = "The metadata file is required to plug in pluggable database " + m_pdb.getName() + ".";
            return null;
          }
          sql.append(" USING '" + manifest + "'");
          if (type == 4)
          {
            if (!isEmpty(m_sourceFileNameConvert))
              sql.append(" SOURCE_FILE_NAME_CONVERT=" + toList(m_sourceFileNameConvert));
            sql.append(m_copyPDBFiles ? " COPY" : " NOCOPY");
            if (!isEmpty(m_pdbFileNameConvert))
              sql.append(" FILE_NAME_CONVERT=" + toList(m_pdbFileNameConvert));
            else if (m_copyPDBFiles)
              sql.append(getCreateFileDest());
          }
          else
          {
            Map<String, String> fileMap = m_pdb.getDatafileToSourceFileMap();
            if (!fileMap.isEmpty())
            {
              StringBuffer pairs = new StringBuffer();
              for (Map.Entry<String, String> entry : fileMap.entrySet())
              {
                if (pairs.length() > 0)
                  pairs.append(",");
                pairs.append("'" + entry.getValue() + "','" + entry.getKey() + "'");
              }
              sql.append(" SOURCE_FILE_NAME_CONVERT=(" + pairs + ")");
            }
            sql.append(" NOCOPY");
          }
          break;

        default:
          m_errorMessage = "Pluggable database creation type " + type + " is not supported.";
          return null;
      }
    }
    catch (VariableFormatException | VariableNotFoundException e)
    {
      m_errorMessage = e.getMessage();
      return null;
    }
    return sql.toString();
  }

  public String getErrorMessage()
  {
    return m_errorMessage;
  }

  // " CREATE_FILE_DEST='<the PDB's datafile folder>'"
  private String getCreateFileDest() throws VariableFormatException, VariableNotFoundException
  {
    return " CREATE_FILE_DEST='" +
           m_host.getCommonAttributes().replaceVariables(m_pdb.getPdbDatafileFolder()) + "'";
  }

  // "/a/,/b/" -> ('/a/','/b/')
  private static String toList(String commaList)
  {
    StringBuffer list = new StringBuffer("(");
    String[] items = commaList.split(",");
    for (int i = 0; i < items.length; i++)
    {
      if (i > 0)
        list.append(",");
      list.append("'" + items[i].trim() + "'");
    }
    return list.append(")").toString();
  }

  private static boolean isEmpty(String value)
  {
    return value == null || value.trim().length() == 0;
  }
}
