/*
 * Converts designer JSON nodes with the "WaitTask" stencil into WaitTask elements and registers
 * that pairing in both lookup maps. After the base conversion, default node macros are loaded for
 * the element and collected onto a Process. The macros therefore live at process level, and the
 * node's own "macros" attribute is removed.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WaitTaskJsonConverter extends BaseBpmnJsonConverter {


      public static void fillTypes(
                  Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
                  Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
            fillJsonTypes(convertersToBpmnMap);
            fillBpmnTypes(convertersToJsonMap);
      }

      public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
            convertersToBpmnMap.put("WaitTask", WaitTaskJsonConverter.class);
      }

      public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
            convertersToJsonMap.put(WaitTask.class, WaitTaskJsonConverter.class);
      }

      protected BaseElement newInstanceElement(JsonNode elementNode) {
            return new WaitTask();
      }

      protected String getStencilId(BaseElement baseElement) {
            return "WaitTask";
      }

      protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap, BaseElement rootElement) {
            BaseElement e = super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);
            
            List<Macro> macros = null;
            // Under a Process, the macros are loaded for its process type. Under a SubProcess they
            // are loaded for the subprocess type, but added to the list of the process that
            // getMacroProcess finds.
            if (rootElement instanceof Process){
                  Process process = (Process)rootElement;
                  // The stencil id is always "WaitTask", so the defaults are chosen by node kind
                  // and process type.
                  macros = BpmnModelUtil.loadDefaultNodeMacro(e, process.getProcessType(), this.getStencilId(e));
                  process.getMacros().addAll(macros);
            } else if (rootElement instanceof SubProcess) {
                  SubProcess subProcess = (SubProcess)rootElement;
                  macros = BpmnModelUtil.loadDefaultNodeMacro(e, subProcess.getSubProcessType(), this.getStencilId(e));
                  Process process = getMacroProcess(subProcess);
                  // getMacroProcess may return null; in that case the loaded macros are dropped,
                  // and the attribute is still removed below.
                  if (process != null) {
                        process.getMacros().addAll(macros);
                  }
            }
            
            // Removal happens for every parent type, including parents that are neither Process
            // nor SubProcess, where no macros are loaded at all.
            e.removeAttribute("macros");
            return e;
      }

}
