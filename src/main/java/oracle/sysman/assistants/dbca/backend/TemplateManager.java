/*
 * Finds templates in the Oracle home's templates folder and loads one properties file into the
 * Host's storage attributes and initialization parameters. The first dot-separated part of each
 * key selects its kind (datafile, pdbfile, tempfile, redo or param), and the values are split on
 * '|'. The loop skips keys of any other kind, including the two top-level names read beforehand.
 * Properties iteration has no fixed order, so the order in which redo groups join their thread's
 * list follows the key order.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;
import oracle.sysman.assistants.util.storage.CloneDatabaseBean;
import oracle.sysman.assistants.util.storage.CloneTempfileAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;
import oracle.sysman.assistants.util.storage.RedoFile;
import oracle.sysman.assistants.util.storage.RedoLogGroupBean;

/**
 * Finds and reads templates. A template is a properties file: the source database name, the backup
 * piece prefix, datafiles, tempfiles, redo groups, the PDBs with their files and the parameters.
 */
public class TemplateManager
{
  public static final String TEMPLATES_FOLDER = "templates";

  /**
   * The owner whose attributes loadTemplate fills.
   */
  private Host m_host;

  public TemplateManager(Host host)
  {
    m_host = host;
  }

  public String getDefaultTemplateLocation()
  {
    // ORACLE_HOME in variable-marker form, resolved through the common attributes; ORACLE_HOME
    // /u01/db gives /u01/db/templates/. If resolution fails, the text is returned with its markers
    // unresolved.
    String location = CommonAttributes.getVariableWithMarkers("ORACLE_HOME") + CommonAttributes.FILE_SEPARATOR
                      + TEMPLATES_FOLDER + CommonAttributes.FILE_SEPARATOR;
    try
    {
      return m_host.getCommonAttributes().replaceVariables(location);
    }
    catch (VariableFormatException | VariableNotFoundException e)
    {
      Trace.out(e);
      return location;
    }
  }

  /**
   * Reads the template from the default location into the clone bean, the storage attributes and
   * the initialisation parameters.
   */
  public void loadTemplate(String name) throws IOException, VariableFormatException, VariableNotFoundException
  {
    Properties t = new Properties();
    // The name is appended to a folder that ends with a separator, so it is a path relative to the
    // templates folder.
    InputStream in = new FileInputStream(getDefaultTemplateLocation() + name);
    try
    {
      t.load(in);
    }
    finally
    {
      // Closed even when load throws.
      in.close();
    }
    DatabaseStorageAttributes storage = m_host.getDBStorageAtributes();
    CloneDatabaseBean clone = storage.m_cloneDatabaseBean;
    clone.m_sourceDBName = t.getProperty("sourceDBName");
    clone.m_backupPiecePrefix = t.getProperty("backupPiecePrefix");
    for (String key : t.stringPropertyNames())
    {
      String[] v = t.getProperty(key).split("\\|");
      // The limit of 3 keeps any further dots in the third part: "pdbfile.PDB1.7" gives {pdbfile,
      // PDB1, 7}. A key without a dot has one part and matches no kind, and param values have
      // their variables replaced before they are set.
      String[] k = key.split("\\.", 3);
      if (k[0].equals("datafile"))
        clone.m_datafiles.add(datafile(k[1], v));
      else if (k[0].equals("pdbfile"))
        pdb(storage, k[1]).m_datafiles.add(datafile(k[2], v));
      else if (k[0].equals("tempfile"))
      {
        CloneTempfileAttributes tf = new CloneTempfileAttributes();
        tf.m_ID = k[1];
        tf.m_conId = Integer.parseInt(v[0]);
        tf.m_tblSpace = v[1];
        tf.setName(v[2]);
        clone.m_tempfiles.add(tf);
      }
      else if (k[0].equals("redo"))
      {
        // redo.<group>=<thread>|<size MB>|<member>[|<member>...]
        RedoLogGroupBean group = new RedoLogGroupBean(Integer.parseInt(k[1]), Integer.parseInt(v[1]));
        // Members start at index 2. Each is split after its last '/', so "/u01/redo/r1.log" gives
        // the folder "/u01/redo/" and the name "r1.log"; a member without a '/' gets an empty
        // folder.
        for (int i = 2; i < v.length; i++)
        {
          int idx = v[i].lastIndexOf('/') + 1;
          group.m_redoMembers.add(new RedoFile(v[i].substring(0, idx), v[i].substring(idx)));
        }
        storage.m_redoLogGroups.put("redo" + k[1], group);
        // Appends "redo<group>" to the thread's group list by copying the existing array into a
        // longer one; groups 1 and 2 on thread 1 end as {redo1, redo2} when their keys come in
        // that order.
        String[] groups = storage.m_threadToGroupMap.get(v[0]);
        ArrayList<String> names = new ArrayList<String>();
        if (groups != null)
          for (String g : groups)
            names.add(g);
        names.add("redo" + k[1]);
        storage.m_threadToGroupMap.put(v[0], names.toArray(new String[0]));
      }
      else if (k[0].equals("param"))
        m_host.getInitParamAttributes().setParameter(k[1],
            m_host.getCommonAttributes().replaceVariables(t.getProperty(key)));
    }
  }

  // datafile.<file#>=<conId>|<tablespace>|<contents>|<path with variables>
  private static CloneDataFileAttributes datafile(String id, String[] v)
  {
    // Fields past index 3 are ignored; fewer than four fields throws
    // ArrayIndexOutOfBoundsException, and a non-numeric conId throws NumberFormatException.
    CloneDataFileAttributes df = new CloneDataFileAttributes();
    df.m_ID = id;
    df.m_conId = Integer.parseInt(v[0]);
    df.m_tblSpace = v[1];
    df.m_tblSpaceContents = v[2];
    df.setName(v[3]);
    return df;
  }

  // the template's PDB with that source PDB name, added on first use
  private static PluggableDatabaseBean pdb(DatabaseStorageAttributes storage, String name)
  {
    // Matches the source name exactly, case included, so a bean already in storage with that
    // source name is reused.
    for (PluggableDatabaseBean pdb : storage.m_pdbBeans)
      if (pdb.getSourcePDBName().equals(name))
        return pdb;
    PluggableDatabaseBean pdb = new PluggableDatabaseBean();
    pdb.m_pdbDBName = name;
    pdb.m_sourcePDBName = name;
    storage.m_pdbBeans.add(pdb);
    return pdb;
  }
}
