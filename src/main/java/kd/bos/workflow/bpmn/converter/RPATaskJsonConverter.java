/*
 * Registers this converter for the "RPATask" stencil and the RPATask model class, and turns
 * designer JSON into an RPATask element. fillTypes fills both lookup maps. During conversion the
 * base class produces the element first. This class then loads default node macros for the
 * enclosing process's type and appends them to that process, so the macros are held at process
 * level. Finally it drops the element's own "macros" attribute.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class RPATaskJsonConverter extends BaseBpmnJsonConverter {
		  
	  public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
	  {
	    fillJsonTypes(convertersToBpmnMap);
	    fillBpmnTypes(convertersToJsonMap);
	  }
	  
	  private static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
	    convertersToBpmnMap.put("RPATask", RPATaskJsonConverter.class);
	  }
	  
	  private static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
	  {
	    convertersToJsonMap.put(RPATask.class, RPATaskJsonConverter.class);
	  }
	  
	  protected BaseElement newInstanceElement(JsonNode elementNode)
	  {
	    return new RPATask();
	  }
	  
	  protected String getStencilId(BaseElement baseElement)
	  {
	    return "RPATask";
	  }
	  
	  protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, BaseElement rootElement)
	  {
	    BaseElement e = super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);
	    
	    List<Macro> macros = null;
	    if ((rootElement instanceof Process)) {
	      Process process = (Process)rootElement;
	      // Macros are loaded only when the parent is a Process; under any other parent none are
	      // added, yet the "macros" attribute is still removed below.
	      macros = BpmnModelUtil.loadDefaultNodeMacro(e, process.getProcessType(), getStencilId(e));
	      process.getMacros().addAll(macros);
	    }
	    e.removeAttribute("macros");
	    return e;
	  }
	  
}
