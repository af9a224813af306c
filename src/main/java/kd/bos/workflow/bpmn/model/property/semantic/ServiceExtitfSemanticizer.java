package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * Shows a service's external interface setting the way the designer does: the simple class name,
 * the script number or the operations. A value that is no external interface setting is shown as
 * it is.
 */
public class ServiceExtitfSemanticizer implements Semanticizer {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ServiceExtitfSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String attributeName) {
        // Only values that pass the check reach the formatter. Anything else is returned exactly
        // as received.
        if (!ExternalInterfaceUtil.isValidValue(value)) {
            return value;
        }
        return ExternalInterfaceUtil.getFormattedShowValue(value);
    }

    @Override
    public String translate(String prop) {
        // Only the value is formatted, so prop lookups always return null.
        return null;
    }
}
