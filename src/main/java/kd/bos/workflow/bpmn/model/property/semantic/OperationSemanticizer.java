package kd.bos.workflow.bpmn.model.property.semantic;

/**
 * Shows the bill operations run on submit or on reject. They are stored as operation numbers,
 * which are what the user picked, so the value is shown as it is.
 */
public class OperationSemanticizer implements Semanticizer {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public OperationSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String attributeName) {
        return value;
    }

    @Override
    public String translate(String prop) {
        // Only the value is shown, so prop lookups always return null.
        return null;
    }
}
