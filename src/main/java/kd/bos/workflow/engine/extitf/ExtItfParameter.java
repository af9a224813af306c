/*
 * Holds the entity number and, for tasks and executions, the event name found in plugin call
 * arguments; these decide micro-service routing and the target application.
 */
package kd.bos.workflow.engine.extitf;

/**
 * 工作流插件、操作的业务对象所在的实体
 */
public class ExtItfParameter{

    private String event; //仅供任务使用
    private String entityNumber; //业务实体标识
    
    public String getEvent() {
        return event;
    }
    
    public void setEvent(String event) {
        this.event = event;
    }
    
    public String getEntityNumber() {
        return entityNumber;
    }
    
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
