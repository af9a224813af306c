/*
 * Resolves who submitted a process instance into a map that holds the user id under bizApplier and
 * the display name under VariableConstants.BIZAPPLIERNAME. The instance's historic variables are
 * checked first. When they yield nothing, the starter recorded on the historic instance is used
 * instead.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * 通过流程实例id来查询单据提交人
 *
 */
public class GetBizApplierInfoByProInsIdCmd implements Command<Map<String,Object>> {

    private Long processInstanceId;
    private static final String BIZAPPLIER = "bizApplier";
    public  GetBizApplierInfoByProInsIdCmd (Long processInstanceId){
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // A null id gives null, whereas an instance with no resolvable submitter gives an empty
        // map.
        if (processInstanceId == null) {
            return null;
        }
        Map<String,Object> result = new HashMap<>();
        //直接查询流程实例变量
        Map<String,String> bizApplierInfo = commandContext.getHistoricVariableInstanceEntityManager().findBizApplierInfoByProcessInstanceId(processInstanceId);
        if (bizApplierInfo == null || bizApplierInfo.isEmpty()) {
            //如果没有流程变量，取流程实例的起草人
            HistoricProcessInstanceEntity instance = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
            // The starter is used only when a start name is present, and the user id is stored as
            // a string to match the variable path.
            if (instance != null && instance.getStartName() != null) {
                result.put(BIZAPPLIER, String.valueOf(instance.getStartUserId()));
                result.put(VariableConstants.BIZAPPLIERNAME, instance.getStartName());
            }
        }else {
            String bizApplier = bizApplierInfo.get(BIZAPPLIER);
            // A bizApplier entry that is present but empty leaves the map empty and does not fall
            // back to the starter.
            if (WfUtils.isNotEmpty(bizApplier)) {
                result.put(BIZAPPLIER, bizApplier);
                // bizApplier must parse as a long, because Long.valueOf throws
                // NumberFormatException otherwise.
                result.put(VariableConstants.BIZAPPLIERNAME, WfUtils.findUserName(Long.valueOf(bizApplier)));
            }
        }
        return result;
    }
}
