/*
 * Resolves a process definition from a dynamic config scheme id in two lookups: the scheme by its
 * id, then the definition by the scheme's procDefId. Both a missing id and a missing scheme yield
 * null instead of an exception.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 根据方案ID查询流程定义
 *
 */
public class GetProcessDefinitionEntityBySchemeIdCmd implements Command<ProcessDefinitionEntity>, Serializable {

    private static final long serialVersionUID = -1228322767119645317L;
    
    private Long schemeId;
    
    public GetProcessDefinitionEntityBySchemeIdCmd(Long schemeId) {
    	this.schemeId = schemeId;
    }

    @Override
    public ProcessDefinitionEntity execute(CommandContext commandContext) {
    	// An id that WfUtils.isEmpty reports as empty returns null before either entity manager is
    	// queried.
    	if(WfUtils.isEmpty(schemeId)){
    		return null;
    	}
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
        // If no scheme has this id, the second lookup is skipped and null falls through.
        if(scheme != null){
        	return commandContext.getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
        }
        
        return null;
    }

}
