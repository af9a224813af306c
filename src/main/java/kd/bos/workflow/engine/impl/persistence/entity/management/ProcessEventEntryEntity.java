package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * One row of a process event's entry table, which can be converted to a DynamicObject for storage.
 */
public interface ProcessEventEntryEntity {
    Long getId();
    

    /**
     * 事件编码
     * @param eventNumber
     */
    void setEntryNumber(String eventNumber);

    /**
     * 事件编码
     * @return eventNumber
     */
    String getEntryNumber();

    /**
     * 事件名称
     * @param  eventName
     */
    void setEntryName(ILocaleString eventName);

    /**
     * 事件名称
     * @return ILocaleString
     */
    ILocaleString getEntryName();

    /**
     * 事件描述
     * @param eventDesc
     */
    void setEntryDesc(ILocaleString eventDesc);

    /**
     * 事件描述
     * @return eventDesc
     */
    ILocaleString getEntryDesc();

    /**
     * Sort order of the entry within its event.
     */
    void setSeq(int seq);

    /**
     * 排序字段
     * @return seq
     */
    int getSeq();

    /**
     * 实现entity接口必须实现该方法
     * @param dynObjType
     * @return
     */
    DynamicObject getDynamicObject(DynamicObjectType dynObjType);

}
