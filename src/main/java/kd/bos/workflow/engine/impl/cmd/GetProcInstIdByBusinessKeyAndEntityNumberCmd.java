/*
 * Resolves the newest approval-flow process instance id for a business key and entity number,
 * looking first at running executions and then at history. execute rejects a null key or entity
 * number, then queries executions filtered by business key, entity number and the AuditFlow
 * process type, newest first. When no running execution matches, it asks the historic process
 * instance manager for the latest audit instance with the same key and entity number, and returns
 * null if there is none.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据业务主键，实体编号 获取最新的流程实例
 */
public class GetProcInstIdByBusinessKeyAndEntityNumberCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 3775422900790134092L;
    private String businessKey;
    private String entityNumber;
    
    public GetProcInstIdByBusinessKeyAndEntityNumberCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        if(businessKey == null){
            throw new WFIllegalArgumentException("businessKey is null");
        }
        if(entityNumber == null){
            throw new WFIllegalArgumentException("entityNumber is null");
        }
        
        // 只查找审批流
        List<ExecutionEntity> executionEntities  = commandContext.getExecutionEntityManager()
            .findByQueryBuilder(commandContext.getExecutionEntityManager().createQueryBuilder()
                   .addFilter("businessKey", businessKey).addFilter("entityNumber", entityNumber).addFilter("processType", ModelType.AuditFlow.name())
                   .orderBy("createDate desc"));
        
        // Rows are sorted by createDate descending, so index 0 is the most recently created
        // matching execution; a null or empty list falls through to the history lookup.
        if(executionEntities != null && executionEntities.size() > 0){
            return executionEntities.get(0).getProcessInstanceId();
        }
        
        HistoricProcessInstance hiProcInst = 
               commandContext.getHistoricProcessInstanceEntityManager().findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(businessKey, entityNumber);
        
        if(hiProcInst != null){
            // The cast expects the manager to return the entity implementation; any other
            // HistoricProcessInstance type would throw ClassCastException here.
            HistoricProcessInstanceEntityImpl impl = (HistoricProcessInstanceEntityImpl) hiProcInst;
            return impl.getProcessInstanceId();
        }
        return null;
    }
}
