// Replacement for outside code: oracle.sysman.assistants.util.step.dboption.DBOptionStep, the option steps' error lists.
package oracle.sysman.assistants.util.step.dboption;

public class DBOptionStep
{
  // not available, end of channel, invalid user or password, insufficient privileges
  public static final String[] COMMON_FATAL_ERRORS = {"ORA-01034", "ORA-03114", "ORA-01017", "ORA-01031"};
  // user or object already exists
  public static final String[] COMMON_IGNORABLE_ERRORS = {"ORA-01920", "ORA-00955"};
}
