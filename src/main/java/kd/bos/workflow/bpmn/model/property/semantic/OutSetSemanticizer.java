/*
 * Maps a stored branch flow setting key to a localized description. convert only delegates to
 * translate and ignores elementType.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowNode;

public class OutSetSemanticizer implements Semanticizer {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public OutSetSemanticizer(String path) {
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
            case FlowNode.OUTSET_LEAVEWHENALLMEET:
                return ResManager.loadKDString("从所有满足条件的线流出",
                    "OutSetSemanticizer_0",
                    "bos-wf-engine");
            case FlowNode.OUTSET_LEAVEWHENONLYONE:
                return ResManager.loadKDString("只能从一条线流出，当有满足条件的多条线时，停止流转",
                    "OutSetSemanticizer_1",
                    "bos-wf-engine");
            case "all":
                return ResManager.loadKDString("分支内驳回后再次进入分支节点走全部符合分支",
                    "OutSetSemanticizer_2",
                    "bos-wf-engine");
            case "reject":
                return ResManager.loadKDString("分支内驳回后再次进入分支节点只走驳回分支",
                    "OutSetSemanticizer_3",
                    "bos-wf-engine");
            case FlowNode.INSET_ENTERWHENALLARRIVE:
                return ResManager.loadKDString("等待所有满足条件的入口线到达之后才能进入当前节点",
                    "OutSetSemanticizer_4",
                    "bos-wf-engine");
            default:
                return prop;

        }
    }
}
