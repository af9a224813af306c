/*
 * Maps a pass-type key to a localized label, fraction or percent. convert delegates to translate
 * and ignores elementType, null or empty input gives null, and unknown values pass unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;

public class PassTypeSemanticizer implements Semanticizer {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PassTypeSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        return translate(value);
    }

    @Override
    public String translate(String prop) {
        if (WfUtils.isEmpty(prop)) {
            return null;
        }

        switch (prop) {
            case PASS_BY_FRACTION:
                return ResManager.loadKDString("分数", "PassTypeSemanticizer_0", "bos-wf-engine");
            case PASS_BY_PERCENT:
                return ResManager.loadKDString("百分比", "PassTypeSemanticizer_1", "bos-wf-engine");

        }

        return prop;

    }

    /**
     * These constants serve as switch case labels, so they must stay compile-time constant
     * strings.
     */
    private static final String PASS_BY_FRACTION = "passByFraction";
    private static final String PASS_BY_PERCENT = "passByPercent";
}
