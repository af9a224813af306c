/*
 * Marker interface: any flow element implementing it counts as an extensible node for
 * NodeTemplateUtil.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

public interface ISupportExtension
{
}
