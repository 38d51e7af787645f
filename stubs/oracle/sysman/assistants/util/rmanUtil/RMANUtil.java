// Replacement for outside code: oracle.sysman.assistants.util.rmanUtil.RMANUtil.
package oracle.sysman.assistants.util.rmanUtil;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sysman.assistants.util.rmanEngine.RMANEngine;
import oracle.sysman.assistants.util.rmanEngine.RMANFatalErrorException;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

/**
 * Builds backup-tool commands and runs them; each ...Command() method returns the text that the
 * matching run method executes.
 */
public class RMANUtil
{
  // file ids in numeric order
  private static final Comparator<String> ID_ORDER = new Comparator<String>()
  {
    public int compare(String a, String b)
    {
      return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
    }
  };

  public static class RedologSettings
  {
    private int m_groupId;
    private int m_sizeInKB;
    private List<String> m_members;

    public RedologSettings()
    {
    }

    public void setGroupID(int groupId)
    {
      m_groupId = groupId;
    }

    public void setSizeInKB(int sizeInKB)
    {
      m_sizeInKB = sizeInKB;
    }

    public void setMemberLocation(List<String> locations)
    {
      m_members = locations;
    }
  }

  private RMANEngine m_engine;
  private RMANAttributes m_attrs;

  private RMANUtil(RMANEngine engine, RMANAttributes attrs)
  {
    m_engine = engine;
    m_attrs = attrs;
  }

  public static RMANUtil getRMANUtil(RMANConnectionInfo info, RMANAttributes attrs)
  {
    RMANEngine engine = info.m_engine;
    if (engine == null)
    {
      engine = new RMANEngine(info);
      if (info.m_persistSession)
        info.m_engine = engine;
    }
    return new RMANUtil(engine, attrs);
  }

  public RMANEngine getRMANEngine()
  {
    return m_engine;
  }

  public void duplicateDatabaseFromBackupSet(Map<String, String> datafileIdNameMap, Map<String, String> tempfileIdNameMap,
      boolean isOMF, String backupPiecePrefix, String sourceDBName, String dbName, List<RMANUtil.RedologSettings> redoLogs,
      boolean noFileNameCheck) throws RMANFatalErrorException
  {
    m_engine.executeRman(getDuplicateDatabaseFromBackupSetCommand(datafileIdNameMap, tempfileIdNameMap, isOMF,
        backupPiecePrefix, sourceDBName, dbName, redoLogs, noFileNameCheck));
  }

  /**
   * With OMF the datafile names are null and no new name is set for them.
   */
  public String getDuplicateDatabaseFromBackupSetCommand(Map<String, String> datafileIdNameMap,
      Map<String, String> tempfileIdNameMap, boolean isOMF, String backupPiecePrefix, String sourceDBName, String dbName,
      List<RMANUtil.RedologSettings> redoLogs, boolean noFileNameCheck)
  {
    StringBuffer cmd = new StringBuffer("run {\n");
    appendNewNames(cmd, "datafile", datafileIdNameMap);
    appendNewNames(cmd, "tempfile", tempfileIdNameMap);
    cmd.append("duplicate database '" + sourceDBName + "' to '" + dbName + "' backup location '" + backupPiecePrefix + "'");
    if (noFileNameCheck)
      cmd.append(" nofilenamecheck");
    if (redoLogs != null && !redoLogs.isEmpty())
    {
      cmd.append(" logfile");
      for (int i = 0; i < redoLogs.size(); i++)
      {
        RedologSettings redo = redoLogs.get(i);
        cmd.append((i > 0 ? "," : "") + " group " + redo.m_groupId + " ");
        if (redo.m_members != null && !redo.m_members.isEmpty())
          cmd.append("(" + quote(redo.m_members) + ") ");
        cmd.append("size " + redo.m_sizeInKB + "K");
      }
    }
    cmd.append(";\n}\n");
    return cmd.toString();
  }

  public void backUpPDBDataFiles() throws RMANFatalErrorException
  {
    StringBuffer cmd = new StringBuffer();
    if (m_attrs.m_parallelism != null)
      cmd.append("configure device type disk parallelism " + m_attrs.m_parallelism + ";\n");
    cmd.append("backup as backupset");
    if (m_attrs.m_backupSetSizeMB != null)
      cmd.append(" maxsetsize " + m_attrs.m_backupSetSizeMB + "M");
    cmd.append(" pluggable database \"" + m_attrs.m_pdbName + "\" format '" + m_attrs.m_format + "';");
    m_engine.executeRman(cmd.toString());
  }

  public String restorePDBBackUpSetsCommand(PluggableDatabaseBean pdb, String destFolder)
  {
    return restoreCommand(pdb, destFolder, true);
  }

  public String restorePDBBackUpCommand(PluggableDatabaseBean pdb, String destFolder)
  {
    return restoreCommand(pdb, destFolder, false);
  }

  public void restorePDBBackUp(PluggableDatabaseBean pdb, String destFolder) throws RMANFatalErrorException
  {
    m_engine.executeRman(pdb.isMultiRmanBackup() ? restorePDBBackUpSetsCommand(pdb, destFolder)
        : restorePDBBackUpCommand(pdb, destFolder));
  }

  // forgets the datafile copies; the files stay
  public void cleanUpDataFieCopy(String datafileList) throws RMANFatalErrorException
  {
    m_engine.executeRman("change datafilecopy " + datafileList + " uncatalog;");
  }

  public String cleanUpDataFieCopyCommand()
  {
    return "change datafilecopy all uncatalog;";
  }

  /**
   * Restores the PDB's backup pieces as datafile copies in destFolder, tagged with the PDB's name.
   * Pieces named with "%s" are listed 1, 2, ... as far as they exist (the pattern when none does).
   */
  private String restoreCommand(PluggableDatabaseBean pdb, String destFolder, boolean multi)
  {
    String location = pdb.m_backupFileLocation;
    String piece = location + (location.endsWith(File.separator) ? "" : File.separator) + pdb.m_backupFileName;
    StringBuffer pieces = new StringBuffer();
    for (int i = 1; multi && new File(piece.replace("%s", String.valueOf(i))).isFile(); i++)
      pieces.append((i > 1 ? "," : "") + "'" + piece.replace("%s", String.valueOf(i)) + "'");
    if (pieces.length() == 0)
      pieces.append("'" + piece + "'");
    return "run {\nrestore foreign pluggable database \"" + pdb.getName() + "\" to datafilecopy '" + destFolder
        + "' from backupset " + pieces + ";\n}\n";
  }

  private static void appendNewNames(StringBuffer cmd, String kind, Map<String, String> idNameMap)
  {
    TreeMap<String, String> sorted = new TreeMap<String, String>(ID_ORDER);
    sorted.putAll(idNameMap);
    for (Map.Entry<String, String> e : sorted.entrySet())
      if (e.getValue() != null)
        cmd.append("set newname for " + kind + " " + e.getKey() + " to '" + e.getValue() + "';\n");
  }

  private static String quote(List<String> values)
  {
    StringBuffer list = new StringBuffer();
    for (String v : values)
      list.append((list.length() > 0 ? "," : "") + "'" + v + "'");
    return list.toString();
  }
}
