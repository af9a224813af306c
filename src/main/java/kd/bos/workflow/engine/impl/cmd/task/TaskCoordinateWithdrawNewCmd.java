/*
 * Checks whether a user may withdraw their reply to a coordinate task and, if every check passes,
 * hands the withdrawal to TaskCoordinateWithdrawCmd. The user must first have a finished
 * "coordinate" record in wf_hiparticipant. If the task row is gone from wf_task, the original task
 * is withdrawn through the task service before the remaining checks run. Each failed check throws
 * a KDException with the can-not-withdraw error code. A task with no coordinate record for the
 * user fails with a WFException instead.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 
 * 判断参与人，任务是否已办理，是否已转办
 *
 */
public class TaskCoordinateWithdrawNewCmd extends TaskCoordinateWithdrawCmd{
	/**
	 * Kept alongside the values passed to the parent constructor because execute reads them
	 * directly.
	 */
	private Long historicTaskId;
	private Long userId;
	
	public TaskCoordinateWithdrawNewCmd(Long historicTaskId, Long userId) {
		super(historicTaskId,userId);
		this.historicTaskId = historicTaskId;
		this.userId = userId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		//判断该用户是否存在历史参与人记录
		QFilter f1 = new QFilter("taskid", "=", historicTaskId);
		QFilter f2 = new QFilter("userid", "=", userId);
		QFilter f3 = new QFilter("type", "=", "coordinate");
		QFilter f4 = new QFilter("endtime", "is not null", null);
		// A match needs all four filters: this task, this user, type "coordinate", and a set end
		// time.
		boolean exists = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] { f1, f2, f3, f4 });
		if(!exists){
			throw new KDException(WFErrorCode.canNotWithdraw(), TaskErrorCodeEnum.USER_ISNOT_TASK_ASSIGNEE.getDesc());
		}
		//判断是否加签任务
		boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(historicTaskId,userId);//加签子任务与加签记录的taskid是一样的
		// Every rule below applies only to coordinate tasks; other tasks go to the else branch.
		if(isCoordianteRecored) {
			//判断加签子任务是否存在，不存在则先撤回原任务
			exists = QueryServiceHelper.exists("wf_task", historicTaskId);
			if (!exists) {
				//判断在历史参与人里，加签人是否包含参与人
				if (!CoordinateRecordUtil.isHiparticipant(historicTaskId, String.valueOf(userId), "participant")) {
					// The original task can be restored only when the user is also recorded as a
					// "participant" of it.
					throw new KDException(WFErrorCode.canNotWithdraw(),String.format(ResManager.loadKDString("任务已处理，不能撤回。", "taskCoordinateReplyWithdraw_1","bos-wf-engine")));//流程撤回异常：任务已处理，不能撤回。
				}
				//撤回出来的任务id还是原来的taskid
				try {
					// Any KDException raised here is rethrown with the can-not-withdraw code, and
					// the original exception's text becomes the message.
					ProcessEngines.getDefaultProcessEngine().getTaskService().withdrawTask(historicTaskId, null);
				} catch (KDException e) {
					throw new KDException(WFErrorCode.canNotWithdraw(),e.toString());
				}
			}
			//判断还有没有未完成的加签任务
			exists = CoordinateRecordUtil.coordinateRecoredIsExist(historicTaskId);
			// These checks run after the optional withdrawal above, so they see the state it left
			// behind. The first one that fails ends the command.
			if (exists) {
				throw new KDException(WFErrorCode.canNotWithdraw(),String.format(ResManager.loadKDString("还有未完成的任务，无需撤回，完成后直接覆盖。", "taskCoordinateReplyWithdraw_2","bos-wf-engine")));//还有未完成的任务，无需撤回，完成后直接覆盖。
			}
			//判断是否本人是原任务的审批人
			boolean isParticipant = CoordinateRecordUtil.isParticipant(historicTaskId, String.valueOf(userId), "participant");
			if (isParticipant) {
				throw new KDException(WFErrorCode.canNotWithdraw(),String.format(ResManager.loadKDString("您已经是任务的审批人，不能撤回。", "taskCoordinateReplyWithdraw_3","bos-wf-engine")));//您已经是任务的审批人，不能撤回。
			}
			//判断是否转办
			Boolean isTransfered = CoordinateRecordUtil.isTransfered(historicTaskId, String.valueOf(userId));
			if(isTransfered) {
				throw new KDException(WFErrorCode.canNotWithdraw(),String.format(ResManager.loadKDString("您已经将任务转给其他人，不能撤回。", "taskCoordinateReplyWithdraw_4","bos-wf-engine")));//您已经将任务转给其他人，不能撤回。
			}
			
			//是否所加签人
			boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(historicTaskId, String.valueOf(userId), "coordinate");
			if (!isHiparticipant) {
				throw new KDException(WFErrorCode.canNotWithdraw(),String.format(ResManager.loadKDString("可能任务有转给您又被撤回的相关操作，任务不能撤回。", "taskCoordinateReplyWithdraw_5","bos-wf-engine")));//可能任务有转给您又被撤回的相关操作，任务不能撤回。
			}
			
			// The parent command is reached only when every check passes, and its result is
			// returned unchanged.
			return super.execute(commandContext);
		}else {
			// This is the only rejection that throws WFException rather than KDException.
			throw new WFException(TaskErrorCodeEnum.TASK_NOT_COORDINATE.getDesc());
		}
	}
}
