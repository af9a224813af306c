/*
 * Base for BPMN artifact elements; every subclass must supply a clone returning an Artifact.
 */
package kd.bos.workflow.bpmn.model;

/**提供对BPMN2.0标准定义的其他工件（Artifact）类型的支持
 */
public abstract class Artifact extends BaseElement {

	private static final long serialVersionUID = 5125121402261868772L;

	@Override
	public abstract Artifact clone();

}
