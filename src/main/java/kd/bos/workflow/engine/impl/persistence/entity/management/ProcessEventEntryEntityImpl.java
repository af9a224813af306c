/*
 * Holds the values of one process event entry row in plain fields. ProcessEventEntityImpl creates
 * these from rows when reading, and getDynamicObject turns the values back into a row when the
 * parent writes its entries. Apart from the getters and setters, no state is shared.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ProcessEventEntryEntityImpl implements ProcessEventEntryEntity, Serializable {

    private Long id;
    /**
     * 组件Entity的字段
     */
    private Long entryId;


    /**
     * 事件编码
     */
    private String entryNumber;
    /**
     * 事件名称
     */
    private ILocaleString entryName;
    /**
     * 事件描述
     */
    private ILocaleString entryDesc;


    /**
     * 排序字段
     */
    private int seq;
    /**
     * When ProcessEventEntityImpl builds the entry list, it passes its own id as entryId, which
     * links the row to its parent event.
     */
    public ProcessEventEntryEntityImpl(Long id, Long entryId, String entryNumber, ILocaleString entryName,
                                       ILocaleString entryDesc, int seq) {
        this.id = id;
        this.entryId = entryId;
        this.entryNumber = entryNumber;
        this.entryName = entryName;
        this.entryDesc = entryDesc;
        this.seq = seq;
    }
    /**
     * Leaves every reference null and seq at 0. The values must be supplied through the setters.
     */
    public ProcessEventEntryEntityImpl() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public String getEntryNumber() {
        return entryNumber;
    }

    @Override
    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    @Override
    public ILocaleString getEntryName() {
        return entryName;
    }

    @Override
    public void setEntryName(ILocaleString entryName) {
        this.entryName = entryName;
    }

    @Override
    public ILocaleString getEntryDesc() {
        return entryDesc;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setEntryDesc(ILocaleString entryDesc) {
        this.entryDesc = entryDesc;
    }

    @Override
    @JSONField(serialize = false)
    public DynamicObject getDynamicObject(DynamicObjectType dynObjType) {
        DynamicObject dynamicObject = new DynamicObject(dynObjType);

        // These keys must match the entry field names that ProcessEventEntityImpl reads back.
        dynamicObject.set("entrynumber", this.getEntryNumber());
        dynamicObject.set("entryname", this.getEntryName());
        dynamicObject.set("entrydesc", this.getEntryDesc());
        dynamicObject.set("seq", this.getSeq());

        return dynamicObject;
    }
}
