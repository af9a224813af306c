/*
 * Maps an expiry-type code (expression, plugin or fixed value) to its localized label for display.
 * Any other code is shown as it is.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

public class ExpireTypeSemanticizer implements Semanticizer {
    private String path;
    private static final String EXPRESSION = "expression";
    private static final String PLUGIN = "plugin";
    private static final String FIXEDVALUE = "fixedValue";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ExpireTypeSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // The value itself is the code to translate; elementType plays no part.
        return translate(value);
    }

    @Override
    public String translate(String prop) {
        // A null code yields null. Unknown codes, including the empty string, fall through the
        // switch and are returned unchanged.
        if (prop == null) {
            return null;
        }
        switch (prop) {
            case EXPRESSION:
                return ResManager.loadKDString("表达式", "ExpireTypeSemanticizer_0", "bos-wf-engine");
            case PLUGIN:
                return ResManager.loadKDString("插件", "ExpireTypeSemanticizer_1", "bos-wf-engine");
            case FIXEDVALUE:
                return ResManager.loadKDString("输入固定值", "ExpireTypeSemanticizer_2", "bos-wf-engine");
            default:
                return prop;
        }
    }
}
