/*
 * Chooses the EntityTransfer that maps one entity's rows onto another's, deciding first by source
 * entity and then by target entity. Only "wf_historicalprocesses" has per-target choices.
 * "wf_taskjob" and "wf_taskjobretrylog" get TaskJobEntityTransfer, and every other non-empty
 * source gets the identity default. Each call builds a new instance.
 */
package kd.bos.workflow.engine.impl.clean.transfer;

import kd.bos.workflow.engine.WfUtils;

/**
 * 实体转换工厂类
 */
public class EntityTransferFactory {

    /**
     * Private constructor: access is only through the static factory method.
     */
    private EntityTransferFactory() {}

    /**
     * 产生实体转换器
     * 
     * @param sourceEntity 源实体
     * @param targetEntity 目标实体
     * @return 实体转换器，任一实体为空时返回null
     */
    public static EntityTransfer createEntityTransfer(String sourceEntity, String targetEntity) {
        if (WfUtils.isEmpty(sourceEntity) || WfUtils.isEmpty(targetEntity)) {
            return null;
        }

        // Example: source "wf_historicalprocesses" with target "wf_operationlog" gives
        // ProcInstEntityTransfer, which renames processinstanceid to procinstid. A target not
        // listed falls to default and gets ProcessEntityTransfer, which maps it to proinstid.
        if ("wf_historicalprocesses".equals(sourceEntity)) {
            switch (targetEntity) {
                case "wf_taskhandlelog":
                case "wf_hivarinst":
                case "wf_hiparticipant":
                case "wf_precomputorinstance":
                case "wf_hiconditioninst":
                case "wf_runtimeparselog":
                case "wf_conditionparselog":
                case "wf_job":
                case "wf_hiactinst":
                    return new DefaultEntityTransfer();
                case "wf_idempotent":
                    return new InstanceEntityTransfer();
                case "msg_yzjtodo":
                case "wf_operationlog":
                    return new ProcInstEntityTransfer();
                default:
                    return new ProcessEntityTransfer();
            }
        }

        if ("wf_taskjobretrylog".equals(sourceEntity)
            || "wf_taskjob".equals(sourceEntity)) {
            return new TaskJobEntityTransfer();
        }

        return new DefaultEntityTransfer();
    }
}
