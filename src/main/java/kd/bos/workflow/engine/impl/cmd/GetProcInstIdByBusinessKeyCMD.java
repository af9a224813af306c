/*
 * Finds the process instance id for a business key of any process type, preferring running
 * executions over history. execute throws on a null key, then takes the process instance id of the
 * newest execution sorted by createDate descending. Only when no execution matches does it look up
 * the latest historic process instance for the key, returning null if there is none.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据业务主键 获取流程实例
 */
public class GetProcInstIdByBusinessKeyCMD implements Command<Long>, Serializable {

	private static final long serialVersionUID = 1806631867229118272L;
	private String businessKey;
	
	public GetProcInstIdByBusinessKeyCMD(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		if(businessKey == null){
			throw new WFIllegalArgumentException("businessKey is null");
		}
		
		List<ExecutionEntity> executionEntities  = commandContext.getExecutionEntityManager()
			.findByQueryBuilder(commandContext.getExecutionEntityManager().createQueryBuilder().addFilter("businessKey", businessKey).orderBy("createDate desc"));
		
		// No entity number or process type filter applies here, so the first execution may belong
		// to any kind of flow that shares the key.
		if(executionEntities != null && executionEntities.size() > 0){
			return executionEntities.get(0).getProcessInstanceId();
		}else{
			HistoricProcessInstance hiProcInst = 
					commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
			
			if(hiProcInst != null){
			    HistoricProcessInstanceEntityImpl impl = (HistoricProcessInstanceEntityImpl) hiProcInst;
				return impl.getProcessInstanceId();
			}
		}
		return null;
	}
}
