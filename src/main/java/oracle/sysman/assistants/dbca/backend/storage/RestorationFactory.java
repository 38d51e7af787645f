/*
 * Picks the file restorer for a plug operation from the PDB bean's create type. Types 1, 5 and 6
 * get a source-PDB restorer, 2 a tar restorer, 3 an RMAN restorer and 4 an XML restorer. Any other
 * value is only traced and null is returned, so callers must check for null.
 */
package oracle.sysman.assistants.dbca.backend.storage;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.dbca.backend.Host;
import oracle.sysman.assistants.util.storage.PluggableDatabaseBean;

public class RestorationFactory {
  
  public static FileRestorer getRestorer(Host host){
  FileRestorer restorer = null;
  PluggableDatabaseBean pdbStorageAttr = host.getDBStorageAtributes().getPluggableDatabaseBean();
  switch(pdbStorageAttr.getCreatePDBType()){
    case 1:
    case 5:
    case 6:
      Trace.out("Performing pdb restore");
      restorer = new SourcePDBRestorer(host);
    break;
    case 2:
      Trace.out("Performing Tar restore");
      restorer = new TarFileRestorer(host);
        break;
    case 3:
      Trace.out("Performing Rman restore");
      restorer = new RmanFileRestorer(host);
        break;
    case 4:
      Trace.out("Performing XML file restore");
      restorer = new XMLFileRestorer(host);
       break;
    default:
      Trace.out("Not a valid Plug DB operation specified. No restoration done");
       break;
  }
    return restorer;
  }
  }
