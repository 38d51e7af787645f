// Replacement for outside code: the trace output of the tool kit.
package oracle.ops.mgmt.trace;

public class Trace
{
  // Trace lines go to standard error only with -Dtrace=true
  private static boolean isOn()
  {
    return "true".equals(System.getProperty("trace"));
  }

  public static void out(String msg)
  {
    if (isOn())
    {
      System.err.println(msg);
    }
  }

  public static void out(Throwable t)
  {
    if (isOn())
    {
      t.printStackTrace(System.err);
    }
  }

  public static void out(String msg, Throwable t)
  {
    out(msg);
    out(t);
  }
}
