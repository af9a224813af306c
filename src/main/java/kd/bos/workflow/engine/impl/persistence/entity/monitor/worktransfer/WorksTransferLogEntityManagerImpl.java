/*
 * Writes one log row per transfer. It first fills the row from the process instance, the task, the
 * process definition and the role, in that order, so later steps can override or complete what
 * earlier ones set. It then stamps the assignee names, the type and the current user, inserts the
 * row, and writes an operation log under a page number chosen by type. getWorksTransferLog reads
 * back only "execution" rows of one instance, newest first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/*
 *
 * 任务转出记录
 */
public class WorksTransferLogEntityManagerImpl extends AbstractEntityManager<WorksTransferLogEntity> implements WorksTransferLogEntityManager {

    public WorksTransferLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends WorksTransferLogEntity> getManagedEntityClass() {
        // create() instantiates this class, so new logs are backed by the dynamic object of that
        // class.
        return WorksTransferLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,batchnomsg,number,name,procversion,billno,taskid,processdefinitionid,roleid,origauditorid,origauditorname,newauditorid," +
                "newauditorname,type,activityid,activityname,creatorid,createdate,modifierid,modifydate";
    }

    /**
     * 插入转出记录
     *
     * @param newAuditorIds
     * @param taskId
     * @param type
     */
    @Override
    public void insertWorksTransferLog(Long origAuditorId, String newAuditorIds, Long taskId,Long procDefId,Long roleId, String activityId, String type) {
        // The batch message is left unset when it is empty, which happens when the current user's
        // name could not be found.
        WorksTransferLogEntity worksTransferLogEntity = create();
        ILocaleString batchNoMsg = getBatchNoMsg();
        if (!WfUtils.isEmpty(batchNoMsg)) {
            worksTransferLogEntity.setBatchNoMsg(batchNoMsg);
        }
        // The order of these steps matters. For "execution" the task step gets null, so the 0 task
        // id set just before stays. The task step returns the process definition id taken from the
        // task when the caller passed none, and the process definition step uses that id. The role
        // step runs last, so a role's number and name replace the process's when both ids are
        // given. Example: type "task" with procDefId null gives a found task, then the task's
        // definition id, then the number and name from that definition.
        setExecutionWorksTransferLog(taskId, type, worksTransferLogEntity);
        procDefId = setTaskWorksTransferLog("execution".equalsIgnoreCase(type) ? null : taskId, procDefId, worksTransferLogEntity);
        setProcDefWorksTransferLog(procDefId, activityId, worksTransferLogEntity);
        setRoleWorksTransferLog(roleId, worksTransferLogEntity);

        worksTransferLogEntity.setOrigAuditorId(origAuditorId);
        // The original assignee's name is looked up by id; an empty result leaves the name unset.
        ILocaleString findUserName = WfUtils.findUserName(origAuditorId);
        if (!WfUtils.isEmpty(findUserName)) {
            worksTransferLogEntity.setOrigAuditorName(findUserName);
        }
        // The ids and the resolved names are both cut to 2000 characters before storage.
        worksTransferLogEntity.setNewAuditorId(WfUtils.subStringForMax(newAuditorIds, 2000));
        ILocaleString newAuditorName = getNewAuditorName(newAuditorIds);
        worksTransferLogEntity.setNewAuditorName(WfUtils.subILocaleString(newAuditorName, 2000));

        worksTransferLogEntity.setType(type);
        // The request's user id is parsed into a Long and used as both creator and modifier.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        worksTransferLogEntity.setCreatorId( currentUserId);
        worksTransferLogEntity.setModifierId(currentUserId);

        // The row is inserted before the operation log. For a type other than the four below, the
        // entity number stays "".
        this.insert(worksTransferLogEntity);
        String entityNumber = "";
        if ("task".equalsIgnoreCase(type)) {
            // 任务转出
            entityNumber = "wf_taskintransits";
        } else if ("process".equalsIgnoreCase(type)) {
            // 流程转出
            entityNumber = "wf_participativeprocdef";
        } else if ("role".equalsIgnoreCase(type)) {
            // 角色转出
            entityNumber = "wf_participativerole";
        } else if ("execution".equalsIgnoreCase(type)) {
            // 流程实例整体转出
            entityNumber = "wf_execution_tc";
        }
        // The description picks one value from each localized string in the request's language.
        // The first value is the process name, or the role name when a role replaced it.
        String lang = RequestContext.get().getLang().toString();
        String opName = ResManager.loadKDString("批量移交", "WorksTransferLogEntityManagerImpl_1", "bos-wf-engine", new Object[0]);
        String opDesc = String.format(ResManager.loadKDString("流程：%1$s,%2$s批量移交给%3$s成功", "WorksTransferLogEntityManagerImpl_2",
                "bos-wf-engine", new Object[0]),
                WfMultiLangUtils.getValueFromLocalString(worksTransferLogEntity.getName(),lang),
                WfMultiLangUtils.getValueFromLocalString(worksTransferLogEntity.getOrigAuditorName(), lang),
                WfMultiLangUtils.getValueFromLocalString(worksTransferLogEntity.getNewAuditorName(), lang));
        WfUtils.addLog(entityNumber, opName, opDesc);
    }

