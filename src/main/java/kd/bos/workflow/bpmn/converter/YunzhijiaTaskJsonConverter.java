/*
 * Converts "YunzhijiaTask" JSON nodes into YunzhijiaTask elements, reusing the audit task
 * conversion and then forcing multi-instance behaviour. After the superclass has converted the
 * node, this class reads the task's sign type. It then installs a fixed loop setup whose
 * participants, count and completion test all come from participantCalc expressions. The loop runs
 * serially only for the serial sign type.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.MultiInstanceLoopCharacteristics;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

public class YunzhijiaTaskJsonConverter extends AuditTaskJsonConverter {


      public static void fillTypes(
                  Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
                  Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
            fillJsonTypes(convertersToBpmnMap);
            fillBpmnTypes(convertersToJsonMap);
      }

      public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
    	  convertersToBpmnMap.put("YunzhijiaTask", YunzhijiaTaskJsonConverter.class);
      }

      public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
            convertersToJsonMap.put(YunzhijiaTask.class, YunzhijiaTaskJsonConverter.class);
      }

      protected String getStencilId(BaseElement baseElement) {
            return "YunzhijiaTask";
      }

      protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, BaseElement rootElement) {
            BaseElement elem = super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);
            YunzhijiaTask task = (YunzhijiaTask) elem;
            
            MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristics();
            // The element variable "participant" names each item drawn from the participants
            // expression; the cardinality and completion condition use the same participantCalc
            // bean.
            multiInstanceLoopCharacteristics.setInputDataItem("#{participantCalc.getParticpants}");
			multiInstanceLoopCharacteristics.setElementVariable("participant");
			multiInstanceLoopCharacteristics.setLoopCardinality("#{participantCalc.getParticpantCount}");
			// The loop is sequential only when the sign type equals SERIAL_AUDIT, ignoring case.
			// Any other value, including null, gives a parallel loop.
			multiInstanceLoopCharacteristics.setSequential(YunzhijiaTask.SERIAL_AUDIT.equalsIgnoreCase(task.getSignType()));
			multiInstanceLoopCharacteristics.setCompletionCondition("#{participantCalc.hasCompleted}");
            
            ((YunzhijiaTask)elem).setLoopCharacteristics(multiInstanceLoopCharacteristics);
            
            // Whatever loop characteristics the superclass conversion left on the element are
            // replaced by the ones built here.
            return elem;
      }
      
      private MultiInstanceLoopCharacteristics parseMultiInstanceLoop(YunzhijiaTask task){
		  MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristics();
		  
		  if(YunzhijiaTask.PARALLEL_AUDIT.equalsIgnoreCase(task.getSignType())){
			  multiInstanceLoopCharacteristics.setSequential(false);
		  }
		  else{
			  multiInstanceLoopCharacteristics.setSequential(true);
		  }
		  
		  return multiInstanceLoopCharacteristics;
	  }

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new YunzhijiaTask();
	}
}
