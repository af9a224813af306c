/*
 * Holds one base-data reference from a process model: the flow element it belongs to, the property
 * key and the referenced data; BaseDataHelper uses the element's id and the key as activity id and
 * property.
 */
package kd.bos.workflow.bpmn.model.basedata;

import kd.bos.workflow.bpmn.model.BaseElement;

public class BaseDataRecord{
  private BaseElement flowElement;
  private String key;
  private IBaseData baseData;

  public BaseElement getFlowElement(){
    return this.flowElement;
  }

  public void setFlowElement(BaseElement flowElement){
    this.flowElement=flowElement;
  }

  public String getKey(){
    return this.key;
  }

  public void setKey(String key){
    this.key=key;
  }

  public IBaseData getBaseData(){
    return this.baseData;
  }

  public void setBaseData(IBaseData baseData){
    this.baseData=baseData;
  }  
}
