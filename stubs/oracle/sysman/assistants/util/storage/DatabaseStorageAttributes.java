// Replacement for outside code: the storage layout of the database (clone bean, PDBs, redo groups).
package oracle.sysman.assistants.util.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DatabaseStorageAttributes
{
  public CloneDatabaseBean m_cloneDatabaseBean = new CloneDatabaseBean();
  // PDBs being created
  public ArrayList<PluggableDatabaseBean> m_pdbBeans = new ArrayList<PluggableDatabaseBean>();
  // the PDB the operation works on
  public PluggableDatabaseBean m_pluggableDatabaseBean;
  // group name -> group
  public LinkedHashMap<String, RedoLogGroupBean> m_redoLogGroups = new LinkedHashMap<String, RedoLogGroupBean>();
  // thread number -> group names
  public HashMap<String, String[]> m_threadToGroupMap = new HashMap<String, String[]>();
  // the datafiles lie in a disk group (set by Verifier)
  public boolean m_asmStorage;

  public CloneDatabaseBean getCloneDatabaseBean()
  {
    return m_cloneDatabaseBean;
  }

  public List<PluggableDatabaseBean> getPdbBeanList()
  {
    return m_pdbBeans;
  }

  public int getPdbCount()
  {
    return m_pdbBeans.size();
  }

  public PluggableDatabaseBean getPluggableDatabaseBean()
  {
    return m_pluggableDatabaseBean;
  }

  public HashMap<String, String[]> getThreadToGroupMap()
  {
    return m_threadToGroupMap;
  }

  public RedoLogGroupBean getRedoLogBean(String name)
  {
    return m_redoLogGroups.get(name);
  }

  public Collection<RedoLogGroupBean> getRedoLogGroups()
  {
    return m_redoLogGroups.values();
  }
}
