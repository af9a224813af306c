/*
 * Fetches the execution log records of one activity in one process instance. It filters the
 * execution conversion entities on both procinstid and activityid, so only entries matching both
 * values are returned by the entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;

/**
 * 
 * 获取流程执行日志
 *
 */
public class GetBpmnExectionLogCmd implements Command<List<ExeConversionEntity>>, Serializable  {

	/**
	 * 序列化编号
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Process instance id matched against procinstid.
	 */
	private Long procInstId;
	/**
	 * Activity (cell) id matched against activityid.
	 */
	private String cellId;
	
	
	/**
	 * 
	 * @param procInstId
	 * @param cellId
	 */
	public GetBpmnExectionLogCmd(Long procInstId, String cellId) {
		this.procInstId = procInstId;
		this.cellId = cellId;
	}


	@Override
	public List<ExeConversionEntity> execute(CommandContext commandContext) {
		QFilter[] filters = {
				new QFilter("procinstid", "=", this.procInstId),
				new QFilter("activityid", "=", this.cellId)
				
		};
		
		return commandContext.getExeConversionEntityManager().findByQueryFilters(filters);
	}

}
