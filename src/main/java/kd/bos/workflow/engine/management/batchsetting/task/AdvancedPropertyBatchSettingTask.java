/*
 * Scheduled task for advanced properties. It rebuilds the property list from its JSON parameter,
 * reads the stencil type and the id grouping, and hands them with itself to the management
 * service, which can then report progress through this task.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AdvancedPropertyBatchSettingTask extends AbstractBatchSettingTask{

	@Override
	public void executeTask(Map<String, Object> params) {
		String propertiesStr = (String) params.get("properties");
		List<BatchSettingProperty> properties = SerializationUtils.fromJsonStringToList(propertiesStr,BatchSettingProperty.class);
		
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		
		String stencilType = (String) params.get("stencilType");
		
		Map<String,List<Long>> map = (Map<String, List<Long>>) params.get("classifiedMap");
		// The grouping arrives with String keys, which are parsed with Long.valueOf, so "1001"
		// becomes 1001L. A non-numeric key throws NumberFormatException, and the base execute
		// reports that as a failure. A missing map throws NullPointerException at map.size().
		Map<Long,List<Long>> classifiedMap = new HashMap<>(map.size());
		for(Map.Entry<String, List<Long>> entry : map.entrySet()){
			classifiedMap.put(Long.valueOf(entry.getKey()) , entry.getValue());
		}
		
		wfService.getManagementService().batchSettingAdvancedProperties(stencilType,classifiedMap,properties,this);
	}
}
