/*
 * Builds the web page address for one task from its historic record, returning an empty string
 * when no historic task has that id. Whether the task has ended decides the task type passed to
 * the builder. The record's business key and its PC and mobile caption locales are passed along
 * too.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public class GetWebPageUrlByTaskIdCmd implements Command<String> {

	private Long taskId;

	private String mobileFormId;

	/**
	 * @param taskId
	 *            任务id
	 * @param mobileFormId
	 *            移动端formId
	 */
	public GetWebPageUrlByTaskIdCmd(Long taskId, String mobileFormId) {
		this.taskId = taskId;
		this.mobileFormId = mobileFormId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		String url = "";
		HistoricTaskInstanceEntityManager hiTaskEntityManager = commandContext.getHistoricTaskInstanceEntityManager();
		HistoricTaskInstanceEntity hiTaskEntity = hiTaskEntityManager.findById(taskId);
		if (null != hiTaskEntity) {
			String taskType = null;
			// A null end time means the task is still open and gives "toHandle"; any end time
			// gives "handled".
			if(null == hiTaskEntity.getEndTime()){
				taskType = "toHandle";
			} else {
				taskType = "handled";
			}
			 url = MessageServiceUtil.buildWebPageForTaskUrl(null, mobileFormId, taskId, taskType, hiTaskEntity.getBusinessKey(),Boolean.FALSE, MessageServiceUtil.getPCCaptionLocale(hiTaskEntity).getLocaleValue(),
					MessageServiceUtil.getMBCaptionLocale(hiTaskEntity).getLocaleValue());
		}
		return url;
	}
}
