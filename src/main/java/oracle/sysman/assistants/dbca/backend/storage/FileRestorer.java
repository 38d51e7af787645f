package oracle.sysman.assistants.dbca.backend.storage;

/**
 * Puts the files of a new pluggable database in place before it is created.
 */
public interface FileRestorer
{
  /**
   * Throws FileRestoreException when the files cannot be put in place.
   */
  void restoreFiles() throws FileRestoreException;

  // removes the folders that the restore created
  void cleanupRestoredDirectories();
}
