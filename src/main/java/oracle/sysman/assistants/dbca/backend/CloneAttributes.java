/*
 * Holds the settings for creating a database from a clone template: lists of datafile, tempfile
 * and transportable datafile beans, file limits, the template file location, and the source SID
 * and credentials. validate runs the checks chosen by bit flags and shows any messages in one call
 * to the MessageHandler. Instance methods look up and rewrite file beans in the Vectors. The
 * static helpers read the Host's storage beans to build file ID to name maps, or to fill in
 * datafile names from a view. When consolidation is on they also process PDB files from templates,
 * setting the shared PDB_NAME variable before names are expanded.
 */
package oracle.sysman.assistants.dbca.backend;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.MessageHandler;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.VariableFormatException;
import oracle.sysman.assistants.util.attributes.VariableNotFoundException;
import oracle.sysman.assistants.util.step.StepSQLInterface;
import oracle.sysman.assistants.util.storage.CloneDataFileAttributes;
import oracle.sysman.assistants.util.storage.CloneDatabaseBean;
import oracle.sysman.assistants.util.storage.CloneTempfileAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

public class CloneAttributes
{
  /**
   * Appended after every selected check's result, even an empty one; the trim in validate removes
   * the separators left by checks that passed.
   */
  static final String EOL = "\n";

  /**
   * Elements are cast to CloneDataFileAttributes in the lookups below; m_tempfiles holds
   * CloneTempfileAttributes and m_transportableDatafiles holds CloneDataFileAttributes.
   */
  public Vector  m_datafiles;
  public Vector  m_controlfiles;
  public Vector  m_tempfiles;
  public Vector  m_transportableDatafiles;
  public Vector  m_redoLogGrps;

  /**
   * Defaults for these limits are set in the constructor (100, 8, 1, 16, 3).
   */
  public short   m_maxdatafiles;
  public short   m_maxinstances;
  public short   m_maxloghistory;
  public short   m_maxlogfiles;
  public short   m_maxlogmembers;

  /**
   * Joined to m_jarFileLocation in getBackupControlfileName, so the location must end with a
   * separator.
   */
  public String  m_jarFileName = "";
  /**
   * Paths added by addDownloadedJar; removeDownloadedJars deletes these files from disk.
   */
  public Vector  m_downloadedJarFiles = null;

  public boolean m_bReplace;

  /**
   * Must be non-blank; on Windows it must also be a known instance on this system (see
   * validateSID).
   */
  public String  m_sourceDB_SID;

  /**
   * Checked only for being non-blank, as is m_sysPassword.
   */
  public String  m_sysUserName;

  public String  m_sysPassword;

  public String  m_jarFileLocation;

  public String  m_sourceDBName;

  /**
   * Flags are single bits (1, 2, 4), so VALIDATE_ALL is 7 and VALIDATE_ALL_DBA_USER is 5, which
   * skips the user name and password check.
   */
  public static int VALIDATE_SID = 1;

  public static int VALIDATE_USER_NAME_PASSWORD = VALIDATE_SID << 1;

  public static int VALIDATE_DATAFILE_LOC = VALIDATE_USER_NAME_PASSWORD << 1;

  public static int VALIDATE_ALL = VALIDATE_SID | VALIDATE_USER_NAME_PASSWORD | VALIDATE_DATAFILE_LOC;

  public static int VALIDATE_ALL_DBA_USER = VALIDATE_SID | VALIDATE_DATAFILE_LOC;

  public boolean m_bInstall;

  public CloneAttributes()
  {
    m_datafiles = new Vector();
    m_controlfiles = new Vector();
    m_tempfiles = new Vector();
    m_redoLogGrps = new Vector();
    m_transportableDatafiles = new Vector();
    m_downloadedJarFiles = new Vector(2);

    m_maxdatafiles = 100;
    m_maxinstances = 8;
    m_maxloghistory = 1;
    m_maxlogfiles = 16;
    m_maxlogmembers = 3;

    // Starts with the "{ORACLE_HOME}" placeholder and ends with a separator so a file name can be
    // appended directly.
    m_jarFileLocation = "{ORACLE_HOME}" +
                        CommonAttributes.FILE_SEPARATOR + TemplateManager.TEMPLATES_FOLDER + CommonAttributes.FILE_SEPARATOR;
 }

