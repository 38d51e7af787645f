package oracle.sysman.assistants.dbca.backend.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;

/**
 * Reads the manifest of a PDB into the bean's datafiles, each named in the new PDB's folder, and
 * maps each new name to the name the manifest gives.
 */
public class XMLFileRestorer extends SourcePDBRestorer
{
  public XMLFileRestorer(Host host)
  {
    super(host);
  }

  public void restoreFiles() throws FileRestoreException
  {
    String folder = getDatafileFolder();
    HashMap<String, String> files = m_pluggableDatabaseBean.getDatafileIDNameMapFromMDFile();
    // An empty or unreadable manifest fails before any datafile is added to the bean.
    if (files == null || files.isEmpty())
      throw new FileRestoreException("Cannot read the metadata file " + m_pluggableDatabaseBean.getMetadataFile());
    Map<String, String> sourceFiles = m_pluggableDatabaseBean.getDatafileToSourceFileMap();
    for (Map.Entry<String, String> file : files.entrySet())
    {
      CloneDataFileAttributes datafile = new CloneDataFileAttributes();
      datafile.m_ID = file.getKey();
      // Every datafile from the manifest is marked PERMANENT, whatever its tablespace.
      datafile.m_tblSpaceContents = "PERMANENT";
      // Only the file name is kept: /src/pdb/system01.dbf becomes <folder>/system01.dbf. Two
      // manifest files with the same name map to one new path, and the later one overwrites the
      // earlier entry in sourceFiles.
      datafile.setName(folder + CommonAttributes.FILE_SEPARATOR + new File(file.getValue()).getName());
      m_pluggableDatabaseBean.getDatafiles().add(datafile);
      sourceFiles.put(datafile.getName(), file.getValue());
    }
  }
}
