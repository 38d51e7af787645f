// Replacement for outside code: one tempfile of a template or pluggable database (id, tablespace, path, name).
package oracle.sysman.assistants.util.storage;

public class CloneTempfileAttributes extends CloneDataFileAttributes
{
}
