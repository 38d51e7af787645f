// Replacement for outside code: the cluster stack's stop options.
package oracle.cluster.database;

public enum StopOptions
{
  IMMEDIATE;
}
