/*
 * Resolves an ExecuteResult macro by reading the execution variable named by the macro and turning
 * a stored result map's "value" into a Jackson tree. When the map's fetchType is "dynamic", the
 * service task of the activity named by the macro prefix is run again first, and the value is then
 * read from the variable it leaves.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoMicroServiceTaskActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExecuteResultMacroParserImpl extends DefaultMacroParserImpl implements MacroParser
{
  private Log log = LogFactory.getLog(getClass());
  
  public ExecuteResultMacroParserImpl(String macro)
  {
    super(macro);
  }
  
  @Override
  public Object parseMacro(ExecutionEntity execution)
  {
    Object result = execution.getVariable(this.macro);
    
    if ((result instanceof Map))
    {
      try
      {
        Map<String, Object> map = (Map)result;
        
        Object value = map.get("value");
        String fetchType = (String)map.get("fetchType");
        
        if ("dynamic".equals(fetchType))
        {
          // e.g. macro "task1ExecuteResult" gives activity id "task1".
          String activityId = this.macro.substring(0, this.macro.length() - "ExecuteResult".length());
          kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
          AutoMicroServiceTask autoMicroServiceTask = (AutoMicroServiceTask)process.getFlowElement(activityId);
          AutoMicroServiceTaskActivityBehavior amst = new AutoMicroServiceTaskActivityBehavior(autoMicroServiceTask);
          amst.invokeService(execution);
          map = (Map)execution.getVariable(this.macro);
          value = map.get("value");
        }
        
        ObjectMapper objectMapper = new ObjectMapper();
        // Decimals are kept exactly as BigDecimal nodes, and null fields are left out of the tree.
        objectMapper.setNodeFactory(new JsonNodeFactory(true));
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return objectMapper.valueToTree(value);
      }
      catch (Exception e)
      {
        // Any failure is logged and the raw variable value is returned instead; values that are
        // not maps are returned untouched.
        this.log.error(WfUtils.getExceptionStacktrace(e));
      }
    }
    return result;
  }
}
