/*
 * Computes a process instance's current activity ids and names from its child executions and
 * writes them onto the process instance record. The result passes through the base class as a JSON
 * string, so it can wait in the cache queue and be written later by whichever caller holds the
 * key.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.util.concurrent.pojo.ActivityIdAndNameInfo;

/**
 * @Description: 流程实例的 活动名称、活动id  更新对象
 */
public class ActivityNameUpdater extends AbstractConcurrentInfoHandler{

    private static Log logger = LogFactory.getLog(ActivityNameUpdater.class);

    public ActivityNameUpdater(String cacheKey, ExecutionEntity execution){
        super(cacheKey, execution);
    }

    @Override
    public String calculateValue(CommandContext commandContext) {
        // Keeps only child executions that are not scopes, are active, are not deleted, are not
        // bill executions, and sit on a flow element with a non-empty activity name that is not a
        // boundary event.
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        List<ExecutionEntity> execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
        Map<String, ILocaleString> actNames = new HashMap<>(execEntityList.size());
        for(ExecutionEntity exec : execEntityList){
            if(!exec.isScope()
                    && exec.isActive()
                    && !exec.isDeleted()
                    && !exec.isBillExecution()){
                FlowElement ele = exec.getCurrentFlowElement();
                if(exec.getCurrentFlowElement() != null
                        && !(exec.getCurrentFlowElement() instanceof BoundaryEvent)
                        && WfUtils.isNotEmpty(exec.getActivityName())){
                    String eleId = ele.getId();
                    // Keys by element id, so two executions on the same element give a single
                    // entry; for executions on A, A and B the ids become A and B, in map order.
                    actNames.put(eleId, exec.getActivityName());
                }
            }
        }
        // The empty string is never queued by the base class, and insertToDB ignores it.
        if(actNames.isEmpty()){
            return "";
        }
        logger.debug(String.format("当前实例信息%s", WfUtils.mapToString(actNames)));
        // Names are joined per language with the standard comma separator; the ids are joined with
        // a plain comma.
        ILocaleString activityName = WfMultiLangUtils.jointCollectionLocaleString(actNames.values(), StandardTips.getComma());
        ActivityIdAndNameInfo info = new ActivityIdAndNameInfo();
        info.setActivityIds(WfUtils.listToString(actNames.keySet(), ","));
        info.setActivityNames((LocaleString) activityName);
        return SerializationUtils.toJsonString(info);
    }

    @Override
    public void insertToDB(String value, CommandContext commandContext) {
        ExecutionEntity procinst = this.execution.getProcessInstance();
        // Nothing is written when the value is empty or the execution has no process instance.
        if(WfUtils.isNotEmpty(value) && procinst != null){
            ActivityIdAndNameInfo info = SerializationUtils.fromJsonString(value, ActivityIdAndNameInfo.class);
            procinst.setActivityId(info.getActivityIds());
            procinst.setActivityName(info.getActivityNames());
            commandContext.getExecutionEntityManager().update(procinst);
        }

    }
}
