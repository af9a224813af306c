/*
 * Formats repeater-model and after-audit settings for display, choosing its behaviour from the
 * property path given at construction. For the key-auditor path, a JSON array of ids is resolved
 * to key auditor names through the command context's entity manager. For every other path,
 * translate maps known codes to localized labels and returns anything else unchanged. A
 * key-auditor value that is not an array is also handled by translate.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntity;

public class RepeaterModelSemanticizer implements Semanticizer{
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public RepeaterModelSemanticizer(String path){
        this.path = path;
    }
    @Override
    public String convert(String value, String attributeName) {
        switch (path) {
            case "properties.afterAudit.keyAuditor":
                // Example: [101,102] yields the ids 101 and 102. Jackson's asLong gives 0 for an
                // element that is not numeric.
                JsonNode valueNode = BpmnDiffUtil.getNode(value);
                if (valueNode != null && valueNode.isArray()) {
                    Iterator<JsonNode> valueIt = valueNode.iterator();
                    List<Long> idList = new ArrayList<>(valueNode.size());
                    while (valueIt.hasNext()) {
                        JsonNode keyAuditorNode = valueIt.next();
                        idList.add(keyAuditorNode.asLong());
                    }
                    // One query with an "in" filter fetches all the listed auditors, and it needs
                    // an active command context.
                    QFilter f = new QFilter("id", "in", idList);
                    List<KeyAuditorEntity> entityList = Context.getCommandContext().getKeyAuditorEntityManager().findByQueryFilters(new QFilter[]{f});
                    StringBuilder sb = new StringBuilder();
                    for (KeyAuditorEntity entity : entityList) {
                        // Each name is followed by a semicolon, e.g. "A;B;", in the order the
                        // manager returns the entities.
                        sb.append(entity.getName().getLocaleValue()).append(";");
                    }
                    return  sb.toString();
                }
            // A key-auditor value that is not a JSON array falls through to here and is translated
            // as plain text.
            case "properties.afterAudit.personRange":
            case "properties.repeaterModel":
            default:
                return translate(value);
        }
    }
    @Override
    public String translate(String prop) {
        // A null value returns here before the switch, which would throw on null.
        if(prop == null) {
            return null;
        }
        switch (prop) {
            case AuditTask.REPEATERMODEL_SKIP:
                return ResManager.loadKDString("跳过：本节点不做审批，直接略过","RepeaterModelSemanticizer_0","bos-wf-engine", new Object[0]);
            case AuditTask.REPEATERMODEL_MANUAL:
                return ResManager.loadKDString("人工审批","RepeaterModelSemanticizer_1","bos-wf-engine", new Object[0]);
            case AuditTask.REPEATERMODEL_AUTO:
                return ResManager.loadKDString("自动审批","RepeaterModelSemanticizer_2","bos-wf-engine", new Object[0]);
            // "all" and "auditor" are the person-range codes.
            case "all":
                return ResManager.loadKDString("适用于所有审批人","RepeaterModelSemanticizer_3","bos-wf-engine", new Object[0]);
            case "auditor":
                return ResManager.loadKDString("适用于关键审批人","RepeaterModelSemanticizer_4","bos-wf-engine", new Object[0]);
            // Unknown codes are returned as given.
            default:return prop;
        }
    }
}
