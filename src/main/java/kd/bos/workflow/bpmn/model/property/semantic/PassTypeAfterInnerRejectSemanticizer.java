/*
 * Maps the pass-type key used after a reject inside a branch to a localized description: "all"
 * takes every matching branch, and "reject" takes only the rejected branch. convert delegates to
 * translate and ignores elementType. Null returns null, and other values pass unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class PassTypeAfterInnerRejectSemanticizer implements Semanticizer {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PassTypeAfterInnerRejectSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        return translate(value);
    }

    @Override
    public String translate(String prop) {
        if (prop == null) {
            return null;
        }

        switch (prop) {
            case "all":
                return ResManager.loadKDString("分支内驳回后再次进入分支节点走全部符合分支", "PassTypeAfterInnerRejectSemanticizer_0",
                    "bos-wf-engine");
            case "reject":
                return ResManager.loadKDString("分支内驳回后再次进入分支节点只走驳回分支", "PassTypeAfterInnerRejectSemanticizer_1",
                    "bos-wf-engine");
            default:
                return prop;

        }
    }
}
