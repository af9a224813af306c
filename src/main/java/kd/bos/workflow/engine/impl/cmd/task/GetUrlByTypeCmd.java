/*
 * Builds a web page address for a task by type, with circulation as the only type handled. It
 * loads the historic task when a task id is given and asks MessageServiceUtil to build the
 * circulation page for it. The process instance id is only written to the log.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public class GetUrlByTypeCmd implements Command<String> {

	private static Log logger = LogFactory.getLog(GetUrlByTypeCmd.class);
	
	private Long taskId;
	
	private Long  processInstanceId;
	
	private String type;
	
	private static final String TYPE_CIRCULATE = "circulate";

	/**
	 * 获取URL
	 * @param taskId
	 * @param type 类型（circulate：抄送项目）
	 */
	public GetUrlByTypeCmd(Long taskId, Long processInstanceId , String type) {
		this.taskId = taskId;
		this.processInstanceId = processInstanceId;
		this.type = type;
	}

	@Override
	public String execute(CommandContext commandContext) {
		logger.info("GetUrlByTypeCmd.execute taskId:"+taskId +";processInstanceId:"+processInstanceId+";type:"+type);

		HistoricTaskInstanceEntity taskInfo = null;
		// Without a task id no lookup is made and taskInfo stays null.
		if(WfUtils.isNotEmpty(this.taskId)) {
			HistoricTaskInstanceEntityManager taskManager = commandContext.getHistoricTaskInstanceEntityManager();
			taskInfo = taskManager.findById(taskId);
		} 
		
		// Only the exact, case-sensitive type "circulate" with a found task yields a page. A
		// missing task or any other type gives an empty string.
		if (TYPE_CIRCULATE.equals(type)) {
			if (null == taskInfo) {
				return "";
			}
			return MessageServiceUtil.buildWebPageForTaskInfoAndCirculation(taskInfo);
		} 
		return "";
	}
	
}