  /**
   * Only spaces are replaced; for example "General Purpose" gives "General_Purpose.dfb". A null
   * name throws NullPointerException.
   */
  public static String getJarFileName(String templateName)
  {
    return templateName.replace(' ', '_') + ".dfb";
  }

  public boolean validate(MessageHandler erroHandler)
  {
    return validate(CloneAttributes.VALIDATE_ALL, erroHandler);
  }

  /**
   * Each selected check returns "" when it passes or a message when it fails, and the results are
   * joined with EOL. For example, items = 5 runs the SID and location checks; if only the location
   * is missing, msg is "\n<location message>\n", which is non-empty after trim, so it is shown and
   * false is returned.
   */
  public boolean validate(int items, MessageHandler erroHandler)
  {
    StringBuffer msg = new StringBuffer();

    // validating SID
    if (checkItemIncluded(items, VALIDATE_SID))
      msg.append(validateSID() + EOL);

    // validating user name and password
    if (checkItemIncluded(items, VALIDATE_USER_NAME_PASSWORD))
      msg.append(validateCrediantials(erroHandler) + EOL);

    // validating data files location
    if (checkItemIncluded(items, VALIDATE_DATAFILE_LOC))
      msg.append(validateDatafileLoc() + EOL);

    // return message
    if (msg.toString().trim().length() != 0)
    {
      // Every failing message is shown together in a single call, so the user sees all problems at
      // once.
      erroHandler.showMessage(msg.toString());
      return false;
    }
    else
    {
      return true;
    }

  }

  /**
   * A bitwise test that works because every flag is positive. For example, allItems 5 and item 2
   * give 0, so the credentials check is skipped.
   */
  private boolean checkItemIncluded(int allItems, int item)
  {
    return ((allItems & item) > 0);
  }

  /**
   * Returns only the first failure: with both values blank, just the user name message comes back.
   * Whitespace-only values count as empty.
   */
  private String validateCrediantials(MessageHandler erroHandler)
  {

    ResourceBundle rbundle = BackendResource.getBackendResource().getMessageResource();
    //check to see if we have user name
    if (m_sysUserName == null || m_sysUserName.trim().equals(""))
      return rbundle.getString("USER_NAME_EMPTY");

     //check to see if we have password
    if (m_sysPassword == null || m_sysPassword.trim().equals(""))
      return rbundle.getString("PASSWORD_EMPTY");


    
    return "";
  }

  /**
   * Only checks that some location text is given; it does not check that the folder exists.
   */
  private String validateDatafileLoc()
  {
    // check that a location is given
    if (m_jarFileLocation == null || m_jarFileLocation.trim().equals(""))
    {
      ResourceBundle rbundle = BackendResource.getBackendResource().getMessageResource();

      return rbundle.getString("CLONE_JAR_LOCATION_EMPTY");
    }
    else
    {
      return "";
    }

  }

  /**
   * The blank check runs on every platform. The lookup of the SID among the instances of the
   * ORACLE_HOME system property runs only on Windows, so elsewhere any non-blank SID passes.
   */
  private String validateSID()
  {
    ResourceBundle rbundle = BackendResource.getBackendResource().getMessageResource();

    if (m_sourceDB_SID == null || m_sourceDB_SID.trim().equals(""))
      return rbundle.getString("SID_EMPTY");

    try
    {
      if (!OsUtilsBase.isWindows())
        return "";

        
      // lets find out that the SID given is valid SID on this system or not
      InstanceEntryManipulator insanceEntryObj =InstanceEntryManager
                         .getInstanceEntryManipulator(System.getProperty("ORACLE_HOME"));


      if (insanceEntryObj.isSIDPresent(m_sourceDB_SID))
      {
        return "";
      }
      else
      {
        String[] values = new String[1];
        values[0] = m_sourceDB_SID;
        // The SID is passed as the only format argument of the message.
        return MessageFormat.format(rbundle.getString("SID_DOES_NOT_EXIST"),
            (Object[]) values);
      }

    }
    catch (InstanceAccessException e)
    {
      // the SID cannot be checked; accept it
      return "";
    }
 
  }

