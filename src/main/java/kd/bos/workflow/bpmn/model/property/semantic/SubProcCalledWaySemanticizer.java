package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;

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
        // Null stays null, and unknown calling modes are shown as their raw code.
        return translate(value);
    }
    @Override
    public String translate(String prop) {
        if(prop == null) {
            return null;
        }
        switch (prop) {
            case "bindByProdefId":
                return ResManager.loadKDString("子流程绑定","SubProcCalledWaySemanticizer_0","bos-wf-engine", new Object[0]);
            case "processAddress":
                return ResManager.loadKDString("动态寻址","SubProcCalledWaySemanticizer_1","bos-wf-engine", new Object[0]);
            default:return prop;
        }
    }
}
