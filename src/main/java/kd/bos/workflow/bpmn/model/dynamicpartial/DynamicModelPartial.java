/*
 * Pairs a dynamic partial with the flow element it applies to and the name of the partial dynamic
 * property.
 */
package kd.bos.workflow.bpmn.model.dynamicpartial;

import kd.bos.workflow.bpmn.model.BaseElement;

public class DynamicModelPartial {
    private IDynamicPartial partial;
    private BaseElement flowElement;

    public IDynamicPartial getPartial() {
        return partial;
    }

    public void setPartial(IDynamicPartial partial) {
        this.partial = partial;
    }

    public BaseElement getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(BaseElement flowElement) {
        this.flowElement = flowElement;
    }

    /**
     * 局部动态属性名称
     */
    private String partialPropertyName;

    public String getPartialPropertyName() {
        return partialPropertyName;
    }

    public void setPartialPropertyName(String partialPropertyName) {
        this.partialPropertyName = partialPropertyName;
    }

    @Override
    public DynamicModelPartial clone() {
        DynamicModelPartial clone = new DynamicModelPartial();
        clone.setPartial(this.getPartial());
        if (this.getFlowElement() != null) {
            clone.setFlowElement(this.getFlowElement().clone());
        }
        return clone;
    }
}
