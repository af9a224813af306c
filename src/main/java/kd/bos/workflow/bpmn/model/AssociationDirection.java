/*
 * Three association directions, each holding a string form such as "Both" for BOTH, read through
 * getValue.
 */
package kd.bos.workflow.bpmn.model;

public enum AssociationDirection {
  
  NONE("None"),
  
  ONE("One"),
  
  BOTH("Both");

  private String value;
  
  private AssociationDirection(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
