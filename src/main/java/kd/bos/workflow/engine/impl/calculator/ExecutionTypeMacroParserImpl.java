/*
 * Resolves an ExecutionType macro to the key recording how an activity was carried out, such as
 * byHand. During a precomputation it asks PercomputatorUtils first; otherwise it reads the first
 * historic instance of the activity in the current process instance. When the execution carries
 * the enum-building flag, buildEnumText also stores the found key with its localized label as a
 * one-item combo list.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class ExecutionTypeMacroParserImpl
  extends DefaultMacroParserImpl
  implements MacroParser
{
  /**
   * Maps execution-type keys to localized labels; insertion order is kept.
   */
  private Map<String, String> types = new LinkedHashMap();
  
  public ExecutionTypeMacroParserImpl(String macro)
  {
    super(macro);
    this.types.put("byHand", ResManager.loadKDString("人工", "ExpressionPropUtils_15", "bos-wf-engine", new Object[0]));
    this.types.put("byAuto", ResManager.loadKDString("自动", "ExpressionPropUtils_16", "bos-wf-engine", new Object[0]));
    this.types.put("skip", ResManager.loadKDString("跳过", "ExpressionPropUtils_17", "bos-wf-engine", new Object[0]));
    this.types.put("jump", ResManager.loadKDString("跳转", "ExpressionPropUtils_18", "bos-wf-engine", new Object[0]));
  }
  
  @Override
  public Object parseMacro(ExecutionEntity execution)
  {
    String BYHAND = "";
    // e.g. macro "task1ExecutionType" gives activity "task1"; a macro shorter than the suffix
    // throws.
    String activityId = this.macro.substring(0, this.macro.length() - "ExecutionType".length());
    if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null)
    {
      // A null precomputed result falls through to the history lookup.
      Object result = PercomputatorUtils.getExecutionType(activityId, execution);
      if (result != null)
      {
        buildEnumText(execution, String.valueOf(result));
        return result;
      }
    }
    HistoricActivityInstanceEntityManager hisActInstManager = Context.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
    
    List<HistoricActivityInstanceEntity> entities = hisActInstManager.findByActivityId(execution.getProcessInstanceId(), activityId);
    if ((entities != null) && (!entities.isEmpty()))
    {
      HistoricActivityInstanceEntity hisActInst = entities.get(0);
      String executionType = hisActInst.getExecutionType();
      // A blank stored type counts as "byHand"; a null type is returned as null but is passed to
      // buildEnumText as the text "null", which has no label.
      String ret = (executionType != null) && ("".equals(executionType.trim())) ? "byHand" : executionType;
      buildEnumText(execution, String.valueOf(ret));
      return ret;
    }
    // With no historic instance, null is returned and no enum text is built.
    return null;
  }
  
  /**
   * Runs only while the BUILDENUMMARCOMARK transient flag is set, and clears that flag, so one
   * flag yields one combo list for the first macro resolved. Keys without a label get an empty
   * name.
   */
  protected void buildEnumText(ExecutionEntity execution, String key)
  {
    if (execution.getTransientVariable(VariableConstants.BUILDENUMMARCOMARK) != null)
    {
      execution.removeTransientVariable(VariableConstants.BUILDENUMMARCOMARK);
      List<ValueMapItem> items = new ArrayList(1);
      ValueMapItem item = new ValueMapItem();
      item.setValue(key);
      String n = this.types.get(key);
      if (n == null) {
        n = "";
      }
      item.setName((LocaleString)WfUtils.getMultiLangValue(n));
      items.add(item);
      execution.setTransientVariable(VariableConstants.ENUMMARCOCOMBOS, items);
    }
  }
}
