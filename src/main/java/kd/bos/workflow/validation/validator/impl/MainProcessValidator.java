/*
 * Checks the structure and settings of a workflow main process and appends a ValidationError for
 * each rule it breaks. It also gathers ValidationData entries that name the org, bills, bill
 * operations, plugins, condition rules and start-item entities the process refers to. validate
 * runs a fixed series of checks in order: start and end events, optional node-sequence ordering,
 * business id, fork/join pairing for audit flows, compensation wiring for business flows, the
 * bill, the next-person setting and the plugin count. Every check writes into one copied keyMap,
 * so keys set by an earlier check stay there and label later errors unless overwritten.
 * validateSequence walks the graph depth-first with two visited sets that the caller clears
 * afterwards, while collectValidationDatas works independently of validate.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NodeControlIntensity;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ExecBaseElementValidatorImpl;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;
import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;
import kd.bos.workflow.validation.validator.ValidatorRegistCenter;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class MainProcessValidator extends MainProcessValidatorImpl
{
  /**
   * A broken rule never stops the run: each failing check adds one or more errors and the method
   * carries on, so one call can report many problems. keyMapIn is copied so the keys written below
   * do not reach the caller's map, though keyMapIn is still read directly for the BpmnModel.
   */
  @Override
  public void validate(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationError> errors, Map<String, Object> keyMapIn) {
    Map keyMap = new HashMap(16);
    keyMap.putAll(keyMapIn);
    keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_SE);
    keyMap.put(ValidatorConstants.KEY_ACTIVITYID, mainProcess.getResourceId());
    List startEvents = mainProcess.findFlowElementsOfType(StartEvent.class);
    // A null list or a count other than one, such as zero or two start events, gives one error and
    // skips the sequence check, which needs a single start node to walk from.
    if ((startEvents == null) || (startEvents.size() != 1)) {
      String info = ResManager.loadKDString("流程必须有且仅有一个开始节点", "MainProcessValidator_0", "bos-wf-engine", new Object[0]);
      keyMap.put(ValidatorConstants.KEY_INFO, info);
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      errors.add(validationError);
    } else {
      Set nodeIds = new HashSet();
      Set sequenceFlowIds = new HashSet();
      StartEvent startEvent = (StartEvent)startEvents.get(0);
      // Only the exact string "true" from the config center turns ordering checks on; a missing or
      // different value leaves them off. The start event itself must also carry a sequence for the
      // walk to run.
      boolean enableControlIntensity = "true".equals(WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_PROCTEMPLATE_CONTROLINTENSITY));
      if ((enableControlIntensity) && (startEvent.getControlIntensity() != null) && (startEvent.getControlIntensity().getSequence() != null))
      {
        BpmnModel bpmnModel = (BpmnModel)keyMapIn.get(ValidatorConstants.BPMNMODEL);
        // The model comes from keyMapIn under BPMNMODEL and lets the walk tell loop-back flows
        // apart from real ordering faults. The two sets are cleared right after, so they hold no
        // state past this call.
        FlowNode[] errorNodes = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, startEvent, null);
        nodeIds.clear();
        sequenceFlowIds.clear();
        // A non-null result is the first adjacent pair the walk finds whose second sequence is not
        // greater than the first. With start 1, A 2 and B 2, the pair is A and B, since 2 is not
        // above 2.
        if ((errorNodes != null) && (errorNodes.length == 2)) {
          FlowNode node = errorNodes[0];
          // A node without control intensity shows its sequence as null in the message.
          Integer nodeSeq = null;
          if (node.getControlIntensity() != null) {
            nodeSeq = node.getControlIntensity().getSequence();
          }
          FlowNode nextNode = errorNodes[1];
          Integer nextNodeSeq = null;
          if (nextNode.getControlIntensity() != null) {
            nextNodeSeq = nextNode.getControlIntensity().getSequence();
          }
          String info = String.format(ResManager.loadKDString("%1$s(%2$s) 节点顺序(%3$s) 与 %4$s(%5$s) 节点顺序(%6$s)设置有误，请检查。", "MainProcessValidator_28", "bos-wf-engine", new Object[0]), new Object[] { node.getName(), node.getNumber(), nodeSeq, nextNode.getName(), nextNode.getNumber(), nextNodeSeq });
          keyMap.put(ValidatorConstants.KEY_INFO, info);
          // These object name and type keys stay in keyMap and so also label any later errors
          // built from it, unless a later check replaces them.
          keyMap.put(ValidatorConstants.KEY_OBJNAME, String.format("%s、%s", new Object[] { node.getName(), nextNode.getName() }));
          keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("控制强度信息", "MainProcessValidator_29", "bos-wf-engine", new Object[0]));
          errors.add(ValidatorUtil.getValidationError(keyMap));
        }

      }

    }

    // This runs even when the start-event check failed, so a process with neither kind of event
    // gets two errors.
    List endEvents = mainProcess.findFlowElementsOfType(EndEvent.class);
    if ((endEvents == null) || (endEvents.size() != 1)) {
      String info = ResManager.loadKDString("流程必须有且仅有一个结束节点", "MainProcessValidator_1", "bos-wf-engine", new Object[0]);
      keyMap.put(ValidatorConstants.KEY_INFO, info);
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      errors.add(validationError);
    }
    String businessId = mainProcess.getBusinessId();
    String number = mainProcess.getNumber();
    // A blank business id falls back to the latest stored definition whose key equals the process
    // number. If no definition exists, the blank value goes on to validateBusinessId unchanged.
    if (StringUtils.isBlank(businessId))
    {
      RepositoryService repositoryService = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
      QFilter[] filters = { new QFilter("key", "=", number) };
      // The query reads only the businessid field, ordered by modifydate descending, so index zero
      // is the most recently modified definition.
      List procDefs = repositoryService.findEntitiesByFilters("wf_processdefinition", filters, "businessid", "modifydate desc");
      if ((CollectionUtils.isNotEmpty(procDefs)) && (procDefs.get(0) != null)) {
        String procdefBusinessId = ((ProcessDefinitionEntity)procDefs.get(0)).getBusinessId();
        // If the stored definition also has a blank business id, the process number is used as the
        // id.
        if (StringUtils.isBlank(procdefBusinessId)) {
          procdefBusinessId = number;
        }
        businessId = procdefBusinessId;
      }
    }
    // validateBusinessId reports a problem as a message; a blank result means the id passed.
    String errorMsg = WfUtils.validateBusinessId(businessId);
    if (StringUtils.isNotBlank(errorMsg)) {
      keyMap.put(ValidatorConstants.KEY_INFO, errorMsg);
      keyMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
      keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      validationError.setProperty(ValidatorConstants.PROPERTY_BUSINESSID);
      errors.add(validationError);
    }
    List<FlowElement> elements = mainProcess.getFlowElementList();
    if (ProcessType.AuditFlow.name().equals(mainProcess.getProcessType())) {
      // pair is a running balance. It goes up by one for each fork whose out setting is
      // OUTSET_LEAVEWHENALLMEET or OUTSET_LEAVEWHENFRISTONE, and down by one for each join whose
      // in setting is INSET_ENTERWHENALLARRIVE. Only the total is compared, not the order. Two
      // forks and one join end at 1 and fail, while one fork and one join, in either order, end at
      // 0 and pass.
      int pair = 0;
      for (FlowElement e : elements) {
        boolean isFork = false; boolean isJoin = false;
        if ((e instanceof FlowNode)) {
          FlowNode node = (FlowNode)e;
          if ((node.getFork() != null) && (node.getFork().booleanValue()) && ((FlowNode.OUTSET_LEAVEWHENALLMEET.equals(node.getOutSet())) || (FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(node.getOutSet()))))
          {
            pair++;
            isFork = true;
            // Each qualifying fork also gets the signature-consistency check, which may add
            // warnings before any pairing error.
            handleCompositeSignatureNode(node, keyMap, errors);
          }
          if ((node.getJoin() != null) && (node.getJoin().booleanValue()) && (FlowNode.INSET_ENTERWHENALLARRIVE.equals(node.getInSet())))
          {
            pair--;
            isJoin = true;
          }

          // A node that is both fork and join raises this error once, because both flags feed a
          // single condition.
          if (((e instanceof YunzhijiaTask)) && ((isJoin) || (isFork))) {
            String info = ResManager.loadKDString("会审节点不能作为拆分或汇聚节点", "MainProcessValidator_104", "bos-wf-engine", new Object[0]);
            keyMap.put(ValidatorConstants.KEY_INFO, info);
            errors.add(ValidatorUtil.getValidationError(keyMap));
          }
        }
      }
      if ((pair > 0) || (pair < 0)) {
        String info = ResManager.loadKDString("流程中拆分和汇聚必须成对出现", "MainProcessValidator_2", "bos-wf-engine", new Object[0]);
        keyMap.put(ValidatorConstants.KEY_INFO, info);
        errors.add(ValidatorUtil.getValidationError(keyMap));
      }
      // The results of getForkJoinModels and getNodeAffectJoinNodeComeFlow are not used; what
      // matters is whether they throw. Any exception in this block, including a failed cast of a
      // flow target to FlowNode, becomes one error that carries the exception message.
      try {
        mainProcess.getForkJoinModels();
        mainProcess.getNodeAffectJoinNodeComeFlow();
        // Each map entry holds the nodes of one boundary branch. Flows between nodes of the same
        // list are ignored. The first flow that leaves the list for a join node ends all three
        // loops at once and gives a single error.
        Map<String, List<FlowNode>> inBoundaryNodes = mainProcess.getBoundaryNodes();
        boolean boundaryToJoin = false;
        for (Map.Entry<String, List<FlowNode>> boundaryEntry : inBoundaryNodes.entrySet()) {
          List<FlowNode> inCurrBoundaryNodes = boundaryEntry.getValue();
          for (FlowNode f : inCurrBoundaryNodes) {
            for (SequenceFlow outFlow : f.getOutgoingFlows()) {
              FlowNode otNode = (FlowNode)outFlow.getTargetFlowElement();
              if ((!inCurrBoundaryNodes.contains(otNode)) && 
                (boundaryToJoin = ForkJoinUtils.isJoinNode(otNode)))
              {
                break;
              }
            }
            if (boundaryToJoin) break;
          }
          if (boundaryToJoin) break; }
        if (boundaryToJoin) {
          String info = ResManager.loadKDString("边界事件不能从汇聚节点进入主流程", "MainProcessValidator_13", "bos-wf-engine", new Object[0]);
          keyMap.put(ValidatorConstants.KEY_INFO, info);
          errors.add(ValidatorUtil.getValidationError(keyMap));
        }
      } catch (Exception e) {
        String info = String.format(ResManager.loadKDString("流程分支汇聚模型解析错误，请修改分支汇聚相关节点连线，信息：%1$s", "MainProcessValidator_103", "bos-wf-engine", new Object[0]), new Object[] { e.getMessage() });
        keyMap.put(ValidatorConstants.KEY_INFO, info);
        errors.add(ValidatorUtil.getValidationError(keyMap));
      }
    }
    // Compensation rules apply only to business flows, so audit flows skip this whole block.
    if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType())) {
      List<CompensateTask> compensateTasks = mainProcess.findFlowElementsOfType(CompensateTask.class);
      // A compensate task with no incoming flow is an error, and so is every incoming flow that
      // does not come from a boundary event. For a flow from a boundary event, each event
      // definition on it that is not a compensate definition adds its own error, so one flow can
      // yield several.
      for (CompensateTask task : compensateTasks) {
        String activityName = task.getName();
        List<SequenceFlow> flows = task.getIncomingFlows();
        if (flows.isEmpty()) {
          String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
          keyMap.put(ValidatorConstants.KEY_INFO, info);
          ValidationError error = ValidatorUtil.getValidationError(keyMap);
          error.setObjName(activityName);
          errors.add(error);
        } else {
          for (SequenceFlow flow : flows)
            if ((flow.getSourceFlowElement() instanceof BoundaryEvent)) {
              BoundaryEvent boundaryEvent = (BoundaryEvent)flow.getSourceFlowElement();
              for (EventDefinition es : boundaryEvent.getEventDefinitions())
                if (!(es instanceof CompensateEventDefinition)) {
                  String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
                  keyMap.put(ValidatorConstants.KEY_INFO, info);
                  ValidationError error = ValidatorUtil.getValidationError(keyMap);
                  error.setObjName(activityName);
                  errors.add(error);
                }
            }
            else {
              String info = ResManager.loadKDString("补偿服务节点只能同补偿事件连在一起", "MainProcessValidator_30", "bos-wf-engine", new Object[0]);
              keyMap.put(ValidatorConstants.KEY_INFO, info);
              ValidationError error = ValidatorUtil.getValidationError(keyMap);
              error.setObjName(activityName);
              errors.add(error);
            }
        }
      }
      List<BoundaryEvent> boundaryEvents = mainProcess.findFlowElementsOfType(BoundaryEvent.class);
      // Only boundary events whose type is exactly BoundaryCompensateEvent are checked. More than
      // one outgoing flow is an error, and so is a single flow to anything but a compensate task.
      // No outgoing flow at all passes and skips the bill comparison.
      for (BoundaryEvent event : boundaryEvents)
        if ("BoundaryCompensateEvent".equals(event.getType())) {
          String activityName = event.getName();
          List<SequenceFlow> outFlows = event.getOutgoingFlows();
          if (outFlows.size() > 1) {
            String info = ResManager.loadKDString("一个补偿事件节点最多添加一个补偿服务节点", "MainProcessValidator_31", "bos-wf-engine", new Object[0]);
            keyMap.put(ValidatorConstants.KEY_INFO, info);
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setObjName(activityName);
            errors.add(error);
          } else if ((!outFlows.isEmpty()) && (!(outFlows.get(0).getTargetFlowElement() instanceof CompensateTask))) {
            String info = ResManager.loadKDString("补偿事件节点上只能添加补偿服务节点", "MainProcessValidator_32", "bos-wf-engine", new Object[0]);
            keyMap.put(ValidatorConstants.KEY_INFO, info);
            ValidationError error = ValidatorUtil.getValidationError(keyMap);
            error.setObjName(activityName);
            errors.add(error);
          } else if (!outFlows.isEmpty()) {
            // For user tasks and call activities, the bill of the attached activity is read
            // directly. For auto tasks it is looked up from the entity id through MetadataDao. Any
            // other activity type leaves entityNumber null, which turns off the mismatch part of
            // the test below.
            Activity attachedActivity = event.getAttachedToRef();
            String entityNumber = null;
            if ((attachedActivity instanceof UserTask)) {
              entityNumber = ((UserTask)attachedActivity).getEntityNumber();
            } else if ((attachedActivity instanceof CallActivity)) {
              entityNumber = ((CallActivity)attachedActivity).getEntityNumber();
            } else if ((attachedActivity instanceof AutoTask)) {
              String entityId = ((AutoTask)attachedActivity).getEntityId();
              if (WfUtils.isNotEmpty(entityId)) {
                entityNumber = MetadataDao.getNumberById(entityId);
              }
            }
            CompensateTask task = (CompensateTask)outFlows.get(0).getTargetFlowElement();
            // Because && binds tighter than ||, this fails in two cases: the compensate task has
            // no entity id, or the attached bill is known and differs from the number found for
            // the task's entity id. For example, attached bill A against task bill B fails.
            if ((task != null) && (WfUtils.isEmpty(task.getEntityId())) || ((entityNumber != null) && (!entityNumber.equals(MetadataDao.getNumberById(task.getEntityId())))))
            {
              String info = ResManager.loadKDString("补偿服务节点的单据必须与相对应的补偿事件所在节点的单据相同", "MainProcessValidator_38", "bos-wf-engine", new Object[0]);
              keyMap.put(ValidatorConstants.KEY_INFO, info);
              ValidationError error = ValidatorUtil.getValidationError(keyMap);
              error.setObjName(activityName);
              errors.add(error);
            }
          }
          // The back-node settings are checked for every compensate boundary event, whatever its
          // outgoing flows were.
          List<EventDefinition> es = event.getEventDefinitions();
          for (EventDefinition e : es)
            if ((e instanceof CompensateEventDefinition)) {
              validateCompensateBoundary(errors, keyMap, activityName, e);
            }
        }
    }
    String entraBill = mainProcess.getEntraBill();
    // This error sets the object name and type keys, which then stay in keyMap for the checks that
    // follow.
    if (StringUtils.isEmpty(entraBill)) {
      String info = ResManager.loadKDString("单据 不能为空", "MainProcessValidator_4", "bos-wf-engine", new Object[0]);
      keyMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
      keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
      keyMap.put(ValidatorConstants.KEY_INFO, info);
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      validationError.setProperty(ValidatorConstants.PROPERTY_ENTRABILL);
      errors.add(validationError);
    }

    AllowNextPersonSettingModel allowNextPersonSettingModel = mainProcess.getAllowNextPersonSettingModel();
    // A target node value is required only when next-person assignment on match is enabled and the
    // scene is "assign".
    if ((allowNextPersonSettingModel != null) && (allowNextPersonSettingModel.isAllowNextPersonWhenMatch())) {
      AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
      if (allowNextPersonSetting != null) {
        String personScene = allowNextPersonSetting.getAllowNextPersonScene();
        if ("assign".equals(personScene)) {
          String nextNodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();
          if (StringUtils.isBlank(nextNodeAssignValue)) {
            // The error starts from keyMap, but its info, object name, object type and info type
            // are set on the error itself, so keyMap is not changed.
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            String info = ResManager.loadKDString("后续节点不能为空", "MainProcessValidator_24", "bos-wf-engine", new Object[0]);
            validationError.setInfo(info);
            validationError.setObjName(ResManager.loadKDString("流程设置", "MainProcessValidator_25", "bos-wf-engine", new Object[0]));
            validationError.setObjType(ResManager.loadKDString("流程启动时指定参与人", "MainProcessValidator_26", "bos-wf-engine", new Object[0]));
            validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
            errors.add(validationError);
          }
        }
      }
    }

    // Each listener is cast to ActivitiListener. More than one listener on the
    // calculate_participant event gives a single error, however many extra there are.
    List executeListeners = mainProcess.getExecutionListeners();
    if (WfUtils.isNotEmptyForCollection(executeListeners)) {
      int num = 0;
      for (Object eventListener : executeListeners) {
        if ("calculate_participant".equals(((ActivitiListener)eventListener).getEvent())) {
          num++;
        }
      }
      if (num > 1) {
        ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
        String info = ResManager.loadKDString("计算任务参与人时，只能设置一个流程插件", "MainProcessValidator_27", "bos-wf-engine", new Object[0]);
        validationError.setInfo(info);
        validationError.setObjName(ResManager.loadKDString("流程设置", "MainProcessValidator_25", "bos-wf-engine", new Object[0]));
        validationError.setObjType(ResManager.loadKDString("流程插件 ", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
        validationError.setInfoType(ValidatorConstants.INFO_TYPE_E);
        errors.add(validationError);
      }
    }
  }

  /**
   * Runs for each qualifying fork found in validate. When filterOutCompositeSignatureNode returns
   * nothing, no error is added. Otherwise each returned item is cast to AuditTask and gets its own
   * error, with its object fields written into keyMap first. The info, object type and
   * KEY_PROPERTY written here stay in the shared keyMap, so later errors in validate carry them
   * too unless replaced.
   */
  private void handleCompositeSignatureNode(FlowNode node, Map<String, Object> keyMap, List<ValidationError> errors) {
    List typeAndNames = SignatureUtils.filterOutCompositeSignatureNode(node);
    if (WfUtils.isEmptyForCollection(typeAndNames)) {
      return;
    }
    keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("并行分支中开启“聚合并行分支的待办任务”的节点，需统一开启或关闭“允许签名”属性", "MainProcessValidator_105", "bos-wf-engine", new Object[0]));
    keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("节点控制", "MainProcessValidator_106", "bos-wf-engine", new Object[0]));
    keyMap.put(ValidatorConstants.KEY_PROPERTY, ValidatorConstants.SIGNATURE);
    typeAndNames.forEach(t -> {
      getObjNameByType((AuditTask)t, keyMap);
      ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
      // The warning level is set on the error only, so keyMap keeps its own info type for later
      // errors.
      validationError.setInfoType(ValidatorConstants.INFO_TYPE_W);
      errors.add(validationError);
    });
  }

  /**
   * Fills object fields in keyMap by asking the validator registered for the task's type to build
   * them. It acts only when that validator is an ExecBaseElementValidatorImpl whose first
   * validator set is present and non-empty, and it uses the first validator of that set. In any
   * other case keyMap keeps the object fields it already had, such as those of the previous task.
   */
  private void getObjNameByType(AuditTask auditTask, Map<String, Object> keyMap) {
    Object validatorByType = ValidatorRegistCenter.getValidatorByType(auditTask.getType());
    if ((validatorByType instanceof ExecBaseElementValidatorImpl)) {
      ExecBaseElementValidatorImpl elementValidator = (ExecBaseElementValidatorImpl)validatorByType;
      List validatorSets = elementValidator.getValidatorSets();
      if (WfUtils.isEmptyForCollection(validatorSets)) {
        return;
      }
      BaseElementValidatorSet baseElementValidatorSet = (BaseElementValidatorSet)validatorSets.get(0);
      if (WfUtils.isNullObject(baseElementValidatorSet)) {
        return;
      }
      Collection<BaseElementValidatorImpl> validators = baseElementValidatorSet.getValidators();
      if (WfUtils.isEmptyForCollection(validators)) {
        return;
      }
      Optional<BaseElementValidatorImpl> first = validators.stream().findFirst();
      first.ifPresent(t -> t.buildObjectInfo(auditTask, keyMap));
    }
  }

  /**
   * Checks the back-node settings of one compensate definition. Every entry needs both an error
   * code and a back node, and no error code may repeat. Codes A, B, A give one duplicate error, on
   * the third entry. Empty codes are added to the set too, so two entries with the same empty code
   * give two empty errors plus one duplicate error.
   */
  private void validateCompensateBoundary(List<ValidationError> errors, Map<String, Object> keyMap, String activityName, EventDefinition es)
  {
    CompensateEventDefinition ces = (CompensateEventDefinition)es;
    List<CompensateBackSet> bcs = ces.getBackSet();
    Set errorCodes = new HashSet(16);
    String objType = ResManager.loadKDString("异常回退节点设置", "MainProcessValidator_35", "bos-wf-engine", new Object[0]);
    for (CompensateBackSet bc : bcs) {
      // A null back-set entry is skipped without any error.
      if (bc != null) {
        String errorCode = bc.getErrorCode();
        if ((WfUtils.isEmpty(errorCode)) || (WfUtils.isEmpty(bc.getBackNode()))) {
          String info = ResManager.loadKDString("当异常发生时和回退到此节点均不能为空", "MainProcessValidator_33", "bos-wf-engine", new Object[0]);
          keyMap.put(ValidatorConstants.KEY_INFO, info);
          keyMap.put(ValidatorConstants.KEY_OBJTYPE, objType);
          ValidationError error = ValidatorUtil.getValidationError(keyMap);
          error.setObjName(activityName);
          errors.add(error);
        }
        if (errorCodes.contains(errorCode)) {
          String info = ResManager.loadKDString("当异常发生时不能重复", "MainProcessValidator_34", "bos-wf-engine", new Object[0]);
          keyMap.put(ValidatorConstants.KEY_INFO, info);
          keyMap.put(ValidatorConstants.KEY_OBJTYPE, objType);
          ValidationError error = ValidatorUtil.getValidationError(keyMap);
          error.setObjName(activityName);
          errors.add(error);
        }
        errorCodes.add(errorCode);
      }
    }
  }

  /**
   * Walks the graph depth-first from element and returns the first pair prevNode, element whose
   * sequence does not rise, or null if there is none. nodeIds and sequenceFlowIds are shared
   * across the whole walk. Each flow is recorded before the recursive call and followed at most
   * once, which keeps loops from recursing forever. A node with no sequence ends its branch
   * without error, so nodes after it are never compared.
   */
  private FlowNode[] validateSequence(BpmnModel bpmnModel, Set<String> nodeIds, Set<String> sequenceFlowIds, FlowNode element, FlowNode prevNode) {
    nodeIds.add(element.getId());
    // -1 means there is no previous sequence, so at the start event any non-negative sequence
    // passes.
    int index = -1;
    if (prevNode != null) {
      NodeControlIntensity prevControlIntensity = prevNode.getControlIntensity();
      if ((prevControlIntensity != null) && (prevControlIntensity.getSequence() != null)) {
        index = prevControlIntensity.getSequence().intValue();
      }
    }
    NodeControlIntensity controlIntensity = element.getControlIntensity();
    if ((controlIntensity != null) && (controlIntensity.getSequence() != null)) {
      int sequence = controlIntensity.getSequence().intValue();
      // Equal values fail too: 3 followed by 3 is reported, while 3 followed by 4 is not.
      if (sequence <= index) {
        return new FlowNode[] { prevNode, element };
      }
    } else {
      return null;
    }

    List<SequenceFlow> flows = element.getOutgoingFlows();
    if ((flows == null) || (flows.isEmpty())) {
      return null;
    }
    for (SequenceFlow flow : flows)
      if ((flow.getTargetFlowElement() instanceof FlowNode)) {
        FlowNode flowNode = (FlowNode)flow.getTargetFlowElement();
        // skip a flow already walked into an already visited node
        if ((!nodeIds.contains(flowNode.getId())) || (!sequenceFlowIds.contains(flow.getId())))
        {
          sequenceFlowIds.add(flow.getId());
          FlowNode[] result = validateSequence(bpmnModel, nodeIds, sequenceFlowIds, flowNode, element);
          // A fault found below is dropped when the target is one of element's previous nodes as
          // the model reports them, and the walk tries the next outgoing flow instead. For
          // example, if A with sequence 3 flows back to the start event with sequence 1, the pair
          // is found at the start event. It is ignored because the start event is a previous node
          // of A.
          if ((result != null) && (!isPreviousNode(bpmnModel, flowNode, element)))
            return result;
        }
      }
    return null;
  }

  /**
   * Returns true when flowNode's id is among the nodes bpmnModel.getPreviousNodes gives for
   * element's id; matching is by id only.
   */
  private boolean isPreviousNode(BpmnModel bpmnModel, FlowElement flowNode, FlowElement element)
  {
    List<FlowElement> prevNodes = bpmnModel.getPreviousNodes(element.getId());
    for (FlowElement node : prevNodes) {
      if (node.getId().equals(flowNode.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds ValidationData entries rather than errors, all at info type E unless changed. The org
   * entry is always added. When the process has no bill the method returns right after it,
   * skipping the bill, plugin, bill-operation, start-condition and start-item entries.
   */
  @Override
  public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationData> validationDatas, Map<String, Object> keyMapIn) {
    Map keyMap = new HashMap();
    keyMap.putAll(keyMapIn);
    keyMap.put(ValidatorConstants.KEY_INFOTYPE, ValidatorConstants.INFO_TYPE_E);
    keyMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
    keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
    keyMap.put(ValidatorConstants.KEY_ACTIVITYID, mainProcess.getResourceId());
    String entraBill = mainProcess.getEntraBill();
    String infoOrg = ResManager.loadKDString("所属组织 ", "MainProcessValidator_7", "bos-wf-engine", new Object[0]);
    String orgId = String.valueOf(mainProcess.getOrgUnitId());
    ValidationInfo vInfo = ValidatorUtil.buildValidationInfo(keyMap);
    vInfo.setInfo(infoOrg);
    vInfo.setProperty(ValidatorConstants.PROPERTY_ORGUNITID);
    validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", orgId, vInfo));
    if (StringUtils.isEmpty(entraBill)) {
      return;
    }
    String info = ResManager.loadKDString("单据", "MainProcessValidator_8", "bos-wf-engine", new Object[0]);
    ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
    validationInfo.setProperty(ValidatorConstants.PROPERTY_ENTRABILL);
    validationInfo.setInfo(info);
    validationDatas.add(ValidatorUtil.getValidationDataByBill("bill", entraBill, validationInfo));
    List executionListeners = mainProcess.getExecutionListeners();
    // From here the object type switches to process control for the plugin and bill-operation
    // entries. The start-condition block below puts the basic-info labels back.
    keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]));
    keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("流程插件 ", "MainProcessValidator_10", "bos-wf-engine", new Object[0]));
    ValidatorUtil.collectValidationDatasFromActivitiListener(executionListeners, validationDatas, entraBill, keyMap);
    List<BillExceptionOp> billExceptionOps = mainProcess.getBillExceptionOp();
    if ((billExceptionOps != null) && (billExceptionOps.size() > 0)) {
      for (BillExceptionOp billExceptionOp : billExceptionOps) {
        String objType1 = ResManager.loadKDString("流程控制", "MainProcessValidator_9", "bos-wf-engine", new Object[0]);
        String info1 = ValidatorUtil.strConcat(ResManager.loadKDString("单据例外 操作 ", "MainProcessValidator_11", "bos-wf-engine", new Object[0]), billExceptionOp.getOpername());
        ValidationInfo validationInfo1 = ValidatorUtil.buildValidationInfo(keyMap);
        validationInfo1.setInfo(info1);
        validationInfo1.setObjType(objType1);
        validationInfo1.setProperty(ValidatorConstants.PROPERTY_BILLEXCEPTIONOP);
        // An operation with no bill number of its own is checked against the process bill.
        String billId = WfUtils.isEmpty(billExceptionOp.getBillnumber()) ? entraBill : billExceptionOp.getBillnumber();
        validationDatas.add(ValidatorUtil.getValidationDataByBillOperation(ValidationDataTypeConstant.BILLOPERATION, billId, billExceptionOp.getOper(), validationInfo1));
      }

    }

    ConditionalRuleEntity startupcondrule = mainProcess.getStartupcondrule();
    if (startupcondrule != null) {
      List<ConditionalEntity> conditionRules = startupcondrule.getEntryentity();
      keyMap.put(ValidatorConstants.KEY_OBJNAME, ResManager.loadKDString("流程设置", "MainProcessValidator_5", "bos-wf-engine", new Object[0]));
      keyMap.put(ValidatorConstants.KEY_OBJTYPE, ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
      keyMap.put(ValidatorConstants.KEY_INFO, ResManager.loadKDString("启动条件 ", "MainProcessValidator_12", "bos-wf-engine", new Object[0]));
      // The rule type goes into keyMap next to the labels, so the condition-rule collector
      // receives both in one map.
      keyMap.put(ValidatorConstants.RULETYPE, startupcondrule.getType());
      ValidatorUtil.collectValidationDatasFromConditionRules(mainProcess, conditionRules, validationDatas, keyMap, null);
    }

    List<StartItem> startItems = mainProcess.getStartItems();
    // Start items are collected only for business flows. An item missing its entity number, entity
    // name or node id is skipped without any entry.
    if ((ProcessType.BizFlow.name().equals(mainProcess.getProcessType())) && (WfUtils.isNotEmptyForCollection(startItems))) {
      for (StartItem startItem : startItems) {
        String entityNumber = startItem.getEntitynumber();
        String entityName = startItem.getEntityname();
        String nodeIdStr = startItem.getNodeid();
        if ((StringUtils.isEmpty(entityNumber)) || (StringUtils.isEmpty(entityName)) || (StringUtils.isEmpty(nodeIdStr)))
        {
          continue;
        }
        addSingleBizEntityValidData(keyMap, validationDatas, entityNumber, entityName, nodeIdStr);
      }
    }
  }

  /**
   * Each start item becomes one bill entry at info type SE. Its general map carries the node id
   * and a KEY_ISBIZFLOWENTITYVALID flag set to true, for whatever reads the entry later.
   */
  private void addSingleBizEntityValidData(Map<String, Object> keyMap, List<ValidationData> validationDatas, String entityNumber, String entityName, String nodeId) {
    ValidationInfo startItemsValidInfo = ValidatorUtil.buildValidationInfo(keyMap);
    startItemsValidInfo.setObjType(ResManager.loadKDString("基本信息", "MainProcessValidator_6", "bos-wf-engine", new Object[0]));
    startItemsValidInfo.setInfoType(ValidatorConstants.INFO_TYPE_SE);
    startItemsValidInfo.setInfo(String.format(ResManager.loadKDString("启动项中的单据实体(%s) ", "MainProcessValidator_36", "bos-wf-engine", new Object[0]), new Object[] { entityName }));
    ValidationData startItemsValidData = ValidatorUtil.getValidationDataByBill("bill", entityNumber, startItemsValidInfo);
    Map generalMap = new HashMap(2);
    generalMap.put(ValidatorConstants.KEY_NODEID, nodeId);
    generalMap.put(ValidatorConstants.KEY_ISBIZFLOWENTITYVALID, Boolean.TRUE);
    startItemsValidData.setGeneralMap(generalMap);
    validationDatas.add(startItemsValidData);
  }
}
