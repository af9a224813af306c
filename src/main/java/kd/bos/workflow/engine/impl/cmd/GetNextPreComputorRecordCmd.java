/*
 * Looks up the next pre-computation record for a process instance. It hands the instance,
 * definition, business object and node id to PreComputorHelper.getNextPreComputorRecordItem and
 * returns that map unchanged.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取下一个计算流转节点
 */
public class GetNextPreComputorRecordCmd implements Command<Map<String, Object>> {

    private Long processInstanceId;
    private Long processDefinitionId;
    private String currentNodeId;
    private DynamicObject dynamicObject;

    /**
     * The constructor takes the business object before the node id; it only stores the four values
     * for execute.
     */
    public GetNextPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId, DynamicObject dynamicObject, String currentNodeId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.currentNodeId = currentNodeId;
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // The helper takes the command context before the node id, unlike the constructor's order,
        // so keep the arguments aligned when editing either signature.
        return PreComputorHelper.getNextPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject,
                commandContext, currentNodeId);
    }

}
