/*
 * Names the display state of a shared-service approval node from the latest task handle state of
 * that node. The state is replaced by "4" whenever the duration lookup for the node returns a
 * positive value.
 */
package kd.bos.workflow.engine.impl.flowchart;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class SSCApproveNodeProcessor extends CommonNodeProcessor {

    public SSCApproveNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }

    @Override
    protected String getStateName() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        String state = service.getHistoryService().getLatestTaskHandleState(this.procInstId, this.activityId);
        Long durations = GraphCodecUtils.getDurationsByFilter(this.procInstId, this.activityId);
        if (durations > 0) {
            state = "4";
        }
        return GraphCodecUtils.getSSCStateName(state);
    }
}
