/*
 * Keeps one shared instance that loads the back end's message bundle. Each call to
 * getMessageResource asks ResourceBundle for that bundle by its base name in the default locale.
 */
package oracle.sysman.assistants.dbca.backend;

import java.util.ResourceBundle;

/**
 * Gives the back end's message bundle.
 */
public class BackendResource
{
  private static final String BUNDLE = "oracle.sysman.assistants.dbca.backend.resource.Messages";
  private static BackendResource m_instance = new BackendResource();

  public static BackendResource getBackendResource()
  {
    return m_instance;
  }

  public ResourceBundle getMessageResource()
  {
    return ResourceBundle.getBundle(BUNDLE);
  }
}
