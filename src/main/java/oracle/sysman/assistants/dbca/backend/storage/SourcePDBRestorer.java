package oracle.sysman.assistants.dbca.backend.storage;

import java.io.File;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

/**
 * For a PDB made from the seed or another PDB the database copies the files itself; only the new
 * PDB's datafile folder is created when missing.
 */
public class SourcePDBRestorer implements FileRestorer
{
  protected Host m_host;
  protected PluggableDatabaseBean m_pluggableDatabaseBean;
  // the folder this restorer created, or null
  private File m_createdFolder = null;

  public SourcePDBRestorer(Host host)
  {
    m_host = host;
    m_pluggableDatabaseBean = host.getDBStorageAtributes().getPluggableDatabaseBean();
  }

  public void restoreFiles() throws FileRestoreException
  {
    // Only the side effect matters here: the folder is created if missing.
    getDatafileFolder();
  }

  /**
   * The PDB's datafile folder with its variables replaced, created when missing.
   */
  protected String getDatafileFolder() throws FileRestoreException
  {
    try
    {
      File folder = new File(m_host.getCommonAttributes().replaceVariables(m_pluggableDatabaseBean.getPdbDatafileFolder()));
      // Only a folder that this call creates is remembered, so cleanup never removes a folder that
      // already existed.
      if (!folder.exists())
      {
        Trace.out("Creating " + folder);
        // mkdirs also creates missing parents, but only the leaf folder is recorded, so parents it
        // made stay after cleanup.
        if (!folder.mkdirs())
          throw new FileRestoreException("Cannot create the folder " + folder);
        m_createdFolder = folder;
      }
      return folder.getPath();
    }
    catch (VariableFormatException | VariableNotFoundException e)
    {
      // Variable errors become restore failures that carry only their message.
      throw new FileRestoreException(e.getMessage());
    }
  }

  public void cleanupRestoredDirectories()
  {
    if (m_createdFolder != null)
      delete(m_createdFolder);
  }

  /**
   * Removes children before the folder itself. listFiles gives null for a plain file, which ends
   * the recursion.
   */
  private static void delete(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        delete(child);
    file.delete();
  }
}
