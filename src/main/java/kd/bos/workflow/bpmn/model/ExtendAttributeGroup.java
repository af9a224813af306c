/*
 * Groups a process's extension attributes behind an enable flag, keeping the values in a
 * name-to-object map.
 */
package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程扩展属性分组。<br>
 */
public class ExtendAttributeGroup extends BaseElement {

    private static final long serialVersionUID = 1646436744273494602L;

    /**
     * 是否启用扩展属性分组 
     */
    private boolean groupEnable;
    
    /**拓展属性*/
    private Map<String, Object> extAttrValue;

    public boolean isGroupEnable() {
        return groupEnable;
    }

    public void setGroupEnable(boolean groupEnable) {
        this.groupEnable = groupEnable;
    }

    public Map<String, Object> getExtAttrValue() {
        return extAttrValue;
    }

    public void setExtAttrValue(Map<String, Object> expendAttributeMap) {
        this.extAttrValue = expendAttributeMap;
    }

    public ExtendAttributeGroup clone() {
        ExtendAttributeGroup extAttrGroup = new ExtendAttributeGroup();
        extAttrGroup.setGroupEnable(this.isGroupEnable());
        if (this.getExtAttrValue() != null) {
            // The map copy is shallow: the clone gets its own HashMap, so putting or removing keys
            // on one leaves the other intact, but both maps point to the same value objects. A
            // null map stays null.
            extAttrGroup.setExtAttrValue(new HashMap<>(this.getExtAttrValue()));
        }
        return extAttrGroup;
    }

}
