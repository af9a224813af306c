package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * An automatic node of a free-flow model.
 */
public class WFAutoTask extends WFFlowNode {
}
