// Stand-in for the cluster stack: server groups, and the facts file {ORACLE_HOME}/dbs/standin_cluster.properties.
package oracle.sysman.assistants.util.hasi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.StandInFacts;

public class HAUtils
{
  private static final HAUtils m_instance = new HAUtils();

  public static HAUtils getInstance()
  {
    return m_instance;
  }

  // Removes the group from the cluster's list of server groups.
  public void deleteServerGroup(String serverGroup)
  {
    Properties facts = load();
    List<String> groups = split(facts.getProperty("servergroups"));
    groups.remove(serverGroup);
    facts.setProperty("servergroups", join(groups));
    save(facts);
    Trace.out("Deleted server group " + serverGroup);
  }

  static Properties load()
  {
    return StandInFacts.load("cluster");
  }

  static void save(Properties facts)
  {
    StandInFacts.save("cluster", facts);
  }

  // "a, b,c" -> [a, b, c]; null or blank -> []
  static List<String> split(String list)
  {
    List<String> items = new ArrayList<String>();
    if (list != null && list.trim().length() > 0)
    {
      for (String item : Arrays.asList(list.split(",")))
      {
        items.add(item.trim());
      }
    }
    return items;
  }

  static String join(List<String> items)
  {
    StringBuilder list = new StringBuilder();
    for (String item : items)
    {
      list.append(list.length() > 0 ? "," : "").append(item);
    }
    return list.toString();
  }
}
