/*
 * Decides whether a top-level process instance can be withdrawn by walking its historic user
 * activity records, and reports findings to an optional withdraw command. A child process instance
 * is refused outright. For each record it looks for signs of earlier approval: a last user node id
 * without STARTSIGNAL, a finished instance of a YunzhijiaTask source element, an approved
 * unfinished child process behind a CallActivity, or a non-skipped CallActivity in the record's
 * path. When the definition's getWithdrawProcInAuditing is false, the first such sign returns a
 * failure. When it is true, the command is flagged to abandon the instance and marked approved,
 * and the walk continues. An SSCApprove node whose can-withdraw listeners refuse fails regardless
 * of that setting, and unfinished child process ids gathered on the way are handed to the command
 * at the end.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExecutionWithdrawValidator implements IWithdrawValidate {

    protected static Log logger = LogFactory.getLog(ExecutionWithdrawValidator.class);
    private ExecutionEntity procInst;
    /**
     * Iterated in full; each record must have non-null last-user-node and current activity ids.
     */
    private List<HiUserActInstEntity> userActInsts;
    /**
     * Null with the two-argument constructor. Approval signs then pass silently when abandoning is
     * allowed, and no child ids are recorded.
     */
    private AbstractWithdrawCmd withdrawCmd;

    public ExecutionWithdrawValidator(ExecutionEntity procInst, List<HiUserActInstEntity> userActInsts,
                                      AbstractWithdrawCmd withdrawCmd) {
        this.procInst = procInst;
        this.userActInsts = userActInsts;
        this.withdrawCmd = withdrawCmd;
    }
    
    public ExecutionWithdrawValidator(ExecutionEntity procInst, List<HiUserActInstEntity> userActInsts) {
        this.procInst = procInst;
        this.userActInsts = userActInsts;
    }

    @Override
    public WithdrawValidateRet validate(CommandContext commandContext) {
    	
    	WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
    	
    	//如果有父流程，则提示用户在父流程中撤回
    	if (WfUtils.isNotEmpty(procInst.getSuperExecutionId())) {
    		ret.setSuccess(false);
			ret.setErrorInfo(ResManager.loadKDString("子流程不支持撤回，请在父流程中撤回。","ExecutionWithdrawValidator_0", "bos-wf-engine"));
			return ret;
    	}
    	
    	//历史任务节点，依次进行规则校验
    	boolean isApproved = false;//流程是否已经审批过
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInst.getId());
        // Chooses between failing on the first approval sign and flagging the command to abandon
        // the instance.
        boolean isAbandon = process.getWithdrawProcInAuditing(); // 流程配置中，是否允许从审核中的任务节点撤回，或摒弃审批，流程回到初始节点
    	// Accumulates across all records and is passed to the command even when empty.
    	List<Long> subHiProcInstIds = new ArrayList<>(16);//尚未结束的子流程
    	// Current activity ids already visited, so the child-process query runs at most once per
    	// distinct CallActivity id.
    	List<String> activityIds = new ArrayList<>(16);
		for (HiUserActInstEntity userInst : userActInsts) {
			
			//流程已审批校验:存在任意一个历史任务节点处理过了，审批按钮，已同意，已拒绝，那么申请人就不能撤销。
			if (!isApproved && !userInst.getLastUserNodeActId().contains(STARTSIGNAL)) {
				if (!isAbandon) {
					ret.setSuccess(false);
					ret.setErrorInfo(ResManager.loadKDString("流程已经审批过。","ExecutionWithdrawValidator_1", "bos-wf-engine"));
					return ret;
				} else {
					if (withdrawCmd != null) {
						withdrawCmd.setAbandonProc(true);//从审核中、驳回后、或者审批通过后，流程实例回到初始状态。
						isApproved = true;
						withdrawCmd.setApproved(isApproved);
					}
				}
            }

			// 判断是否已经进入子流程，或者经过子流程。
			String curActId = userInst.getCurrentActId();
            // The task is reached through the historic activity's task id, and the flow element is
            // cast to UserTask. A listener refusal fails even when abandoning is allowed.
            if (curActId.contains("SSCApprove")){ //由节点的可撤回监听决定是否允许撤回
                Long taskId = commandContext.getHistoricActivityInstanceEntityManager().findById(userInst.getCurrentActinstId()).getTaskId();
                TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

                FlowElement flowElement = process.getFlowElement(curActId);
                if (!commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeCanWithdrawListeners((UserTask) flowElement, task)) {
                    ret.setSuccess(false);
                    ret.setErrorInfo(String.format(ResManager.loadKDString("%s节点不允许撤回 。", "ExecutionWithdrawValidator_4", "bos-wf-engine"), task.getName()));
                    return ret;
                }
            }else if (curActId.contains("YunzhijiaTask")){ //会审节点的唯一已完成任务，如果已经审批完成，不让撤回

                // Only an activity whose type is exactly YunzhijiaTask is examined; a missing
                // record skips the check.
                HistoricActivityInstanceEntity curArcInst = commandContext.getHistoricActivityInstanceEntityManager().findById(userInst.getCurrentActinstId());

                if (curArcInst != null && "YunzhijiaTask".equals(curArcInst.getActivityType())){
                    // Loads every activity instance created from the same source element. Any one
                    // with an end time counts as an approval, so three instances with one ended
                    // trigger the branch once.
                    List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findBySourceId(curArcInst.getProcessInstanceId(),curArcInst.getSourceElementId());
                    for (HistoricActivityInstanceEntity i: actInsts){
                        if (i.getEndTime() != null){
                            if (!isAbandon) {
                                ret.setSuccess(false);
                                ret.setErrorInfo(ResManager.loadKDString("会审节点已经审批过。","ExecutionWithdrawValidator_5", "bos-wf-engine"));
                                return ret;
                            } else if (withdrawCmd != null) {
                                withdrawCmd.setAbandonProc(true);//从审核中、驳回后、或者审批通过后，流程实例回到初始状态。
                                withdrawCmd.setApproved(true);
                            }
                        }
                    }
                }
            }

			if (!activityIds.contains(curActId) && curActId.contains("CallActivity")) {
				List<HistoricProcessInstanceEntity> subHiProcInsts = commandContext
						.getHistoricProcessInstanceEntityManager()
						.findChildExecutionsByProcessInstanceId(procInst.getId());
				for (HistoricProcessInstanceEntity hiProcInst : subHiProcInsts) {
					// Children with no end time are still running and become candidates for the
					// approval check.
					if (hiProcInst.getEndTime() == null) {
						//收集尚未结束的子流程
						subHiProcInstIds.add(hiProcInst.getId());
					}
				}
				if (!subHiProcInstIds.isEmpty()) {
					// 校验子流程是否都没有人处理过任务
					QFilter procfilter = new QFilter("proInstId", "in", subHiProcInstIds);
					QFilter endfilter = new QFilter("endTime", "is not null", null);
					boolean subProcIsApproved = commandContext.getHiUserActInstEntityManager()
							.exist(new QFilter[] { procfilter, endfilter });
					if (subProcIsApproved) {
						if (!isAbandon) {
							ret.setSuccess(false);
							ret.setErrorInfo(
									ResManager.loadKDString("存在子流程且子流程已经审批。","ExecutionWithdrawValidator_2", "bos-wf-engine"));
							return ret;
						} else {
							if (withdrawCmd != null) {
								withdrawCmd.setAbandonProc(true);// 从审核中、驳回后、或者审批通过后，流程实例回到初始状态。
								withdrawCmd.setApproved(true);
							}
						}
					}

					logger.debug("找到子流程：" + WfUtils.listToString(subHiProcInstIds, ","));
				}
			}
            // Recorded after the CallActivity test so that repeated records with the same id do
            // not re-query the children.
            activityIds.add(curActId);

            String json = userInst.getPathJson();
            if (WfUtils.isNotEmpty(json)) {
                // The path lists the nodes this record passed through; each CallActivity among
                // them is checked against its historic activity instance.
                List<PathJson> pathJsons = SerializationUtils.fromJsonStringToList(json, PathJson.class);
                for (PathJson pj : pathJsons) {
                	String nodeId = pj.getNodeId();
                    if (nodeId.contains("CallActivity")) {
                    	HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(pj.getActInstId());
                    	// An execution type other than skip means the child process actually ran;
                    	// a skipped one does not count as approved.
                    	if(!actInst.getExecutionType().equals("skip")){
                    		if (!isAbandon) {
                                ret.setSuccess(false);
                                ret.setErrorInfo(ResManager.loadKDString("经过子流程且已经子流程已经审批结束。","ExecutionWithdrawValidator_3", "bos-wf-engine"));
                                return ret;
                            } else if (withdrawCmd != null) {
                                withdrawCmd.setAbandonProc(true);//从审核中、驳回后、或者审批通过后，流程实例回到初始状态。
                                withdrawCmd.setApproved(true);
                            }
                    	}
                    }
                }
            }
		}

		// The gathered ids are exposed only through the command; a validator without one discards
		// them.
		if (withdrawCmd != null) {
        	withdrawCmd.setSubProcInstIds(subHiProcInstIds);
        }
        return ret;
    }

}
