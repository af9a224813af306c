/*
 * Enumerates the kinds of conditional rule the workflow engine distinguishes, and maps a rule
 * type's name to its display text. getTypeName switches on a raw string, so callers pass the
 * constant's name() value. getTypes collects every constant name into a set, for example to check
 * whether a stored type string is known.
 */
package kd.bos.workflow.engine.enumeration;

import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.engine.rule.condition.constants.ConditionalRuleConstants;

/**
 * 条件规则类型
 *
 */
public enum ConditionalRuleType
{
  /**
   * The constant names are also the string keys that getTypeName switches on, so renaming a
   * constant without changing its case label loses its display text.
   */
  sequenceFlow, autoApproval, participant, processStartUp, bpmProcStartUp, eventStartUp, skip, closeProcess, taskCenter,
  configScheme, msgSendRule, auditPointsRule, auditPointsBizRule, taskSubjectRule, billSubjectRule, timingWait, taskCloseRule,dataConvergenceRule , exeConditionRule, batchOpRule,
  /**
   * getTypeName has no case for JUDGECONDITION, so it returns an empty string for that type.
   */
  JUDGECONDITION,DELEGATESETTINGRULE;


    /**
     * 取得类型的显示名
     */
    public static String getTypeName(String type)
    {
        // Starts empty, so any string that does not exactly match a case label (matching is
        // case-sensitive) returns "" rather than null.
        String name = "";
        // A switch on a String throws NullPointerException when type is null.
        switch (type)
        {
        case "sequenceFlow":
            name = ConditionalRuleConstants.getSequenceFlowText();
            break;
        case "autoApproval":
            name = ConditionalRuleConstants.getAutoApprovalText();
            break;
        case "participant":
            name = ConditionalRuleConstants.getParticipantText();
            break;
        case "processStartUp":
        // bpmProcStartUp falls through and shares the process-start display text with
        // processStartUp.
        case "bpmProcStartUp":
            name = ConditionalRuleConstants.getProcessStartUpText();
            break;
        case "eventStartUp":
            name = ConditionalRuleConstants.getEventStartUpText();
            break;
        case "skip":
            name = ConditionalRuleConstants.getSkipText();
            break;
        case "closeProcess":
            name = ConditionalRuleConstants.getCloseProcessText();
            break;
        case "taskCenter":
            name = ConditionalRuleConstants.getTaskCenterText();
            break;
        case "configScheme":
            name = ConditionalRuleConstants.getConfigSchemeText();
            break;
        case "msgSendRule":
            name = ConditionalRuleConstants.getMsgSendRuleText();
            break;
        case "auditPointsRule":
            name = ConditionalRuleConstants.getAuditPointsRuleText();
            break;
        case "auditPointsBizRule":
            name = ConditionalRuleConstants.getAuditPointsBizRuleText();
            break;
        case "taskSubjectRule":
            name = ConditionalRuleConstants.getTaskSubjectRuleText();
            break;
        case "billSubjectRule":
            name = ConditionalRuleConstants.getBillSubjectRuleText();
            break;
        case "taskCloseRule":
              name = ConditionalRuleConstants.getTaskCloseRuleText();
            break;
        case "dataConvergenceRule":
            name = ConditionalRuleConstants.getDataConvergenceRuleText();
            break;
        case "exeConditionRule":
            name = ConditionalRuleConstants.getExeConditionRuleText();
            break;
        case "timingWait":
              name = ConditionalRuleConstants.getTimingWaitText();
            break;
        case "batchOpRule":
            name = ConditionalRuleConstants.getBatchOpRuleText();
            break;
         case "DELEGATESETTINGRULE":
            name = ConditionalRuleConstants.getDelegateSettingRuleText();
            break;
		default:
            break;
        }
        return name;
    }

    public static Set<String> getTypes()
    {
        ConditionalRuleType[] values = ConditionalRuleType.values();
        // The set is sized to the number of constants and built fresh on each call, so a caller
        // may modify it without affecting later calls.
        Set<String> types = new HashSet<>(values.length);
        for (ConditionalRuleType type : values)
        {
            types.add(type.name());
        }
        return types;
    }
}
