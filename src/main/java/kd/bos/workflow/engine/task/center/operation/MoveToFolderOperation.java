/*
 * Files a task into a user's folder. It inserts a rule-task relation of rule type "folder", using
 * the parsed folder id as the rule id and storing the task and user ids alongside it. It has no
 * form metadata.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class MoveToFolderOperation implements ITaskCenterOperation {

    public static final String RULETYPE = "folder";

    public static final String VALUENUMBER = "folderId";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        Long taskId = (Long) params.get("taskId");
        Long userId = (Long) params.get("userId");
        // Single quotes are turned into double quotes so that input like {'folderId':'12'} parses
        // as JSON. The "params" entry must be present, or toString throws.
        String param = params.get("params").toString().replace("\'", "\"");
        Map<String,Object> paramsMap = SerializationUtils.fromJsonString(param,Map.class);
        // folderId must arrive as a string of digits. A JSON number would fail the String cast.
        String ruleId = (String) paramsMap.get(VALUENUMBER);
        RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
        relationEntity.setTaskid(taskId);
        relationEntity.setRuleid(Long.valueOf(ruleId));
        relationEntity.setRuletype(RULETYPE);
        relationEntity.setUserid(userId);
        CommandContext commandContext= Context.getCommandContext();
        // This always inserts. No existing relation for the same task, user and folder is looked
        // up first.
        commandContext.getRuleTaskRelationEntityManager().insert(relationEntity);
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        // Returning null keeps this operation out of the list built by getOperationMetas.
        return  null;
    }
}
