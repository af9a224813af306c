/*
 * Read-only view of a named, typed value with a localized name, description and definition key.
 */
package kd.bos.workflow.engine.runtime;

public interface DataObject {

  String getName();
  
  String getLocalizedName();
  
  String getDescription();
  
  Object getValue();
  
  String getType();
  
  String getDataObjectDefinitionKey();
  
}
