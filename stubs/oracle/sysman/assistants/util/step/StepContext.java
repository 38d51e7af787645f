// Replacement for outside code: oracle.sysman.assistants.util.step.StepContext, what a step runs in.
package oracle.sysman.assistants.util.step;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.InitParamAttributes;
import oracle.sysman.assistants.util.storage.DatabaseStorageAttributes;

public interface StepContext
{
  CommonAttributes getCommonAttributes();
  DatabaseStorageAttributes getDBStorageAtributes();
  InitParamAttributes getInitParamAttributes();
  StepSQLInterface getStepSQLInterface();
  StepErrorHandler getStepErrorHandler();
  boolean isDSRegistered();
  boolean isDSRegistrationSelected();
  String getDSType();
  void setConfigureOLSOID(boolean configure);
  boolean isConfigureOLSOID();
  String getTWOTaskString(String serviceName);
  // folder of the step logs, spools and generated scripts
  String getLoggingFolder();
  // adds a share, in percent of the whole operation, to its progress
  void addProgress(double percent);
}
