/*
 * Finds the process instance id for a business key among historic instances that are still running
 * and were not ended by withdrawal, most recently modified first. A business-flow instance takes
 * precedence: when one is found, its direct child in the same result is returned. Otherwise the id
 * comes from a top-level instance or from a child whose parent is a business flow. Returns null
 * when nothing matches.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;

/**
 * 根据业务号获取未撤销的主流程实例id 
 */
public class GetNotWithdrawProcInstIdByBusKeyCmd implements Command<Long>,Serializable {
	
	/** logger */
	protected static Log logger = LogFactory.getLog(GetNotWithdrawProcInstIdByBusKeyCmd.class);
	
	private static final long serialVersionUID = 1806631867229118272L;
	
	/** 业务号 */
	private String businessKey;	
	
	/**
	 * 构造方法
	 * 
	 * @param businessKey 业务号
	 */
	public GetNotWithdrawProcInstIdByBusKeyCmd(String businessKey) {
		this.businessKey = businessKey;		
	}
	

	@Override
	public Long execute(CommandContext commandContext) {
		HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = commandContext.getHistoricProcessInstanceEntityManager();
		EntityQueryBuilder<HistoricProcessInstanceEntity> eb = historicProcessInstanceEntityManager.createQueryBuilder()				
				.addFilter("businessKey", businessKey)
				.addFilter("endTime", "is null", null)
				.addFilter("deleteReason", "!=", DeleteReason.PROCESS_INSTANCE_WITHDRAW)
				.orderBy("modifyDate desc ");
		
		List<HistoricProcessInstanceEntity> result = historicProcessInstanceEntityManager.findByQueryBuilder(eb);
		Long bizInstanceId = null;
		Long procinstId = null;
		// The loop stops at the first business-flow instance or at the first child of a
		// business-flow parent. A top-level instance does not stop it, so a later, less recently
		// modified top-level instance replaces an earlier one.
		for (HistoricProcessInstanceEntity h : result) {
			if (ProcessType.BizFlow.name().equals(h.getProcessType())) {
				bizInstanceId = h.getProcessInstanceId();
				break;
			}
			if (!WfUtils.isNotEmpty(h.getSuperProcessInstanceId())) {
				// 任意取一个，记录log提示
				if (procinstId != null) {
					logger.debug(String.format("businesskey[%s] hiprocess is error, has more instance", businessKey));
				}
				procinstId = h.getId(); 
			} else {
				// Each child instance costs one extra lookup of its parent by id.
				if (ProcessType.BizFlow.name()
							.equals(commandContext.getHistoricProcessInstanceEntityManager().findById(h.getSuperProcessInstanceId())
									.getProcessType())) {
					procinstId = h.getId();
					break;
				}
			}
		}
		// When a business flow was found, its child in the result replaces any id picked before
		// the break. If no such child is listed, the earlier pick stays.
		if (WfUtils.isNotEmpty(bizInstanceId)) {
			for (HistoricProcessInstanceEntity h : result) {
				if (bizInstanceId.equals(h.getSuperProcessInstanceId())) {
					procinstId = h.getId();
					break;
				}
			}
		}
		
		return procinstId;
	}	

}
