/*
 * Wraps PreComputorHelper.getAfterPreComputorRecordItem as a command. The constructors capture the
 * process instance, definition, business object and current node id, plus an optional decision
 * option. execute passes these, together with the command context, to the helper and returns the
 * helper's map unchanged.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取节点执行结束后虚拟SDK 执行记录
 *
 */
public class GetAfterPreComputorRecordCmd implements Command<Map<String,Object>> {

    private Long processInstanceId;

    private Long processDefinitionId;

    private String currentNodeId;

    private DynamicObject dynamicObject;

    /**
     * The four-argument constructor leaves this null, and it is then passed to the helper as null.
     */
    private DecisionOption decisionOption;


    public GetAfterPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId, DynamicObject dynamicObject,String currentNodeId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.currentNodeId = currentNodeId;
        this.dynamicObject = dynamicObject;
    }

    public GetAfterPreComputorRecordCmd(Long processInstanceId, Long processDefinitionId, DynamicObject dynamicObject,String currentNodeId,DecisionOption decisionOption) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.currentNodeId = currentNodeId;
        this.dynamicObject = dynamicObject;
        this.decisionOption = decisionOption;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        return PreComputorHelper.getAfterPreComputorRecordItem(processInstanceId, processDefinitionId, dynamicObject,commandContext, currentNodeId,decisionOption);
    }
}