  /**
   * Only parses the text. No connection is made, so a plain path without a scheme, such as
   * "/tmp/a.dfb", returns false, while a well-formed URL to a missing resource returns true.
   */
  public static boolean isURL(String file)
  {
    try
    {
      new URL(file);
      return true;
    }
    catch (MalformedURLException ex)
    {
      return false;
    }

  }

  /**
   * Counts a resource as present only when its content length is known. A length of -1 (unknown)
   * gives false even if the resource can be read, and any exception, including a malformed URL or
   * an IO failure, also gives false.
   */
  public static boolean doesURLResouceExist(String resource)
  {
    try
    {
      URL url = new URL(resource);
      URLConnection conn = url.openConnection();
      try
      {
        if (conn.getContentLength() != -1)
          return true;
        else
          return false;
      }
      finally
      {
        // release the socket or file that reading the length opened
        if (conn instanceof HttpURLConnection)
          ((HttpURLConnection) conn).disconnect();
        else
        {
          try
          {
            // For non-HTTP connections, such as file URLs, the stream is opened and closed here so
            // the underlying file handle is released.
            conn.getInputStream().close();
          }
          catch (IOException ex)
          {
            // nothing was opened
          }
        }
      }
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Relies on the Vector created in the constructor.
   */
  public void addDownloadedJar(String jarFile)
  {
    m_downloadedJarFiles.addElement(jarFile);
  }

  /**
   * Deletes each listed file that still exists and ignores the result of delete. The list is then
   * cleared, so a second call deletes nothing.
   */
  public void removeDownloadedJars()
  {

    if (m_downloadedJarFiles == null)
      return;

    for (int i = 0; i < m_downloadedJarFiles.size(); i++)
    {
      File file = new File((String) m_downloadedJarFiles.elementAt(i));
      if (file.exists())
        file.delete();

    }
    m_downloadedJarFiles.clear();
  }

/**
 * Names come back in first-seen order with duplicates removed by a case-sensitive contains. For
 * example, tablespaces SYSTEM, USERS, SYSTEM give [SYSTEM, USERS], but "users" and "USERS" would
 * both be kept.
 */
public String[] getTablespaceNames()
{
  Vector<String> tbsVec = new Vector<String>(m_datafiles.size());

  // collect each tablespace name once
  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes dfAttr = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);
    if (!tbsVec.contains(dfAttr.m_tblSpace))
      tbsVec.addElement(dfAttr.m_tblSpace);
  }
  Trace.out("TBS names=" + tbsVec.toString());
  String[] tbsNames = new String[tbsVec.size()];
  tbsVec.copyInto(tbsNames);
  return tbsNames;
}

/**
 * Matches the tablespace case-insensitively and keeps list order. Returns an empty array when
 * nothing matches; a null tbsName throws NullPointerException.
 */
public CloneDataFileAttributes[]
getDatafileAttributes(String tbsName)
{

  Vector<CloneDataFileAttributes> dfAttrVec = new Vector(
      m_datafiles.size());

  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes dfAttr = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);

    if (tbsName.equalsIgnoreCase(dfAttr.m_tblSpace))
    {
      dfAttrVec.addElement(dfAttr);
    }
  }
  CloneDataFileAttributes[] attrs = new CloneDataFileAttributes[dfAttrVec
      .size()];
  dfAttrVec.copyInto(attrs);
  return attrs;
}

/**
 * Returns the first bean whose ID matches case-insensitively, or null when none does.
 */
public CloneDataFileAttributes getDatafileAttributesById(String id)
{
  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes dfAttr = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);

    if (id.equalsIgnoreCase(dfAttr.m_ID))
    {
      return dfAttr;
    }
  }
  return null;
}

/**
 * Every element whose tablespace and ID both equal the given bean's (case-sensitive) is replaced
 * by that object. If none match, nothing is added and the list is unchanged.
 */
public void setDatafileAttributes(CloneDataFileAttributes dfAttr)
{

  // Usually there is only one, but just incase
  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes attr = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);

    if (attr.m_tblSpace.equals(dfAttr.m_tblSpace) &&
        attr.m_ID.equals(dfAttr.m_ID))
      m_datafiles.setElementAt(dfAttr, i);
  }
}

/**
 * Same first-seen, case-sensitive de-duplication as getTablespaceNames, over the tempfiles.
 */
