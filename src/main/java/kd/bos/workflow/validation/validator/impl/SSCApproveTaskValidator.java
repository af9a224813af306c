/*
 * Validates a shared-service approval node of a workflow model, treated as an AuditTask. validate
 * checks the node directly: its base info, its bill against the process bill, and that each
 * decision option has an audit type. It also checks that reject options without targets are
 * justified by an outgoing condition, that decision options exist, and that an auto-circulation
 * trigger names a real option. collectValidationDatas instead emits deferred condrule data for
 * reject targets that no longer exist in the process or are not reachable as reject targets from
 * this node. validate works on a copy of the caller's key map marked systemError, but some
 * findings are lowered to warnings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class SSCApproveTaskValidator extends BaseElementValidatorImpl {

  /**
   * Per-instance logger, used only when computing the reject nodes fails.
   */
  private final Log logger = LogFactory.getLog(this.getClass());

  @Override
  public void validate(FlowElement flowElement, List<ValidationError> errors,
      Map<String, Object> keyMapIn) {
    // Object info is built on the caller's map before it is copied. infoType is then set only on
    // the copy, so the caller's map keeps its own value.
    super.buildObjectInfo(flowElement, keyMapIn);
    Map<String, Object> keyMap = new HashMap<String, Object>();
    keyMap.putAll(keyMapIn);
    keyMap.put("infoType", "systemError");
    super.validateBaseInfo(flowElement, errors, keyMap);
    // The cast requires the element to be an AuditTask; any other element type throws
    // ClassCastException.
    AuditTask sscApproveTask = (AuditTask) flowElement;
    String objType = ResManager.loadKDString("基本信息", "AuditTaskValidator_2", "bos-wf-engine",
        new Object[0]);
    String entityNumber = sscApproveTask.getEntityNumber();
    if (StringUtils.isEmpty(entityNumber)) {
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      String info = ResManager.loadKDString("单据不能为空", "AuditTaskValidator_3",
          "bos-wf-engine", new Object[0]);
      validationError.setInfo(info);
      validationError.setObjType(objType);
      errors.add(validationError);
    } else {
      String entraBill = (String) keyMap.get("entityNumber");
      // A mismatch is reported only when the process bill is known; when it is empty, any node
      // bill passes.
      if (WfUtils.isNotEmpty(entraBill)) {
        if (!entraBill.equals(entityNumber)) {
          String info = String.format(ResManager.loadKDString("单据(%1$s)与流程单据不一致",
              "AuditTaskValidator_125", "bos-wf-engine", new Object[0]),
              sscApproveTask.getEntityName());
          ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
          validationError.setInfo(info);
          validationError.setObjType(objType);
          errors.add(validationError);
        }
      }
    }
    objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0", "bos-wf-engine",
        new Object[0]);
    List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
    if (decisionOptions != null && decisionOptions.size() > 0) {
      for (DecisionOption decisionOption : decisionOptions) {
        String auditType = decisionOption.getAuditType();
        // An option with no audit type gets an error and skips the reject-specific checks below.
        if (WfUtils.isEmpty(auditType)) {
          String info = ResManager.loadKDString("审批决策项 审批类型不能为空",
              "AuditTaskValidator_14", "bos-wf-engine", new Object[0]);
          ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
          validationError.setInfo(info);
          validationError.setObjType(objType);
          errors.add(validationError);
          continue;
        }
        if ("reject".equals(auditType)) {
          List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
          // A reject option that neither rejects to the previous node nor lists targets produces a
          // warning, unless an outgoing flow's condition already routes on the approval result.
          if (!decisionOption.isRejectPreNodeScene()
              && (rejectOptions == null || rejectOptions.isEmpty())) {
            boolean needApprove = true;
            for (SequenceFlow sequenceFlow : sscApproveTask.getOutgoingFlows()) {
              if (sequenceFlow.getConditionalRule() == null) {
                continue;
              }
              if (sequenceFlow.getConditionalRule() != null
                  && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
                // The lower-case "auditNumber" is searched for first. Matching is case-sensitive,
                // so a node-prefixed variable such as "task1AuditNumber" does not match it; the
                // second pattern, built from the source node id, catches that form.
                Pattern pattern = Pattern.compile("auditNumber");
                Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
                if (matcher.find()) {
                  needApprove = false;
                  break;
                } else {
                  // The pattern is the source node id followed by AuditNumber; for example, source
                  // id task1 gives task1AuditNumber.
                  pattern = Pattern
                      .compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
                  matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
                  if (matcher.find()) {
                    needApprove = false;
                    break;
                  }
                }
              }
            }
            // This is raised as a warning rather than an error, since the message itself says it
            // can be ignored when no nodes are selectable.
            if (needApprove) {
              String info = ResManager.loadKDString("审批决策项 驳回时可选节点为空，如无可选数据可忽略此项",
                  "AuditTaskValidator_15", "bos-wf-engine", new Object[0]);
              ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
              validationError.setInfo(info);
              validationError.setObjType(objType);
              validationError.setInfoType("warning");
              errors.add(validationError);
            }
          }

        }
      }
    }
    if (StringUtils.isEmpty(sscApproveTask.getOperationStr())) {
      // 审批决策项为空就报错误信息
      String info = ResManager.loadKDString("审批决策项不能为空", "AuditTaskValidator_16",
          "bos-wf-engine", new Object[0]);
      // This check uses the serialized operation string, not the decision option list, so it runs
      // even when the loop above had nothing to check.
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      validationError.setInfo(info);
      validationError.setObjType(objType);
      errors.add(validationError);
    }
    // auto circulation triggered by a decision option must reference an existing option
    CirculateModel circulateModel = sscApproveTask.getCirculateModel();
    if (circulateModel != null && circulateModel.getCirculate() != null
        && circulateModel.isCirculateWhenMatch()) {
      String trigger = circulateModel.getCirculate().getTrigger();
      // A null trigger, the triggers "start" and "end", or an empty option list end the method
      // with nothing reported; because this is the last check, returning skips nothing else.
      if (trigger == null || !CollectionUtils.isNotEmpty(decisionOptions) || "start".equals(trigger)
          || "end".equals(trigger)) {
        return;
      }
      // The trigger must equal the number of some option. For example, trigger opt2 passes with
      // options opt1 and opt2, but fails with only opt1.
      Boolean flag = false;
      for (DecisionOption option : decisionOptions) {
        String optionNumber = option.getNumber();
        if (trigger.equals(optionNumber)) {
          flag = true;
          break;
        }
      }
      if (!flag) {
        String info = ResManager.loadKDString("自动传阅的触发时机不能为空", "SSCApproveTaskValidator_1",
            "bos-wf-engine", new Object[0]);
        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
        validationError.setInfo(info);
        validationError
            .setObjType(ResManager.loadKDString("节点控制", "AuditTaskValidator_10", "bos-wf-engine",
                new Object[0]));
        // An unmatched trigger is reported as a warning under the node-control category, not as a
        // system error.
        validationError.setInfoType("warning");
        errors.add(validationError);
      }
    }
  }

  @Override
  public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
      List<ValidationData> validationDatas, Map<String, Object> keyMap) {
    AuditTask sscApproveTask = (AuditTask) flowElement;
    // These are the process's task ids used for the existence check on each reject target.
    Set<String> canRejectTaskIds = ValidatorUtil.getCanRejectTaskInfos(process);
    List<FlowElement> rightNodes = new ArrayList<>();
    // If reading the model or computing the reject nodes throws, the failure is logged and
    // rightNodes stays empty. Every reject target that does exist then fails the reachability
    // check below.
    try {
      BpmnModel bpmnModel = (BpmnModel) keyMap.get("bpmnModel");
      rightNodes = BpmnModelUtil.getRejectNodes(bpmnModel, sscApproveTask.getId());
    } catch (Exception e) {
      logger.error("get reject nodes failed!" + WfUtils.getExceptionStacktrace(e));
    }
    // The ids go into a set so that each reject option needs only a quick membership test.
    Set<String> rightTaskIds = new HashSet<>(rightNodes.size());
    if (!rightNodes.isEmpty()) {
      for (int i = 0; i < rightNodes.size(); i++) {
        FlowElement fe = rightNodes.get(i);
        rightTaskIds.add(fe.getId());
      }
    }
    List<DecisionOption> decisionOptions = sscApproveTask.getDecisionOptions();
    // Without decision options nothing is collected; the reject nodes computed above are simply
    // discarded.
    if (decisionOptions == null || decisionOptions.isEmpty()) {
      return;
    }
    for (DecisionOption decisionOption : decisionOptions) {
      String auditType = decisionOption.getAuditType();
      if ("reject".equals(auditType)) {
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        if (null != rejectOptions && !rejectOptions.isEmpty()) {
          for (SelectNodesModel selectNodesModel : rejectOptions) {
            String itemId = selectNodesModel.getItemId();
            String itemName = selectNodesModel.getName();
            String objType = ResManager.loadKDString("参与人", "AuditTaskValidator_0",
                "bos-wf-engine", new Object[0]);
            // the reject target must still exist in the process
            if (!canRejectTaskIds.contains(itemId)) {
              String info = String
                  .format(ResManager
                          .loadKDString("审批决策项可驳回节点(%1$s)不存在", "AuditTaskValidator_109",
                              "bos-wf-engine", new Object[0]),
                      itemName);
              // Info, object type and severity are set on the built info and not written into
              // keyMap, so keyMap is unchanged here.
              ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
              validationInfo.setInfo(info);
              validationInfo.setObjType(objType);
              validationInfo.setInfoType("systemError");
              validationDatas.add(
                  ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
              // Skipping ahead gives a missing target exactly one entry, rather than also the
              // "wrong node" entry.
              continue;
            }
            // the reject target must be one of the nodes this task can reject to
            if (!rightTaskIds.contains(itemId)) {
              String info = String
                  .format(ResManager
                          .loadKDString("审批决策项可驳回节点(%1$s)错误，请重新设置",
                              "AuditTaskValidator_119", "bos-wf-engine", new Object[0]),
                      itemName);
              ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
              validationInfo.setInfo(info);
              validationInfo.setObjType(objType);
              validationInfo.setInfoType("systemError");
              validationDatas.add(
                  ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
            }
          }
        }
      }
    }
  }

}
