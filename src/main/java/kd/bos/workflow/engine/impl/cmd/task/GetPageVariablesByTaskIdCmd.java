/*
 * Loads the page parameters stored for a task and turns their JSON text back into a map. They are
 * kept as a variable instance named by VariableConstants.PAGEPARAMETER. Returns null, not an empty
 * map, when no such variable exists.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

public class GetPageVariablesByTaskIdCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = 2201339287417669769L;

	private Long taskId;

	public GetPageVariablesByTaskIdCmd(Long taskId) {
		this.taskId = taskId;
	}

	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String, Object> variables = null;
		QFilter q1 =  new QFilter("name","=",VariableConstants.PAGEPARAMETER);
		QFilter q2 =  new QFilter("taskId","=",taskId);
		// Both filters must hold at once: the variable name and the task id.
		QFilter[] qFilters = new QFilter[]{q1,q2};
		List<VariableInstanceEntity> entities = commandContext.getVariableInstanceEntityManager().findByQueryFilters(qFilters);
		if(WfUtils.isNotEmptyForCollection(entities)){
			// If several rows match, only the first one returned is used, and no ordering is
			// requested.
			VariableInstanceEntity vIEnity = entities.get(0);
			String textValue = vIEnity.getTextValue();
			// The text is parsed into a raw Map, so the types of its values are whatever the JSON
			// deserializer produces.
			variables = SerializationUtils.fromJsonString(textValue, Map.class);
		}
		return variables;
	}

}
