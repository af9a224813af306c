/*
 * Names the three change kinds a patch operation may represent.
 */
package kd.bos.workflow.bpmn.diff.enumeration;

public enum DiffOperationType {

    ADD,

    REMOVE,

    REPLACE;

}
