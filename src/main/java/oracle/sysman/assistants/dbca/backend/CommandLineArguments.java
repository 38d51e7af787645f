/*
 * Parses the program's argument array into a map from lower-cased names to values. Only names from
 * two fixed sets are accepted: flags, which are stored as "true", and named options, which take
 * the next argument as their value. Lookups lower-case the name too, so callers may use any case.
 * After parsing, the constructor copies three of the values into public fields.
 */
package oracle.sysman.assistants.dbca.backend;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The command line: -name value pairs and the operation flags, names matched ignoring case.
 */
public class CommandLineArguments
{
  // flags that take no value
  private static final HashSet<String> FLAGS = lower(new String[] {"silent", "createDatabase", "generateScripts",
      "createPluggableDatabase", "configurePluggableDatabase", "unplugDatabase", "configureDatabase",
      "deleteDatabase"});

  // names that take a value
  private static final HashSet<String> NAMES = lower(new String[] {"sourceDB", "sid", "gdbName", "templateName",
      "sysPassword", "createAsContainerDatabase", "pdbName", "pdbAdminUserName", "pdbAdminPassword", "sourcePDB",
      "createPDBFrom", "pdbArchiveFile", "pdbBackUpfile", "pdbMetadataFile", "pdbDatafileDestination",
      "fileNameConvert", "sourceFileNameConvert", "copyPDBFiles", "archiveType", "rmanParallelism",
      "maxBackupSetSizeInMB", "sysDBAUserName", "sysDBAPassword", "forceArchiveLogDeletion",
      "forceDeleteDataBackupSetAndDataCopy", "initParams", "registerWithDirService", "dirServiceType",
      "olsConfiguration", "enableOLS", "dvConfiguration", "enableDV", "dvUserName", "dvUserPassword",
      "dvAccountManagerName", "dvAccountManagerPassword", "emConfiguration", "configureOracleR", "nodelist",
      "sampleSchema"});

  /**
   * Set once from the parsed map at the end of the constructor; null when the option was not
   * given.
   */
  public String m_sourceFileNameConvert;
  public String m_pdbFileNameConvert;
  /**
   * False unless copyPDBFiles was given with the value "true", in any case.
   */
  public boolean m_copyPDBFiles;

  /**
   * Keys are lower-cased names; a name given twice keeps the last value.
   */
  private HashMap<String, String> m_values = new HashMap<String, String>();

  /**
   * @throws IllegalArgumentException for an unknown name or a missing value
   */
  public CommandLineArguments(String[] args)
  {
    // i moves on by an extra one when a named option takes its value, so a value is never read as
    // a name. Example: {"-sid","orcl","-silent"} stores sid=orcl, then silent=true.
    for (int i = 0; i < args.length; i++)
    {
      // Any token at a name position that lacks a leading dash is rejected, including a stray
      // token after a flag.
      if (!args[i].startsWith("-"))
        throw new IllegalArgumentException("Unexpected argument " + args[i]);
      // Example: "-GDBNAME" becomes "gdbname", which matches the lower-cased set entry.
      String name = args[i].substring(1).toLowerCase();
      // A flag takes no value, so the following token is parsed as the next name. A named option
      // in the last position has no value and falls through to the exception, as does an unknown
      // name.
      if (FLAGS.contains(name))
        m_values.put(name, "true");
      else if (NAMES.contains(name) && i + 1 < args.length)
        m_values.put(name, args[++i]);
      else
        throw new IllegalArgumentException("Unknown argument or missing value: " + args[i]);
    }
    // Read after the loop, so these fields see the final value of each repeated name.
    m_sourceFileNameConvert = get("sourceFileNameConvert");
    m_pdbFileNameConvert = get("fileNameConvert");
    m_copyPDBFiles = isTrue("copyPDBFiles");
  }

  /**
   * Lower-cases the names so set lookups match the lower-cased parsed names.
   */
  private static HashSet<String> lower(String[] names)
  {
    HashSet<String> set = new HashSet<String>();
    for (String name : names)
      set.add(name.toLowerCase());
    return set;
  }

  public String get(String name)
  {
    return m_values.get(name.toLowerCase());
  }

  /**
   * Only the text "true", in any case, counts; an absent name or any other value gives false.
   */
  public boolean isTrue(String name)
  {
    return "true".equalsIgnoreCase(get(name));
  }

  public boolean isForceArchiveLogDeletion()
  {
    return isTrue("forceArchiveLogDeletion");
  }

  public boolean isForceDeleteDataBackupSetAndDataCopy()
  {
    return isTrue("forceDeleteDataBackupSetAndDataCopy");
  }

  public boolean isConfigureOracleR()
  {
    return isTrue("configureOracleR");
  }

  public String getParallelism()
  {
    return get("rmanParallelism");
  }

  public String getMaxSetSize()
  {
    return get("maxBackupSetSizeInMB");
  }
}