public String[] getTempTablespaceNames()
{
  Vector<String> tbsVec = new Vector<String>(m_tempfiles.size());

  // collect each tablespace name once
  for (int i = 0; i < m_tempfiles.size(); i++)
  {
    CloneTempfileAttributes tfAttr = (CloneTempfileAttributes) m_tempfiles
        .elementAt(i);
    if (!tbsVec.contains(tfAttr.m_tblSpace))
      tbsVec.addElement(tfAttr.m_tblSpace);
  }
  Trace.out("TBS names=" + tbsVec.toString());
  String[] tbsNames = new String[tbsVec.size()];
  tbsVec.copyInto(tbsNames);
  return tbsNames;
}

/**
 * Case-insensitive tablespace match over the tempfiles; returns an empty array when none match.
 */
public CloneTempfileAttributes[]
getTempfileAttributes(String tbsName)
{
  Vector<CloneTempfileAttributes> tfAttrVec = new Vector<CloneTempfileAttributes>(
      m_tempfiles.size());

  for (int i = 0; i < m_tempfiles.size(); i++)
  {
    CloneTempfileAttributes tfAttr = (CloneTempfileAttributes) m_tempfiles
        .elementAt(i);

    if (tbsName.equalsIgnoreCase(tfAttr.m_tblSpace))
      tfAttrVec.addElement(tfAttr);
  }
  CloneTempfileAttributes[] attrs = new CloneTempfileAttributes[tfAttrVec.size()];
  tfAttrVec.copyInto(attrs);
  return attrs;
}

/**
 * Replaces matching tempfile beans in place and never adds one; the match is on tablespace and ID,
 * both case-sensitive.
 */
public void setTempfileAttributes(CloneTempfileAttributes tfAttr)
{
  // Usually there is only one, but just incase
  for (int i = 0; i < m_tempfiles.size(); i++)
  {
    CloneTempfileAttributes attr = (CloneTempfileAttributes) m_tempfiles
        .elementAt(i);

    if (attr.m_tblSpace.equals(tfAttr.m_tblSpace) &&
        attr.m_ID.equals(tfAttr.m_ID))
      m_tempfiles.setElementAt(tfAttr, i);
  }
}

/**
 * Same de-duplication as getTablespaceNames, over the transportable datafiles.
 */
public String[] getTransportableTablespaceNames()
{
  Vector<String> tbsVec = new Vector<String>(
      m_transportableDatafiles.size());

  // collect each tablespace name once
  for (int i = 0; i < m_transportableDatafiles.size(); i++)
  {
    CloneDataFileAttributes dfAttr = (CloneDataFileAttributes) m_transportableDatafiles
        .elementAt(i);
    if (!tbsVec.contains(dfAttr.m_tblSpace))
      tbsVec.addElement(dfAttr.m_tblSpace);
  }
  Trace.out("TBS names=" + tbsVec.toString());
  String[] tbsNames = new String[tbsVec.size()];
  tbsVec.copyInto(tbsNames);
  return tbsNames;
}

/**
 * Case-insensitive tablespace match over the transportable datafiles, in list order.
 */
public CloneDataFileAttributes[]
getTransportableDatafileAttributes(String tbsName)
{
  Vector<CloneDataFileAttributes>   dfAttrVec = new Vector<CloneDataFileAttributes>(   m_transportableDatafiles.size());

  for (int i = 0; i < m_transportableDatafiles.size(); i++)
  {
    CloneDataFileAttributes dfAttr = (CloneDataFileAttributes) m_transportableDatafiles
        .elementAt(i);

    if (tbsName.equalsIgnoreCase(dfAttr.m_tblSpace))
    {
      dfAttrVec.addElement(dfAttr);
    }
  }
  CloneDataFileAttributes[] attrs = new CloneDataFileAttributes[dfAttrVec
      .size()];
  dfAttrVec.copyInto(attrs);
  return attrs;
}

/**
 * Replaces matching transportable beans in place; a bean with no match is not added.
 */
