/*
 * Finds the next usable user-task nodes for a business object at a given task definition key. The
 * public entry derives a business key from the object's primary key. It uses that key and the task
 * definition key to look up a matching task, which may be null. It then passes that task and the
 * object to the runtime service, which resolves the next nodes against the effective BPMN model
 * for the process definition.
 */
package kd.bos.workflow.engine.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;

public class GetNextUseableUserTaskNodeUtil {
	/**
     * 根据业务对象取下一有效UserTask节点
     * @param processDefinitionId
     * @param taskdefinitionkey
     * @param model
     * @return
     */
    public static List<java.util.Map<String, Object>> getNextUseableUserTaskNode(Long processDefinitionId,String taskdefinitionkey,DynamicObject model){
    	List<java.util.Map<String, Object>> mapList=null;
    	//1.根据业务模型 转换业务key
		String businessKey=getBusinessKeyFromBillModel(model);
		//2.根据业务key taksdeinitionkey查到流程节点记录
		TaskInfo taskInfo=getTaskInfo(businessKey,taskdefinitionkey);
		//3.根据流程节点信息 获取下一节点数据
		mapList=getNextNodeInfo(processDefinitionId,taskdefinitionkey,model,taskInfo);
		
    	return mapList;
    }
    
    /**根据业务模型 转换业务key
     * @param model
     * @return
     */
    public static String getBusinessKeyFromBillModel(DynamicObject model){
    	String businessKey=null;
    	if(null!=model){
        	Object pkValue=model.getPkValue();
        	//补加条件 如果主键是空字符串 或者"0"的话 说明业务平台还未落库，返回null
            if (WfUtils.isNotEmptyString(pkValue) && !"0".equals(pkValue.toString())) {
            	businessKey=pkValue.toString();
		    }
    	}
    	return businessKey;
    }
    
    /**根据业务key taksdeinitionkey查到流程节点
     * @param businessKey
     * @param taskdefinitionkey
     * @return
     */
    private static TaskInfo getTaskInfo(String businessKey,String taskdefinitionkey){
    	TaskInfo taskInfo=null;
    	// Without a business key no query runs and null is returned, so later steps proceed with
    	// no task.
    	if (WfUtils.isNotEmpty(businessKey)){
	        QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
	                new QFilter("taskDefinitionKey", "=", taskdefinitionkey) };
	        List<TaskEntity> taskInfos = WfUtils.getWfService().getTaskService().findTasksByFilter(filters);
	        if (WfUtils.isNotEmptyForCollection(taskInfos)) {
	        	// When several tasks match both filters, only the first one returned is used.
	        	taskInfo=taskInfos.get(0);
	        }
    	}
    	return taskInfo;
    }
    
    /**获取下一业务节点信息
     * @param processdefinitionid
     * @param taskdefinitionkey
     * @param bizObj
     * @param taskInfo
     * @return
     */
    private static List<java.util.Map<String, Object>> getNextNodeInfo(Long processdefinitionid,String taskdefinitionkey, DynamicObject bizObj,TaskInfo taskInfo){
    	List<java.util.Map<String, Object>> nodeInfo=null;
    	
    	//获取processInstanceId
    	Long processInstanceId=null==taskInfo?null:taskInfo.getProcessInstanceId();
    	
        // The business object is wrapped as a variable scope so the effective model lookup is
        // given the object's data.
        VariableScope variableScope = new BusinessModelVariableScope(bizObj);
        BpmnModel bpmnModel = ParticipantRangeUtil.getRealBpmnModel(processdefinitionid, processInstanceId, variableScope);

        UserTask userTask = ParticipantRangeUtil.getRealFlowElement(bpmnModel, taskdefinitionkey);
        
        // A new, empty variables map is passed, so this path supplies no extra process variables.
        Map<String, Object> variables=new HashMap<String, Object>();
    	//根据bpmnModel、userTask查找下一节点
    	nodeInfo = WfUtils.getWfService().getRuntimeService().getNextUseableUserTaskNodeForProcessStart(userTask,variables, bizObj, bpmnModel,
                taskInfo);
    	
    	return nodeInfo;
    }
}
