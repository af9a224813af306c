/*
 * Turns a call activity's called-way code into a localized label, either bound subprocess or
 * dynamic addressing, and returns any other code unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.CallActivity;

/**
 * 子流程事件调用方式
 */
public class SubProcCalledWaySemanticizer implements Semanticizer{
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public SubProcCalledWaySemanticizer(String path){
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
            // The codes are the CallActivity constants.
            case CallActivity.CALLEDWAY_BINDBYPRODEFID:
                return ResManager.loadKDString("子流程绑定","SubProcCalledWaySemanticizer_0","bos-wf-engine", new Object[0]);
            case CallActivity.CALLEDWAY_PROCESSADDRESS:
                return ResManager.loadKDString("动态寻址","SubProcCalledWaySemanticizer_1","bos-wf-engine", new Object[0]);
            // Unrecognised codes are returned as they are.
            default:return prop;
        }
    }
}
