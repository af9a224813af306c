/*
 * Sets a user's priority mark on a task. The chosen mark id is mapped to a numeric priority. That
 * priority is written to the user's first participant identity link and to its historic copy. It
 * is also recorded on the user's "priority" rule-task relation, which is updated if it exists or
 * inserted if not. getOperationMeta lists the current request user's "priority" marks as enum
 * items under "levelId", the key execute reads back.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class SetTaskLevelOperation implements ITaskCenterOperation{

    public static final String RULETYPE = "priority";

    public static final String VALUENUMBER = "levelId";

    //紧急
    public static final  Long URGENCY = 234356994822124545L;
    //重要
    public static final  Long IMPORTANT = 234356998068515840L;


    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        Long taskId = (Long) params.get("taskId");
        Long userId = (Long) params.get("userId");
        Long taskRuleId = (Long) params.get("taskRuleId");
        // As in the folder operation, single quotes become double quotes before the JSON is
        // parsed, and "params" must be present.
        String param = params.get("params").toString().replace("\'", "\"");
        Map<String,Object> paramsMap = SerializationUtils.fromJsonString(param,Map.class);
        // levelId must be a string of digits. It is parsed several times below, and a non-numeric
        // value throws NumberFormatException.
        String markId = (String) paramsMap.get(VALUENUMBER);

        RuleTaskRelationEntityManager manager= Context.getCommandContext().getRuleTaskRelationEntityManager();
        IdentityLinkEntityManager umanager=Context.getCommandContext().getIdentityLinkEntityManager();
        // The URGENCY mark gives 100, the IMPORTANT mark gives 60, and any other mark gives 0.
        // Each comparison unboxes the constant, so the values are compared rather than references.
        int priority=0;
        if(URGENCY==Long.parseLong(markId)){
            priority=100;
        }else if(IMPORTANT==Long.parseLong(markId)){
            priority=60;
        }
        RuleTaskRelationEntity relationEntity=manager.getRelationEntityByTaskIdAndType(taskId,RULETYPE,userId);
        // Only the first participant link of this user on this task is updated. Any further links
        // keep their old priority.
        List<IdentityLinkEntity> entitys= umanager.findIdentityLinkByTaskUserAndType(taskId, userId, "participant");
        if(entitys!=null&&!entitys.isEmpty()){
            IdentityLinkEntity i=entitys.get(0);
            i.setPriority(priority);
            umanager.update(i);
            //同步更新历史参与人的优先级
            HistoricIdentityLinkEntityManager humgr= Context.getCommandContext().getHistoricIdentityLinkEntityManager();
            // The historic link is looked up by the same id as the runtime link so the two stay in
            // step.
            HistoricIdentityLinkEntity hu =humgr.findById(i.getId());
            hu.setPriority(priority);
            humgr.update(hu);
        }
        // An existing relation gets a new mark and priority; the rule id is written only when
        // the relation is created.
        if(relationEntity!=null){
            relationEntity.setMarkid(Long.valueOf(markId));
            relationEntity.setPriority(priority);
            manager.update(relationEntity);
        }else{
            relationEntity=new RuleTaskRelationEntityImpl();
            relationEntity.setTaskid(taskId);
            relationEntity.setMarkid(Long.valueOf(markId));
            relationEntity.setRuletype(RULETYPE);
            relationEntity.setUserid(userId);
            relationEntity.setRuleid(taskRuleId);
            relationEntity.setPriority(priority);
            manager.insert(relationEntity);
        }

    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> operation = new HashMap<String, Object>();
        operation.put("fieldCaption", ResManager.loadKDString("设置优先级" ,"SetTaskLevelOperation_1","bos-wf-engine" ,new Object[0]) );
        operation.put("fieldName", OperationKeys.SETTASKLEVEL_PERATION);
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        Map<String, Object> levelMap = new HashMap<String, Object>();
        levelMap.put("number", VALUENUMBER);
        levelMap.put("type", "enum");
        // The mark list is built for the user of the current request, whose id must be numeric.
        String uid = RequestContext.get().getUserId();
        Long userId = Long.valueOf(uid);
        CommandContext commandContext=Context.getCommandContext();
        List<TaskMarkEntity> taskMarks=commandContext.getTaskMarkEntityManager().getTaskMarksByUserIdAndType(userId,RULETYPE);
        List<ValueMapItem> levels = new ArrayList<ValueMapItem>(taskMarks.size());
        for (TaskMarkEntity taskMark : taskMarks){
            // Each item's value is the mark id as a string, which is the form execute parses back.
            // The label is the mark name in the current locale.
            ValueMapItem level=new ValueMapItem(null,taskMark.getId()+"",new LocaleString(taskMark.getName().getLocaleValue()));
            levels.add(level);

        }
        levelMap.put("items", levels);
        values.add(levelMap);
        operation.put("value", values);
        return operation;
    }
}
