/*
 * Computes a process instance's present-assignee text, a multilingual summary of the nodes it is
 * waiting on and who handles each, and writes it to history tasks, the process instance, its super
 * executions and approval comments. calculateValue builds the value and returns it as JSON, and
 * insertToDB expects that JSON back, so the two are called in that order. calculateValue walks the
 * instance's child executions and delegates user tasks to getCurrentAssigenByTask. It shares a
 * result list and a parent-task index map with that method, so that cloud-hub tasks under one
 * parent are merged into a single entry.
 */
package kd.bos.workflow.util.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class HiTaskPresentAssigneeUpdater extends AbstractConcurrentInfoHandler {

    private static final Integer BATCHCOUNT = 500;
    private static Log logger = LogFactory.getLog(HiTaskPresentAssigneeUpdater.class);

    public HiTaskPresentAssigneeUpdater(String cacheInfo, ExecutionEntity execution, Map<String, Object> params) {
        super(cacheInfo, execution, params);
    }

    /**
     * 计算cacheInfo对应的值
     * @param commandContext
     */
    @Override
    public String calculateValue(CommandContext commandContext) {
        ILocaleString presentAssigen = null;
        // A missing iswithdraw entry means false; any value present must be a Boolean or the cast
        // throws.
        Boolean isWithdraw = params.get("iswithdraw")!=null?(Boolean)params.get("iswithdraw"):Boolean.FALSE;
        // "end" is matched case-sensitively while "terminate" ignores case; in either case outside
        // a withdraw, the value is just the execution's activity name, with no assignees.
        if (!isWithdraw && ("end".equals(execution.getEventName())||"terminate".equalsIgnoreCase(execution.getEventName()))) {
            presentAssigen = execution.getActivityName();
        } else {
            Long rootProInstId = execution.getProcessInstanceId();
            ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
            // Executions cached by a withdraw take priority; a null or empty cache falls back to
            // querying every child execution of the process instance.
            List<ExecutionEntity> execEntityList = commandContext.getWithdrawExes(); //撤回场景下缓存的执行实例
            if (execEntityList == null || execEntityList.isEmpty()) {
            	//无缓存时获取全量执行实例
                execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(rootProInstId);
            }
            
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessInstance().getProcessDefinitionId(), rootProInstId);
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            List<ILocaleString> currentAssigenList = new ArrayList<>();
            // Maps a parent task id to the index in currentAssigenList holding that parent's
            // merged cloud-hub entry; getCurrentAssigenByTask reads and fills it.
            Map<Long, Integer> yunzhijiaTasks=new HashMap<>();
            // Records node ids already reported, so a node reached by several executions yields
            // one entry; cloud-hub tasks bypass this check so each child can add its assignees to
            // the shared entry.
            Map<String,String> flowElementIds=new HashMap<>(execEntityList.size());
            for (ExecutionEntity exec : execEntityList) {
                if (exec.isScope() || exec.isBillExecution()) { //跳过分支/子流程执行实例及引单流程执行实例
                    continue;
                }
                // An inactive execution counts only when it sits on a joining node whose in-set is
                // enter-when-all-arrive, so a parallel join still waiting for branches still shows
                // its name.
                if (!exec.isActive()) {
                    //非激活的执行实例仅保留全部到达才进入的汇聚节点
                    FlowElement curFlowElement = process.getFlowElement(exec.getActivityId(), true);
                    if (!(curFlowElement instanceof FlowNode)) {
                        continue;
                    }
                    FlowNode flowNode = (FlowNode) curFlowElement;
                    if (flowNode.getJoin() == null || !flowNode.getJoin() || !FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())) {
                        continue;
                    }
                }
                FlowElement flowElement = null;
                //当前execution停留在节点上时直接使用其当前元素
                if (execution.getCurrentFlowElement() instanceof FlowNode
                 && !(execution.getCurrentFlowElement() instanceof BoundaryEvent) &&execution.getId().equals(exec.getId())) {
                    flowElement = execution.getCurrentFlowElement();
                } else {
                    FlowElement elem = process.getFlowElement(exec.getActivityId(), true);
                    if(elem instanceof BoundaryEvent){ //跳过边界事件
                        continue;
                    }
                    // When the main process model has no element for the activity id, the
                    // execution's own current element is the fallback.
                    if (elem == null && exec.getCurrentFlowElement() != null) {
                        elem = exec.getCurrentFlowElement();
                    }
                    // Elements without a name are dropped and contribute nothing.
                    if(elem != null && WfUtils.isNotEmpty(elem.getName())){
                        flowElement = elem;
                    }
                }
                if (flowElement != null 
                		&& 
                		(BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType())||!flowElementIds.containsKey(flowElement.getId()))) {
                	flowElementIds.put(flowElement.getId(),flowElement.getId());
                    if (flowElement instanceof UserTask) { //查询节点待办所在的分支
                        ILocaleString currentAssigen = getCurrentAssigenByTask(commandContext,flowElement,exec,yunzhijiaTasks,currentAssigenList,params,isWithdraw);
                        // A null result means the assignees were merged into an existing cloud-hub
                        // entry, so nothing new is appended.
                        if (StringUtils.isNotBlank(currentAssigen)) {
                        	currentAssigenList.add(currentAssigen);
                        }
                    } else if (flowElement instanceof CallActivity) {
                        // 处理子流程
                        ILocaleString callActivityName = WfMultiLangUtils.jointILocaleString(
                                WfUtils.isEmpty(exec.getActivityName())?exec.getParent().getActivityName():exec.getActivityName(),
                                exec.getPresentAssignee(),
                                "(", null, ")");
                        currentAssigenList.add(callActivityName);
                    } else {
                        // 其他节点取节点名称
                        currentAssigenList.add(exec.getActivityName());
                    }
                }
            }
            // Entries are joined with a full-width semicolon, in execution iteration order.
            presentAssigen = WfMultiLangUtils.jointCollectionLocaleString(currentAssigenList, "；");
        }
        return SerializationUtils.toJsonString(presentAssigen);
    }

    /**
     * 将计算值持久化到DB
     * @param value
     * @param commandContext
     */
    @Override
    public void insertToDB(String value, CommandContext commandContext) {
        Long processInstanceId = execution.getProcessInstanceId();
        if (StringUtils.isNotBlank(processInstanceId)) {
            ILocaleString presentAssignee = (ILocaleString)SerializationUtils.fromJsonString(value, LocaleString.class);
            // An empty deserialized value writes nothing, leaving the previous stored values
            // unchanged.
            if (WfUtils.isEmpty(presentAssignee)) {
                return;
            }
            logger.debug("insertToDB_presentAssigen:" + value);
            HistoricTaskInstanceEntityManager hitaskMgr = commandContext.getHistoricTaskInstanceEntityManager();
            QFilter filter = new QFilter("processinstanceid", "=", processInstanceId);
            // Every history task of the instance gets the value, whether finished or not.
            List<HistoricTaskInstanceEntity> hiTasks = hitaskMgr.findByQueryFilters(new QFilter[]{filter});
            ILocaleString presentAssigneeForComment=new LocaleString();//评论使用更短的截取长度
            // Each language is cut to 2000 characters for task and process fields and to 1000 for
            // comments, kept in a separate object so the longer copy is not affected.
            for (Map.Entry<String,String> entry:presentAssignee.entrySet()){
                //截取任务、流程字段的长度
                presentAssignee.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 2000));
                presentAssigneeForComment.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 1000));
            }
            int len = hiTasks.size();
            for (int i = 0; i < len; i++) {
                HistoricTaskInstanceEntity hitaskInst = hiTasks.get(i);
                hitaskInst.setPresentAssignee(presentAssignee);
                hitaskMgr.update(hitaskInst);
            }
            ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
            // The process instance id is also the id of the root execution, so it is looked up as
            // an execution.
            ExecutionEntity procInst = executionEntityManager.findById(processInstanceId);
            if (procInst != null) {
                procInst.setPresentAssignee(presentAssignee);
                executionEntityManager.update(procInst);
                // When this instance is a sub-process, the calling execution gets the same text
                // and is then handed to ConcurrentDataUpdateUtil.updatePresentAssignee to write it
                // further up.
                if (procInst.getSuperExecution() != null) {
                    procInst.getSuperExecution().setPresentAssignee(presentAssignee);
                    executionEntityManager.update(procInst.getSuperExecution());
                    //向上回写
                    ConcurrentDataUpdateUtil.updatePresentAssignee(procInst.getSuperExecution(), commandContext, null);
                }
            }
            // 更新审批意见的当前待办执行人
            CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
            // Only comments attached to this instance's history tasks are updated, matched by task
            // id.
            QFilter f = new QFilter("taskid", "in", hiTasks.stream().map(e->e.getId()).collect(Collectors.toList()));
            List<CommentEntity> hiComments = commentEntityManager.findByQueryFilters(new QFilter[]{f});
            hiComments.forEach(hiComment -> {
                hiComment.setPresentAssignee(presentAssigneeForComment);
                commentEntityManager.update(hiComment);
            });
        }
    }

    /**
     * Builds "activity／assignee1，assignee2" for one user-task execution. For cloud-hub tasks it
     * may instead merge into an existing list entry and return null.
     */
    private static ILocaleString getCurrentAssigenByTask(CommandContext commandContext,FlowElement flowElement,ExecutionEntity exec,
    		Map<Long, Integer> yunzhijiaTasks, 
            List<ILocaleString> currentAssigenList, Map<String, Object> param, Boolean isWithdraw)
    {
        ILocaleString assigen = new LocaleString();
        ILocaleString activityName = exec.getActivityName();
        // The display setting selects formatted user names over plain names throughout this
        // method.
        boolean userDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        if(exec.getCurrentTask() != null){
            // A first node whose task has no identity links shows the process starter, formatted
            // or plain by the same setting.
            if (BpmnModelUtil.isFirstNodeByModel((UserTask) flowElement) && exec.getCurrentTask().getIdentityLinks().isEmpty()) {
            	//开始节点，无处理人，取发起人
            	assigen = userDisplaySetting ? exec.getCurrentTask().getStartNameFormat() : exec.getCurrentTask().getStartName();
                return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
            } 
            // In a withdraw, assignees come from the task's historic identity links; links with a
            // trust name are left out.
            if(isWithdraw){
                // 撤回场景下从历史身份链接中取处理人
                List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(exec.getCurrentTaskId());
                for(int i = 0; i< hiIdentityLinks.size();i++){
                    HistoricIdentityLinkEntity identityLinkEntity = hiIdentityLinks.get(i);
                    if (WfUtils.isEmpty(identityLinkEntity.getTrustName())) {
                        if (userDisplaySetting) {
                            assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserNameFormatter(), "，");
                        } else {
                            assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserName(), "，");
                        }
                    }
                }
            }else {
                List<IdentityLinkEntity> identityLinks;
                // When params maps the task id's string form to that same id, the links are
                // re-read from the database instead of taken from the in-memory task.
                if (exec.getCurrentTaskId() != null && exec.getCurrentTaskId().equals(param.get(String.valueOf(exec.getCurrentTaskId())))) {
                    // 该待办的身份链接直接从数据库查询
                    identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
                } else {
                    identityLinks = exec.getCurrentTask().getIdentityLinks();
                }
                for (int i = 0; i < identityLinks.size(); i++) {
                    IdentityLinkEntity identityLinkEntity = identityLinks.get(i);
                    // Links with a trust name and links of type coordinate are not listed as
                    // handlers.
                    if (WfUtils.isEmpty(identityLinkEntity.getTrustName()) && !"coordinate".equals(identityLinkEntity.getType())) {
                        //拼接多个处理人
                        ILocaleString taskAssigen = getAssigen(identityLinkEntity, userDisplaySetting);
                        // The first handler is taken as is so the joined text does not start with
                        // a separator.
                        if (WfUtils.isEmpty(assigen)) {
                            assigen = taskAssigen;
                        } else {
                            assigen = WfMultiLangUtils.jointILocaleString(assigen, taskAssigen, "，");
                        }
                    }
                }
            }
        }
        // Cloud-hub tasks are grouped by their parent execution's current task. The first child
        // records the index it will take, the current list size, and uses the parent's activity
        // name. Later children merge into that entry. For example, with two entries already
        // listed, parent task 7 maps to index 2; the caller appends this result there, and the
        // next child of task 7 updates index 2 and returns null.
        if(BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType())&&exec.getParent().getCurrentTask()!=null) {
        	//至云之家任务按父任务分组拼接
        	if(StringUtils.isNotBlank(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()))){
        		//存在直接更新
        		currentAssigenList.set(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()),joinYunzhijiaTaskPresentAssigne(currentAssigenList.get(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId())),assigen));
        		return null;
        	}else {
        		activityName=exec.getParent().getActivityName();
        		yunzhijiaTasks.put(exec.getParent().getCurrentTaskId(),currentAssigenList.size());
        	}
        }
        return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
    }
    
    //至云之家任务属于同一父任务下内容拼接
    private static ILocaleString joinYunzhijiaTaskPresentAssigne(ILocaleString taskPresentAssigen,ILocaleString assigen){
    	//无人员拼接
    	if(WfUtils.isEmpty(assigen)) {
    		// With no new assignees, the existing entry is kept unchanged.
    		return taskPresentAssigen;
    	}
    	ILocaleString newStr=new LocaleString();
    	// Only supported languages are written, so other languages in the inputs are dropped from
    	// the merged value.
    	for(Lang lang:WfUtils.getSupportLangs()) {
    		String lan=lang.toString();
    		//当前语言无值时取默认值
    		String oldAssigne= WfUtils.isEmpty(taskPresentAssigen.get(lan))?taskPresentAssigen.toString():taskPresentAssigen.get(lan);
    		String newAssigne= WfUtils.isEmpty(assigen.get(lan))?assigen.toString():assigen.get(lan);
    		// An entry without "／" has no assignees yet, so the separator comes first. For
    		// example, "Review" plus "Bob" gives "Review／Bob", and then adding "Ann" gives
    		// "Review／Bob，Ann".
    		if(!oldAssigne.contains("／")) {
    			oldAssigne=new StringBuilder(oldAssigne).append("／").toString();
    			 newStr.setItem(lan,String.format("%s%s",oldAssigne, newAssigne));
    		}else {
    			 newStr.setItem(lan,String.format("%s%s%s",oldAssigne, "，", newAssigne));
    		}
    	}
    	return newStr;
    }
    /**
     * Picks the formatted user name when the display setting is on, else the plain user name.
     */
    private static ILocaleString getAssigen(IdentityLinkEntity identityLinkEntity, boolean isDisplaySetting) {
        if (isDisplaySetting) {
            return identityLinkEntity.getUserNameFormatter();
        } else {
            return identityLinkEntity.getUserName();
        }
    }
}
