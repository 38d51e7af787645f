// Replacement for outside code: a pluggable database to create or unplug, with its files and manifest.
package oracle.sysman.assistants.util.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;

public class PluggableDatabaseBean
{
  public String m_pdbDBName;
  public String m_sourcePDBName;
  public String m_pdbAdminUserName;
  public String m_pdbAdminPassword;
  // null: the default folder under ORACLE_BASE
  public String m_pdbDatafileFolder;

  // 1 seed, 2 tar archive, 3 backup piece + manifest, 4 manifest, 6 clone of another PDB
  public int m_createPDBType;
  // 1 tar, 2 backup piece, 3 keep files
  public int m_pdbArchiveType;

  public String m_tarFileLocation;
  public String m_tarFileName;
  public String m_metaDataFileLocation;
  public String m_metaDataFileName;
  public String m_backupFileLocation;
  public String m_backupFileName;

  public ArrayList<CloneDataFileAttributes> m_datafiles = new ArrayList<CloneDataFileAttributes>();
  public Vector<CloneTempfileAttributes> m_tempfiles = new Vector<CloneTempfileAttributes>();
  public Vector<CloneDataFileAttributes> m_transportableDatafiles = new Vector<CloneDataFileAttributes>();

  // new file name -> the name the manifest gives
  public Map<String, String> m_datafileToSourceFileMap = new LinkedHashMap<String, String>();
  // file# -> datafile copy made by a restore
  public HashMap<String, String> m_datafileCopiesMap = new HashMap<String, String>();

  public String getName()
  {
    return m_pdbDBName;
  }

  public String getSourcePDBName()
  {
    return m_sourcePDBName;
  }

  public int getCreatePDBType()
  {
    return m_createPDBType;
  }

  public int getPDBArchiveType()
  {
    return m_pdbArchiveType;
  }

  public ArrayList<CloneDataFileAttributes> getDatafiles()
  {
    return m_datafiles;
  }

  public String getPdbDatafileFolder()
  {
    if (m_pdbDatafileFolder != null)
      return m_pdbDatafileFolder;
    String sep = File.separator;
    return "{ORACLE_BASE}" + sep + "oradata" + sep + "{DB_UNIQUE_NAME}" + sep + "{PDB_NAME}";
  }

  public Map<String, String> getDatafileToSourceFileMap()
  {
    return m_datafileToSourceFileMap;
  }

  public void setDatafileCopiesMap(HashMap<String, String> datafileCopiesMap)
  {
    m_datafileCopiesMap = datafileCopiesMap;
  }

  public boolean isMultiRmanBackup()
  {
    return m_backupFileName != null && m_backupFileName.contains("%s");
  }

  /**
   * The manifest's full name, or null when its location or name is not set.
   */
  public String getMetadataFile()
  {
    if (m_metaDataFileLocation == null || m_metaDataFileName == null)
      return null;
    if (m_metaDataFileLocation.endsWith("/") || m_metaDataFileLocation.endsWith(File.separator))
      return m_metaDataFileLocation + m_metaDataFileName;
    return m_metaDataFileLocation + File.separator + m_metaDataFileName;
  }

  public SQLGenerator getSQLGenerator(Host host)
  {
    return new SQLGenerator(this, host, null, null, false);
  }

  public SQLGenerator getSQLGenerator(Host host, String sourceFileNameConvert, String pdbFileNameConvert,
                                      boolean copyPDBFiles)
  {
    return new SQLGenerator(this, host, sourceFileNameConvert, pdbFileNameConvert, copyPDBFiles);
  }

  /**
   * The version the manifest gives; null without a readable manifest.
   */
  public String getVersion()
  {
    Document doc = readManifest();
    if (doc == null)
      return null;
    NodeList versions = doc.getElementsByTagName("version");
    if (versions.getLength() == 0)
      return null;
    return versions.item(0).getTextContent().trim();
  }

  /**
   * Manifest file number -> path, for the files that are not TEMPORARY.
   */
  public HashMap<String, String> getDatafileIDNameMapFromMDFile()
  {
    HashMap<String, String> idNameMap = new HashMap<String, String>();
    Document doc = readManifest();
    if (doc == null)
      return idNameMap;

    NodeList files = doc.getElementsByTagName("file");
    for (int i = 0; i < files.getLength(); i++)
    {
      Element file = (Element) files.item(i);
      String contents = file.getElementsByTagName("contents").item(0).getTextContent().trim();
      if (contents.equalsIgnoreCase("TEMPORARY"))
        continue;
      idNameMap.put(file.getElementsByTagName("fileno").item(0).getTextContent().trim(),
                    file.getElementsByTagName("path").item(0).getTextContent().trim());
    }
    return idNameMap;
  }

  // the parsed manifest, or null when there is none or it cannot be read
  private Document readManifest()
  {
    String file = getMetadataFile();
    if (file == null || !new File(file).exists())
      return null;
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      Trace.out("Unable to read manifest " + file, e);
      return null;
    }
  }
}