public void setTransportableDatafileAttributes(CloneDataFileAttributes dfAttr)
{
  // Usually there is only one, but just incase
  for (int i = 0; i < m_transportableDatafiles.size(); i++)
  {
    CloneDataFileAttributes attr = (CloneDataFileAttributes) m_transportableDatafiles
        .elementAt(i);

    if (attr.m_tblSpace.equals(dfAttr.m_tblSpace) &&
        attr.m_ID.equals(dfAttr.m_ID))
      m_transportableDatafiles.setElementAt(dfAttr, i);
  }
}

/**
 * Searches datafiles first, then tempfiles, by exact name. Transportable datafiles are not
 * searched; null is returned when nothing matches.
 */
public String getTablespaceName(String datafile)
{
  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes attr = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);
    if (attr.getName().equals(datafile))
      return attr.m_tblSpace;
  }
  for (int i = 0; i < m_tempfiles.size(); i++)
  {
    CloneTempfileAttributes attr = (CloneTempfileAttributes) m_tempfiles
        .elementAt(i);
    if (attr.getName().equals(datafile))
      return attr.m_tblSpace;
  }
  return null;
}

/**
 * Overwrites the path of every bean in all three lists with filepath. When storageType is 1, "/",
 * the marked DB_UNIQUE_NAME variable and "/" are appended. Blank names get a default built from
 * the position in that bean's own list: the third datafile, in tablespace USERS, becomes
 * "USERS03.dbf", but the eleventh becomes "USERS011.dbf", since "0" is always inserted.
 */
public void updateCloneAttributes(int storageType, String filepath)
{
  for (int i = 0; i < m_datafiles.size(); i++)
  {
    CloneDataFileAttributes datafile = (CloneDataFileAttributes) m_datafiles
        .elementAt(i);
    datafile.m_filepath = filepath;
    if (storageType == 1)
      datafile.m_filepath +=
        "/" + 
        CommonAttributes.getVariableWithMarkers("DB_UNIQUE_NAME") +
        "/";
    if (datafile.m_name == null || datafile.m_name.trim().length() == 0)
      datafile.m_name = datafile.m_tblSpace + "0" + (i + 1) + ".dbf";
  }
  for (int i = 0; i < m_tempfiles.size(); i++)
  {
    CloneTempfileAttributes tempfile = (CloneTempfileAttributes) m_tempfiles
        .elementAt(i);
    tempfile.m_filepath = filepath;
    if (storageType == 1)
      tempfile.m_filepath +=
        "/" + 
        CommonAttributes.getVariableWithMarkers("DB_UNIQUE_NAME") +
        "/";
    if (tempfile.m_name == null || tempfile.m_name.trim().length() == 0)
      tempfile.m_name = tempfile.m_tblSpace + "0" + (i + 1) + ".dbf";
  }

  Trace.out("See for any transportable datafiles");
  for (int i = 0; i < m_transportableDatafiles.size(); i++)
  {
    Trace.out("***there are some transp datafiles.");
    CloneDataFileAttributes datafile = (CloneDataFileAttributes) m_transportableDatafiles
        .elementAt(i);
    datafile.m_filepath = filepath;
    if (storageType == 1)
      datafile.m_filepath +=
        "/" + 
        CommonAttributes.getVariableWithMarkers("DB_UNIQUE_NAME") +
        "/";
    if (datafile.m_name == null || datafile.m_name.trim().length() == 0)
      datafile.m_name = datafile.m_tblSpace + "0" + (i + 1) + ".dbf";

    Trace.out("transprotable df:=" + datafile.m_filepath +
              datafile.m_name);
  }
}


/**
 * @param filename String
 * @return String
 * @param bSize int
 */
public static String getCompressedFileName(String filename, int bSize, Host host)
{
  // A file in the default block size keeps its name. Otherwise "_<size in KB>k" goes before the
  // last dot; for example "users01.dbf" with 16384 gives "users01_16k.dbf". The name must contain
  // a dot, or substring(0, -1) throws StringIndexOutOfBoundsException.
  if (bSize == host.getInitParamAttributes().getDefaultBlockSize())
  {
    return filename;
  }
  String compressFileName = filename.substring(0, filename.lastIndexOf("."));
  compressFileName +=
      "_" + bSize / 1024 + "k" + filename.substring(filename.lastIndexOf("."));
  return compressFileName;
}

/**
 * Builds the control file path from the template path by replacing its extension. For example,
 * location "/t/" and "Gen.dfb" give "/t/Gen.ctl".
 */
