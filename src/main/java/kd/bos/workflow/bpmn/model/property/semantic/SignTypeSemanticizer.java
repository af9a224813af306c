/*
 * Turns a countersign sign-type code into its localized label, parallel or serial signing, and
 * passes other codes through unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * 会签设置中的会签方式
 */
public class SignTypeSemanticizer implements Semanticizer{
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public SignTypeSemanticizer(String path){
        this.path = path;
    }
    @Override
    public String convert(String value, String attributeName) {
        // attributeName is ignored, and value is translated directly.
        return translate(value);
    }
    @Override
    public String translate(String prop) {
        // A null value returns here because a switch on a null String would throw.
        if(prop == null) {
            return null;
        }
        switch (prop) {
            // The codes are the YunzhijiaTask constants.
            case YunzhijiaTask.PARALLEL_AUDIT:
                return ResManager.loadKDString("并签","SignTypeSemanticizer_0","bos-wf-engine", new Object[0]);
            case YunzhijiaTask.SERIAL_AUDIT:
                return ResManager.loadKDString("串签","SignTypeSemanticizer_1","bos-wf-engine", new Object[0]);
            // Unrecognised codes are returned as they are.
            default:return prop;
        }
    }
}
