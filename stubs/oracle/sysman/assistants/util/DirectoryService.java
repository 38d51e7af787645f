// Stand-in for the directory service: entries kept in {ORACLE_HOME}/dbs/standin_directory.properties.
package oracle.sysman.assistants.util;

import java.util.Properties;

import oracle.ops.mgmt.trace.Trace;

public class DirectoryService
{
  // entry names like "ORCL", "PDB1.ORCL" or "OLS:ORCL"
  public static boolean isRegistered(String entry)
  {
    return StandInFacts.load("directory").containsKey(entry);
  }

  public static void register(String entry)
  {
    Properties entries = StandInFacts.load("directory");
    entries.setProperty(entry, "registered");
    StandInFacts.save("directory", entries);
    Trace.out("Registered " + entry + " with the directory");
  }

  public static void unregister(String entry)
  {
    Properties entries = StandInFacts.load("directory");
    entries.remove(entry);
    StandInFacts.save("directory", entries);
    Trace.out("Removed " + entry + " from the directory");
  }
}
