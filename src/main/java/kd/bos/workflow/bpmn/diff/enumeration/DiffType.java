/*
 * Selects which document format a diff works on: JSON or XML.
 */
package kd.bos.workflow.bpmn.diff.enumeration;

public enum DiffType {
    
    JSON,
    
    XML;

}
