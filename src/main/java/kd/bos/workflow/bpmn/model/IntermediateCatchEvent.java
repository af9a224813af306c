/*
 * Intermediate catch event that adds no fields of its own; clone and setValues carry over only
 * what the parent Event copies.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	中间捕获事件 <br>
 *	元模型活动图中间捕获事件
 */
public class IntermediateCatchEvent extends Event {
	
    public IntermediateCatchEvent clone() {
      IntermediateCatchEvent clone = new IntermediateCatchEvent();
      clone.setValues(this);
      return clone;
    }
    
    public void setValues(IntermediateCatchEvent otherEvent) {
    	super.setValues(otherEvent);
    }

}
