/*
 * Declares fixed step ids, each pairing a name with a fully qualified class name made by prefixing
 * this package to a step class name. The private constructor means no ids beyond these constants
 * are created outside the class. getString reads a display text from the back end's message bundle
 * by key.
 */
package oracle.sysman.assistants.dbca.backend;

import oracle.sysman.assistants.util.step.StepID;

/**
 * The ids of the back end's steps.
 */
public class DBCAStepID extends StepID
{
  private static final String PKG = "oracle.sysman.assistants.dbca.backend.";

  public static final DBCAStepID SHUTDOWN_INSTANCE = new DBCAStepID("SHUTDOWN_INSTANCE", "ShutdownInstanceStep");
  public static final DBCAStepID RMAN_DUPLICATE_FROM_BACKUP_SET =
    new DBCAStepID("RMAN_DUPLICATE_FROM_BACKUP_SET", "RmanDuplicateFromBackupSetStep");
  public static final DBCAStepID PRE_DB_CONFIGURE = new DBCAStepID("PRE_DB_CONFIGURE", "PreDBConfigureStep");
  public static final DBCAStepID PDB_CONFIGURATION = new DBCAStepID("PDB_CONFIGURATION", "PDBConfigureStep");
  public static final DBCAStepID ORACLE_R_CONFIG = new DBCAStepID("ORACLE_R_CONFIG", "OracleRConfigStep");
  public static final DBCAStepID UNPLUG_DATABASE = new DBCAStepID("UNPLUG_DATABASE", "UnplugDatabaseStep");
  public static final DBCAStepID PLUG_DATABASE = new DBCAStepID("PLUG_DATABASE", "PlugDatabaseStep");

  /**
   * Example: ("PLUG_DATABASE", "PlugDatabaseStep") passes
   * "oracle.sysman.assistants.dbca.backend.PlugDatabaseStep" as the class name to StepID.
   */
  private DBCAStepID(String name, String className)
  {
    super(name, PKG + className);
  }

  /**
   * A step's display name from the message bundle.
   */
  public static String getString(String key)
  {
    // ResourceBundle.getString throws MissingResourceException when the key is absent from the
    // bundle.
    return BackendResource.getBackendResource().getMessageResource().getString(key);
  }
}
