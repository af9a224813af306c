/*
 * Converts start events between the designer's JSON and the StartEvent model in both directions.
 * fillTypes maps five stencil ids (none, timer, error, message, signal) to this converter, and
 * maps the StartEvent class back to it. From JSON, the base class produces the element, then the
 * node's stencil id picks which event definition to attach. To JSON, the stencil id is derived
 * from the event itself. Timer start events have their definitions written as a "timingConfigs"
 * array, while all others go through addEventProperties.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Event;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;
import kd.bos.workflow.engine.WfUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 开始节点JSON解析
 *  
 */
public class StartEventJsonConverter extends BaseBpmnJsonConverter {
  
  public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
  {
    fillJsonTypes(convertersToBpmnMap);
    fillBpmnTypes(convertersToJsonMap);
  }
  
  public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap)
  {
    convertersToBpmnMap.put("StartNoneEvent", StartEventJsonConverter.class);
    convertersToBpmnMap.put("StartTimerEvent", StartEventJsonConverter.class);
    convertersToBpmnMap.put("StartErrorEvent", StartEventJsonConverter.class);
    convertersToBpmnMap.put("StartMessageEvent", StartEventJsonConverter.class);
    convertersToBpmnMap.put("StartSignalEvent", StartEventJsonConverter.class);
  }
  
  public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap)
  {
    convertersToJsonMap.put(StartEvent.class, StartEventJsonConverter.class);
  }
  
  @Override
  protected String getStencilId(BaseElement baseElement)
  {
	  // Every element passed here must be an Event. The stencil id, and so the JSON shape the
	  // designer gets back, follows from the event as SpecialPropertyUtil classifies it.
	  Event event = (Event) baseElement;
	  return SpecialPropertyUtil.getStartEventType(event);
  }
  
  @Override
  protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement)
  {
	  StartEvent startEvent = (StartEvent) baseElement;
	  super.convertElementToJson(propertiesNode, startEvent);
	  
	  List<EventDefinition> eventDefinitions = startEvent.getEventDefinitions();
	  
	  //定时器启动开始事件
	  if(!eventDefinitions.isEmpty() && (eventDefinitions.get(0) instanceof TimerEventDefinition)) {
		  // Only the first definition decides the branch. Once it is a timer, every entry in the
		  // list is cast to TimerEventDefinition, so the list must then hold timer definitions
		  // only.
		  addTimerEventProperties(eventDefinitions, propertiesNode);
	  }else {
		  addEventProperties(startEvent, propertiesNode);
	  }
  }
  
  @Override
  protected BaseElement newInstanceElement(JsonNode elementNode)
  {
    return new StartEvent();
  }
  
  /**
   * 定时开始事件参数
   */
  private void addTimerEventProperties(List<EventDefinition> eventDefinitions,ObjectNode propertiesNode) {
	  ArrayNode timingConfigs = objectMapper.createArrayNode();
	  // One JSON object is built per definition, in list order; for example, two timer definitions
	  // yield a two-element timingConfigs array.
	  for(EventDefinition eventDefinition : eventDefinitions) {
		  TimerEventDefinition event = (TimerEventDefinition)eventDefinition;
		  ObjectNode timingConfig = objectMapper.createObjectNode();
		  timingConfig.put("timeDate", event.getTimeDate());
		  timingConfig.put("timeDuration", event.getTimeDuration());
		  timingConfig.put("timeCycle", event.getTimeCycle());
		  timingConfig.put("startDate", event.getStartDate());
		  timingConfig.put("endDate", event.getEndDate());
		  timingConfigs.add(timingConfig);
	  }
	  // putIfAbsent leaves an existing "timingConfigs" entry on the node untouched, in which case
	  // the array built here is discarded.
	  propertiesNode.putIfAbsent("timingConfigs", timingConfigs);
  }
  
  @Override
  protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, BaseElement parentElement)
  {
	  StartEvent startEvent = (StartEvent) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
	  
	  //发起人
	  startEvent.setInitiator("initiator");
	  
	  String stencilId = BpmnJsonConverterUtil.getStencilId(elementNode);
	  //定时启动开始事件
	  if("StartTimerEvent".equals(stencilId)) {
		  convertJsonToTimerDefinitions(elementNode, startEvent);
	  }else if("StartErrorEvent".equals(stencilId)){
		  convertJsonToErrorDefinition(elementNode, startEvent);
	  }else if("StartMessageEvent".equals(stencilId)){
		  convertJsonToMessageDefinition(elementNode, startEvent);
	  }else if("StartSignalEvent".equals(stencilId)) {
		  // A signal start inside an EventSubProcess becomes a message definition whose reference
		  // is the subprocess's operation, not a signal definition.
		  if (parentElement instanceof EventSubProcess) {
			  String messageRef = ((EventSubProcess)parentElement).getOperation();
			  convertJsonToMessageDefinition(startEvent, messageRef);
		  } else {
			  convertJsonToSignalDefinition(elementNode, startEvent);
		  }
	  }
	  // A StartNoneEvent, or any stencil not matched above, is returned with no event definition
	  // added.
	  return startEvent;
  }
  
  /**
   * 支持设置开始日期、结束日期
   * @param objectNode
   * @param event
   */
  private void convertJsonToTimerDefinitions(JsonNode objectNode, Event event) {
	  JsonNode timingConfigs = getProperty("timingConfigs", objectNode);
	  // A missing or JSON-null "timingConfigs" leaves the event without timer definitions.
	  if(timingConfigs == null || timingConfigs.isNull()) {
		  return;
	  }
	  Iterator<JsonNode> iterator = timingConfigs.iterator();
	  while(iterator.hasNext()) {
		  JsonNode config = iterator.next();
		  String timeDate = getValueAsString("timeDate", config);
		  String timeDuration = getValueAsString("timeDuration", config);
		  String timeCycle = getValueAsString("timeCycle", config);
		  String startDate = getValueAsString("startDate", config);
	      String endDate = getValueAsString("endDate", config);
		  
		  TimerEventDefinition eventDefinition = new TimerEventDefinition();
		  
		  // Each config keeps only one timer kind, in priority order: date, then cycle, then
		  // duration. For example, a config with both timeCycle and timeDuration filled becomes a
		  // cycle timer only. If all three are empty, no timer value is set.
		  if(WfUtils.isNotEmpty(timeDate)) {
			  eventDefinition.setTimeDate(timeDate);
		  }else if(WfUtils.isNotEmpty(timeCycle)) {
			  eventDefinition.setTimeCycle(timeCycle);
		  }else if(WfUtils.isNotEmpty(timeDuration)) {
			  eventDefinition.setTimeDuration(timeDuration);
		  }
		    
		  // Start and end dates are optional bounds, set independently of the timer kind;
		  // StringUtils treats null and "" alike as absent.
		  if (StringUtils.isNotEmpty(startDate)) {
		      eventDefinition.setStartDate(startDate);
		  }
		    
		  if (StringUtils.isNotEmpty(endDate)) {
		      eventDefinition.setEndDate(endDate);
		  }
	      // A definition is appended for every config entry, even one whose fields are all empty.
	      event.getEventDefinitions().add(eventDefinition);
	  }
  }
  
}
