// Replacement for outside code: what a template says about the database to duplicate.
package oracle.sysman.assistants.util.storage;

import java.util.ArrayList;

import oracle.sysman.assistants.util.initParam.InitParameterFile;

public class CloneDatabaseBean
{
  public String m_sourceDBName;
  public String m_backupPiecePrefix;
  public ArrayList<CloneDataFileAttributes> m_datafiles = new ArrayList<CloneDataFileAttributes>();
  public ArrayList<CloneTempfileAttributes> m_tempfiles = new ArrayList<CloneTempfileAttributes>();
  // parameter file the new instance starts with
  public InitParameterFile m_tempPfile;

  public String getSourceDBName()
  {
    return m_sourceDBName;
  }

  public String getBackupPiecePrefix()
  {
    return m_backupPiecePrefix;
  }

  public ArrayList<CloneDataFileAttributes> getDatafiles()
  {
    return m_datafiles;
  }

  public ArrayList<CloneTempfileAttributes> getTempFiles()
  {
    return m_tempfiles;
  }

  public InitParameterFile getTempPfile()
  {
    return m_tempPfile;
  }
}
