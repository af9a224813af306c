/*
 * Parser for a custom-event macro of the form "<activityId>event". It finds the wait task with
 * that id in the running process and reads the process-instance variable
 * "<activityId>.<eventNumber>", using "{}" when that variable is empty. The text is then parsed
 * with Jackson, and a parse error is rethrown as a KDException with the condition-parse error
 * code.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 自定义事件宏
 * 
 */
public class EventMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    protected static final String DEFALUTJSON = "{}";

    public EventMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // Drops the trailing "event" suffix without checking it. For example, "usertask3event"
        // gives "usertask3", and a macro that is exactly "event" gives "" and skips the lookup.
        String activityId = macro.substring(0, (macro.length() - CalculatorConstants.MACRO_EVENT.length()));
        String eventSrcJson = "";
        if (WfUtils.isNotEmpty(activityId)) {
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
            // The element with this id must be a WaitTask whose timing model names the event.
            WaitTask waitTask = (WaitTask)process.getFlowElement(activityId);
            String eventNum = waitTask.getTimingModel().getEvent();
            String variableKey = String.format("%s.%s", activityId, eventNum);
            eventSrcJson = (String)execution.getProcessInstance().getVariable(variableKey);
            eventSrcJson = (WfUtils.isNotEmpty(eventSrcJson) ? eventSrcJson : DEFALUTJSON);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Success yields null; any exception from the parse or the event construction becomes
            // a KDException carrying the stack trace.
            objectMapper.readTree(eventSrcJson);
            new KDBizEvent("");
            return null;
        } catch (Exception e) {
            throw new KDException(WFErrorCode.conditionParseError(), new Object[] {WfUtils.getExceptionStacktrace(e)});
        }

    }

}
