// Replacement for outside code: oracle.sysman.assistants.util.rmanUtil.RMANAttributes.
package oracle.sysman.assistants.util.rmanUtil;

/**
 * Settings of a backup: parallelism, backup set size (MB), piece format, PDB name.
 */
public class RMANAttributes
{
  String m_parallelism;
  String m_backupSetSizeMB;
  String m_format;
  String m_pdbName;

  public RMANAttributes()
  {
  }

  public void setParallelism(String parallelism)
  {
    m_parallelism = parallelism;
  }

  public void setBackupSetSizeMB(String size)
  {
    m_backupSetSizeMB = size;
  }

  public void setFormat(String format)
  {
    m_format = format;
  }

  public void setPDBName(String pdbName)
  {
    m_pdbName = pdbName;
  }
}