    /**
     * For "execution", the taskId argument is the process instance id. The bill number is copied
     * from the instance when the instance is found.
     */
    private void setExecutionWorksTransferLog(final Long taskId, final String type, final WorksTransferLogEntity worksTransferLogEntity) {
        if ("execution".equalsIgnoreCase(type)) {
            worksTransferLogEntity.setProcessInstanceId(taskId);
            // Task id is set to 0; the task step below is skipped for this type.
            worksTransferLogEntity.setTaskId(0L);
            ExecutionEntity execution = getExecutionEntityManager().findProcessInstanceById(worksTransferLogEntity.getProcessInstanceId());
            if (execution != null) {
                worksTransferLogEntity.setBillNo(execution.getBillNo());
            }
        }
    }

    /**
     * procDefId comes back unchanged unless it was empty and the task was found, in which case the
     * task's process definition id is returned.
     */
    private Long setTaskWorksTransferLog(final Long taskId, Long procDefId, final WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(taskId)) {
            worksTransferLogEntity.setTaskId(taskId);
            TaskEntity task = getTaskEntityManager().findById(taskId);
            if (task != null) {
                worksTransferLogEntity.setBillNo(task.getBillNo());
                // The activity is taken from the task definition key and name. This blocks the
                // process definition step from replacing it with the caller's activityId.
                worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(task.getTaskDefinitionKey(),2000));

                worksTransferLogEntity.setActivityName(WfUtils.subILocaleString( task.getName(),2000));

                if (WfUtils.isEmpty(procDefId)) {
                    procDefId = task.getProcessDefinitionId();
                }
            }
        }
        return procDefId;
    }

    /**
     * Number, name and version come from the definition. The caller's activityId is used only when
     * no activity was set from a task. Its name is then resolved from the definition's deployed
     * resource through the multi-language key, and only if no activity name exists yet.
     */
    private void setProcDefWorksTransferLog(final Long procDefId, final String activityId, final WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(procDefId)) {
            worksTransferLogEntity.setProcessDefinitionId( procDefId);
            ProcessDefinitionEntity procDefEntity = getProcessDefinitionEntityManager().findById(procDefId);
            if (null != procDefEntity) {
                worksTransferLogEntity.setNumber(procDefEntity.getKey());
                worksTransferLogEntity.setName(procDefEntity.getName());
                worksTransferLogEntity.setProcVersion(procDefEntity.getVersion());
                if (WfUtils.isEmpty(worksTransferLogEntity.getActivityId()) && !WfUtils.isEmpty(activityId)) {
                    worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(activityId,2000));
                    if (WfUtils.isEmpty(worksTransferLogEntity.getActivityName())) {
                        String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
                        ResourceEntity resource = getResourceEntityManager().findById(procDefEntity.getResourceId());
                        ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValueFromResource(resource, multiKey, "");
                        worksTransferLogEntity.setActivityName(WfUtils.subILocaleString(activityName, 2000));

                    }
                }
            }
        }
    }

    /**
     * The role's number and name overwrite whatever the process definition step set; the role's
     * name is wrapped in a new LocaleString.
     */
    private void setRoleWorksTransferLog(final Long roleId, final WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(roleId)) {
            worksTransferLogEntity.setRoleId(roleId);
            RoleEntity role = getRoleEntityManager().findById(roleId);
            if (role != null) {
                worksTransferLogEntity.setNumber(role.getNumber());
                worksTransferLogEntity.setName(new LocaleString(role.getName()));
            }

        }
    }


    /**
     * 批次号显示为 「移交日期」 + 「当前登录人」的移交
     *
     * @return
     */
    private ILocaleString getBatchNoMsg() {
        // For each supported language, the template is filled with the date (year/month/day) and
        // the current user's name in that language. When the user's name is empty, an empty
        // LocaleString is returned and the caller skips it.
        ILocaleString batchNoMsg = new LocaleString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = sdf.format(WfUtils.now());
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        ILocaleString currentUserName = WfUtils.findUserName(currentUserId);
        ILocaleString transferMsg = WfUtils.getPromptWordLocaleString("%1$s%2$s的移交","WorksTransferLogEntityManagerImpl_0" , "bos-wf-engine");

        if (!WfUtils.isEmpty(currentUserName)) {

            for (Lang lang : WfUtils.getSupportLangs()) {
                String lan = lang.toString();
                batchNoMsg.setItem(lan, String.format(transferMsg.get(lan), dateString, currentUserName.get(lan)));
            }
        }
        return batchNoMsg;
    }

    /**
     * 获取代办人名字
     *
     * @param newAuditorIds
     * @return
     */
    private ILocaleString getNewAuditorName(String newAuditorIds) {
        // Resolving the names from the raw id string is left to TaskBehaviorUtil.
        ILocaleString name=TaskBehaviorUtil.getMultiNameById(newAuditorIds);
        return name;

    }

    /***
     * 查询流程实例整体转出的记录，无记录时返回null
     * @param processInstanceId
     * @return
     */
    @Override
    public List<WorksTransferLogEntity> getWorksTransferLog(final Long processInstanceId) {
        // Only the two assignee ids are selected. Rows are filtered to this instance and type
        // "execution", and sorted by create date descending, with id descending breaking ties.
        EntityQueryBuilder<WorksTransferLogEntity> queryBuilder = createQueryBuilder()
                .setSelectFields("newauditorid,origauditorid")
                .addFilter(WorksTransferLogEntityConstants.PROCESSINSTANCEID,processInstanceId)
                .addFilter("type","execution")
                .orderBy(String.format("%s DESC, %s DESC", "createDate", "id"));

        List<WorksTransferLogEntity> entities= this.findByQueryBuilder(queryBuilder, false);
        // null is returned in place of an empty list, so callers must check for null.
        if (entities == null || entities.isEmpty()) {
            return null;
        }else {
            return entities;
        }
    }
}