public String getBackupControlfileName()
{
  String ctlName = m_jarFileLocation + m_jarFileName;

  // Remove the file extension first
  //
  int idx = ctlName.lastIndexOf(".");
  // The dot is searched over the whole path, so if the file name has no dot but a folder does, the
  // path is cut inside that folder name. A dot at index 0 is left in place.
  if (idx > 0)
    ctlName = ctlName.substring(0,idx);
  
  ctlName += ".ctl";
  
  return ctlName;
}
  
  /**
   * This function returns the map of ID to name for all tempfiles
   * ID is the key to the map
   *
   * @param host Host
   * @return HashMap
   * @throws VariableNotFoundException
   * @throws VariableFormatException
   * @throws MalformedURLException
   * @throws IOException
   * @throws InterruptedException
   */
  public static  HashMap<String, String> getTempfileIdNameMapping(Host host) throws VariableNotFoundException,
      VariableFormatException, MalformedURLException, IOException, InterruptedException
  {

    HashMap<String, String> datafileIdNameMap = new HashMap<String, String>();

    // With consolidation on, PDB temp files are put in the map first; a CDB tempfile with the same
    // ID, added below, then overwrites that entry.
    boolean enableCDB = host.getCommonAttributes().isEnableDBConsolidation();

    if(enableCDB){
      addPDBTempFilesToDatafileIdNameMap(host, datafileIdNameMap);
    }
    
    for (CloneTempfileAttributes attr :host.getDBStorageAtributes().getCloneDatabaseBean().getTempFiles())
    {


      if (attr == null)
      {
        Trace.out("ERROR: can't file tempfile");
        continue;
      }
      // Only tempfiles of the root containers (m_conId 0 or 1) are taken from the clone bean; PDB
      // tempfiles come only from the template PDBs added above.
      if(attr.m_conId >1)
      {
        Trace.out("Skipping pdb tempfiles");
        continue;
      }
      String name = attr.getName();
      // Expands variables in the name, so a missing or badly formatted variable throws out of this
      // method and no map is returned.
      name = host.getCommonAttributes().replaceVariables(name);

      datafileIdNameMap.put(attr.m_ID, name);
      Trace.out("newname for tempfile " + name);
    }

    return datafileIdNameMap;
  }

  /**
   * This function returns the map of ID to name for all datafiles
   * ID is the key to the map
   *
   * @param host Host
   * @return HashMap
   * @throws VariableNotFoundException
   * @throws VariableFormatException
   * @throws MalformedURLException
   * @throws IOException
   * @throws InterruptedException
   */
  public static HashMap<String, String> getDatafileIdNameMapping(Host host) throws VariableNotFoundException,
  VariableFormatException, MalformedURLException, IOException, InterruptedException
  {

    HashMap<String, String> datafileIdNameMap = new HashMap<String, String>();

    boolean enableCDB = host.getCommonAttributes().isEnableDBConsolidation();

    CloneDatabaseBean clonDBBean = host.getDBStorageAtributes().getCloneDatabaseBean();

    List<CloneDataFileAttributes> datafiles = new ArrayList<CloneDataFileAttributes>();

    // Uses a fresh list, so adding the PDB datafiles does not change the clone bean's own list.
    datafiles.addAll(clonDBBean.getDatafiles());

    if(enableCDB){
      // The temporary files are left out, and this call also rewrites each PDB datafile bean's
      // name in place with variables expanded.
      datafiles.addAll(getPDBDatafilesIfPresentInTemplate(host, false));
    }
    
    for (CloneDataFileAttributes attr :datafiles)
    {

      if (attr == null)
      {
        Trace.out("ERROR: can't file datafile");
        continue;
      }

      // without consolidation, datafiles of pluggable databases are left out
      if(!enableCDB && attr.m_conId >1)
      {
        Trace.out("Skipping pdb datafiles");
        continue;
      }
      
      // Cloned datafiles get no entry at all, unlike the OMF case below, where the ID is present
      // with a null value.
      if(attr.isCloned())
      {
        Trace.out("Skipping clone datafile " + attr.getName() + " : " + attr.m_ID);
        continue;
      }

      String name = attr.getName();
      // Variables are expanded before the OMF check, so a bad variable throws even when the name
      // would not be used.
      name = host.getCommonAttributes().replaceVariables(name);
      if (host.getInitParamAttributes().isOMFMode() )
      {
        // In OMF mode every kept ID maps to null, so containsKey is true while get returns null.
        datafileIdNameMap.put(attr.m_ID, null);
        Trace.out("newname for datafile is  null for OMF mode");
        Trace.out("ID:" + attr.m_ID + "Name:" + name);
        continue;
      }

      datafileIdNameMap.put(attr.m_ID, name);
      Trace.out("newname for datafile " + name + " ID:" + attr.m_ID);
    }

    return datafileIdNameMap;
  }

  /**
   * Returns the datafiles of the PDBs that come from a template, that is, PDBs
   * with a source PDB name. Variables in the file names are expanded with the
   * PDB folder name of each PDB.
   *
   * @param host Host
   * @param includeTempDatafiles whether datafiles of temporary tablespaces are included
   * @return the PDB datafiles
   * @throws VariableNotFoundException 
   * @throws VariableFormatException 
   */
  public static List<CloneDataFileAttributes> getPDBDatafilesIfPresentInTemplate(Host host, boolean includeTempDatafiles) throws VariableFormatException, VariableNotFoundException
  {
    // Uses the PDB bean list and the CommonAttributes shared with the Host, so setting PDB_NAME
    // here changes what later replaceVariables calls produce. The variable stays set to the last
    // template PDB's folder after return.
    DatabaseStorageAttributes dbStorageAttribute = host.getDBStorageAtributes();
    CommonAttributes comnAtr = host.getCommonAttributes();
    List<CloneDataFileAttributes> datafiles = new ArrayList<CloneDataFileAttributes>();

    List<PluggableDatabaseBean> pdbsList = dbStorageAttribute.getPdbBeanList();
    if (pdbsList != null && !pdbsList.isEmpty() ){

      for(PluggableDatabaseBean pdb : pdbsList){

        if(isPDBFromTemplate(pdb)){

          // Set the PDB file folder name first
          comnAtr.setVariable("PDB_NAME", host.getPDBFolderNameForPDBName(pdb));

          ArrayList<CloneDataFileAttributes> cloneDatafiles = pdb.getDatafiles();
          // A PDB with a null or empty datafile list adds nothing.
          if(cloneDatafiles !=null && !cloneDatafiles.isEmpty()){
            for(Iterator<CloneDataFileAttributes> it = cloneDatafiles.iterator(); it.hasNext();){
              CloneDataFileAttributes clDAttr = it.next();

              // m_tblSpaceContents must be non-null here, or equalsIgnoreCase throws.
              if(clDAttr.m_tblSpaceContents.equalsIgnoreCase("TEMPORARY") && !includeTempDatafiles){
                continue;
              }
              // The bean is renamed in place. A second call sees names that are already expanded,
              // and the same bean objects are returned in the list.
              clDAttr.setName(comnAtr.replaceVariables(clDAttr.getName()) );
              datafiles.add(clDAttr);
            }

          }
        }
      }
    }

    return datafiles;
  }

  /**
   * Same PDB walk and PDB_NAME handling as getPDBDatafilesIfPresentInTemplate, but only TEMPORARY
   * files are taken. Each is renamed in place and mapped from its ID to the expanded name; an ID
   * already in the map is overwritten.
   */
  public static void addPDBTempFilesToDatafileIdNameMap(Host host,  HashMap<String, String> datafileIdNameMap) throws VariableFormatException, VariableNotFoundException
  {
    DatabaseStorageAttributes dbStorageAttribute = host.getDBStorageAtributes();
    CommonAttributes comnAtr = host.getCommonAttributes();

    List<PluggableDatabaseBean> pdbsList = dbStorageAttribute.getPdbBeanList();
    if (pdbsList != null && !pdbsList.isEmpty() ){

      for(PluggableDatabaseBean pdb : pdbsList){

        if(isPDBFromTemplate(pdb)){

          // Set the PDB file folder name first
          comnAtr.setVariable("PDB_NAME", host.getPDBFolderNameForPDBName(pdb));

          ArrayList<CloneDataFileAttributes> cloneDatafiles = pdb.getDatafiles();
          if(cloneDatafiles !=null && !cloneDatafiles.isEmpty()){
            for(Iterator<CloneDataFileAttributes> it = cloneDatafiles.iterator(); it.hasNext();){
              CloneDataFileAttributes clDAttr = it.next();

              if(clDAttr.m_tblSpaceContents.equalsIgnoreCase("TEMPORARY")){
                clDAttr.setName(comnAtr.replaceVariables(clDAttr.getName()) );
                String name = clDAttr.getName();
                datafileIdNameMap.put(clDAttr.m_ID, name);
                Trace.out("newname for pdb tempfile " + name);
              }
            }
          }
        }
      }
    }
  }


  /**
   * A PDB counts as coming from a template when its source PDB name is non-null and non-empty.
   */
  public static boolean isPDBFromTemplate(PluggableDatabaseBean pdb){

    return (pdb.getSourcePDBName() != null && !pdb.getSourcePDBName().isEmpty() );
  }

  /**
   * Updates the datafile names from the given datafile view.
   * In script generation mode the names are bound to column substitution variables
   * for script generation; otherwise they are queried and set directly.
   *
   * @param host Host
   * @param datafileView String
   */
  public static void setDataFileNames(Host host, String datafileView)
  {

    // Works on the clone bean's datafiles plus, with consolidation on, the non-temporary datafiles
    // of template PDBs, which are renamed by that call first.
    StepSQLInterface engine = host.getStepSQLInterface();
    DatabaseStorageAttributes dbStorageAttribut = host
                                                  .getDBStorageAtributes();
    List<CloneDataFileAttributes> datafiles = new ArrayList<CloneDataFileAttributes>();
    CloneDatabaseBean cloneDBBean = dbStorageAttribut.getCloneDatabaseBean();
    datafiles.addAll(cloneDBBean.getDatafiles());
    // Any exception, from variable expansion or SQL, ends the whole loop; the remaining beans keep
    // their names and the failure is only traced.
    try
    {
      if( host.getCommonAttributes().isEnableDBConsolidation()) {
        datafiles.addAll(getPDBDatafilesIfPresentInTemplate(host, false));
      }

      // Counts only the datafiles that are not cloned, so the script variables are numbered file0,
      // file1 and so on with no gaps.
      int i = 0;
      for (CloneDataFileAttributes datafile : datafiles)
      {

        if(datafile.isCloned())
        {
          Trace.out("Skipping datafile "+ datafile.m_name +" : "+ datafile.m_ID + " as it is cloned.");
          continue;
        }

        if (host.getCurrentMode() == Host.MODE_GENERATE_SCRIPTS)
        {
          // In script generation mode nothing is read back here: each datafile gets a SQL*Plus NEW_VALUE variable
          // file0, file1, ..., and the generated script fills it when the query runs.
          engine.executeSql("column file"+ i + " NEW_VALUE file" +i);
          datafile.setDatafileNameForScriptGen("&&file"+ i);
          // The view name and file ID are joined directly into the query text; the ID must be
          // numeric for "file# =" to match.
          engine.executeQuery("select NAME " + "file" +i+ " FROM "+ datafileView +" where file# = "+datafile.m_ID);
        }
        else
        {
          // Only the first returned row is used; an empty result leaves the bean's name unchanged.
          String[] dname = engine.executeQuery("select NAME FROM "+
                                               datafileView +" where file# = "+ datafile.m_ID);
          if (dname.length > 0) {
            Trace.out("Updated datafile name:"+ dname[0]);
            datafile.setName(dname[0]);
          }
        }
        i++;
      }
    }
    catch (Exception e)
    {
      Trace.out("exception seting datafile names in bean" + e);
    }

  }
  
  
  /**
   * Prints whether each of two template URLs is reported as present by doesURLResouceExist.
   */
  public static void main(String[] args) 
  {
    System.out.println("Exsist = http://templates-host.example/templates/Basic_DSS_DatabaseNT.dfj = "
                       + doesURLResouceExist("http://templates-host.example/templates/Basic_DSS_DatabaseNT.dfj"));
    System.out.println("Exsist = http://templates-host.example/templates/Basic_DSS_Database.dfj = "
                       + doesURLResouceExist("http://templates-host.example/templates/Basic_DSS_Database.dfj"));
  }
}
