// Stand-in for the cluster stack: a database resource, its facts under the keys db.<unique name>.*.
package oracle.sysman.assistants.util.hasi;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.StopOptions;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.AlreadyStoppedException;
import oracle.cluster.util.CompositeOperationException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.sqlEngine.DatabaseStandIn;
import oracle.sysman.assistants.util.sqlEngine.StandInException;

public class HADatabaseUtils
{
  private String m_dbUniqueName;

  public static boolean isGridMgmtDB(String dbName)
  {
    return "_mgmtdb".equalsIgnoreCase(dbName);
  }

  public static boolean isGridMgmtDBSid(String sid)
  {
    return "-MGMTDB".equalsIgnoreCase(sid);
  }

  // A missing resource is no error here; isDataBaseExist() tells.
  public HADatabaseUtils(String dbUniqueName) throws SoftwareModuleException, NotExistsException
  {
    m_dbUniqueName = dbUniqueName;
  }

  // facts are read from the file at each call, so other writers are seen
  private String get(String fact)
  {
    return HAUtils.load().getProperty("db." + m_dbUniqueName + "." + fact);
  }

  private void set(String fact, String value)
  {
    Properties facts = HAUtils.load();
    facts.setProperty("db." + m_dbUniqueName + "." + fact, value);
    HAUtils.save(facts);
  }

  public boolean isDataBaseExist()
  {
    return get("state") != null;
  }

  public boolean isDBCentricDatabase()
  {
    return "true".equals(get("dbcentric"));
  }

  // the server group of each service
  public ArrayList<String> getServicesServergroup() throws ServerGroupException
  {
    return new ArrayList<String>(HAUtils.split(get("servergroups")));
  }

  public void deleteServices() throws DatabaseException
  {
    checkExists();
    Properties facts = HAUtils.load();
    facts.remove("db." + m_dbUniqueName + ".services");
    facts.remove("db." + m_dbUniqueName + ".servergroups");
    HAUtils.save(facts);
    Trace.out("Deleted the services of " + m_dbUniqueName);
  }

  // the nodes it runs on; none when stopped
  public String[] getRunningNodes()
  {
    List<String> nodes = isRunning() ? HAUtils.split(get("nodes")) : new ArrayList<String>();
    return nodes.toArray(new String[0]);
  }

  public String getDefaultListenerConnectString()
  {
    return "//localhost:1521/" + m_dbUniqueName;
  }

  // A resource reads running while its instance is started, also when SQL started it.
  public boolean isRunning()
  {
    if ("running".equals(get("state")))
    {
      return true;
    }
    try
    {
      return isDataBaseExist() && new DatabaseStandIn(m_dbUniqueName).isStarted();
    }
    catch (StandInException e)
    {
      Trace.out(e.getMessage());
      return false;
    }
  }

  public void stopForce() throws AlreadyStoppedException, NotExistsException, SoftwareModuleException
  {
    stopResource(true);
  }

  public void disable()
  {
    if (isDataBaseExist())
    {
      set("enabled", "false");
    }
  }

  public String[] getServicesNames() throws DatabaseException
  {
    checkExists();
    return HAUtils.split(get("services")).toArray(new String[0]);
  }

  // Returns a message only on a failure.
  public String stopService(String[] serviceNames)
  {
    Trace.out("Stopped the services of " + m_dbUniqueName);
    return null;
  }

  public boolean stop(StopOptions[] options, boolean flag) throws AlreadyStoppedException, CompositeOperationException
  {
    stopResource(false);
    return true;
  }

  // Stopping the resource shuts its instance down: the database stand-in of the unique name (the SID without -sid).
  private void stopResource(boolean abort) throws AlreadyStoppedException
  {
    if (!isRunning())
    {
      throw new AlreadyStoppedException("Database " + m_dbUniqueName + " is not running");
    }
    set("state", "stopped");
    DatabaseStandIn instance = new DatabaseStandIn(m_dbUniqueName);
    try
    {
      instance.connect(null, null, null);
      instance.sql(abort ? "shutdown abort" : "shutdown immediate");
    }
    catch (StandInException e)
    {
      Trace.out(e.getMessage());
    }
    Trace.out("Stopped database resource " + m_dbUniqueName);
  }

  private void checkExists() throws DatabaseException
  {
    if (!isDataBaseExist())
    {
      throw new DatabaseException("Database resource " + m_dbUniqueName + " does not exist");
    }
  }
}
