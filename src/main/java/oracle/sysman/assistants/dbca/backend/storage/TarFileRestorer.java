package oracle.sysman.assistants.dbca.backend.storage;

import java.io.File;
import java.io.IOException;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.TarUtil;
import oracle.sysman.assistants.util.attributes.CommonAttributes;

/**
 * Extracts a PDB's tar archive into its datafile folder, points the bean's manifest at the extracted
 * XML and maps the manifest's file names to the extracted files.
 */
public class TarFileRestorer extends XMLFileRestorer
{
  public TarFileRestorer(Host host)
  {
    super(host);
  }

  public void restoreFiles() throws FileRestoreException
  {
    // The folder must exist before extraction, since it is the archive's target.
    String folder = getDatafileFolder();
    String tarFile = m_pluggableDatabaseBean.m_tarFileLocation + CommonAttributes.FILE_SEPARATOR
                     + m_pluggableDatabaseBean.m_tarFileName;
    try
    {
      for (String file : new TarUtil().extractTarGz(tarFile, folder))
      {
        Trace.out("extracted " + file);
        // If the archive holds several XML files, the last one extracted becomes the manifest.
        if (file.endsWith(".xml"))
        {
          m_pluggableDatabaseBean.m_metaDataFileLocation = folder;
          m_pluggableDatabaseBean.m_metaDataFileName = new File(file).getName();
        }
      }
    }
    catch (IOException e)
    {
      throw new FileRestoreException(e.getMessage());
    }
    // Must run after the manifest fields are set, so the parent reads the extracted XML. Its
    // second getDatafileFolder call finds the folder already there and leaves the recorded folder
    // as is.
    super.restoreFiles();
  }
}
