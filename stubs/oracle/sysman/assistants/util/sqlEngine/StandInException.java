// Stand-in for the database server and its backup tool: the error it reports ("ORA-nnnnn: text" or "RMAN-nnnnn: text").
package oracle.sysman.assistants.util.sqlEngine;

public class StandInException extends Exception
{
  public StandInException(String message)
  {
    super(message);
  }
}
