/*
 * Finds the process definition that an operation on a business object would start, and returns its
 * id or null. AddressProcessUtils.address does the matching. When the command context carries the
 * "ADDRESSSCENSE" attribute, only audit-flow definitions count.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

public class AddressProcessCmd implements Command<Long> {

    private String opKey;
    private DynamicObject dataEntity;

    public AddressProcessCmd(String opKey, DynamicObject dataEntity) {
        this.opKey = opKey;
        this.dataEntity = dataEntity;
    }

    public Long execute(CommandContext commandContext) {

        ProcessDefinitionStartInfo info = AddressProcessUtils.address(commandContext, dataEntity, opKey, null);
        if (info == null) {
            return null;
        }
        // The attribute's value is ignored; only its presence switches on the audit-flow-only
        // rule.
        Object isAddressSense = commandContext.getAttribute("ADDRESSSCENSE");
        if (isAddressSense != null) { // 如果是定位场景的话，仅仅使用审批流
            // The comparison ignores case, so a stored process type of "auditflow" also matches.
            if (ProcessType.AuditFlow.name().equalsIgnoreCase(info.getProcessType())) {
                return info.getId();
            } else {
                return null;
            }
        } else {
            return info.getId();
        }
    }
}
