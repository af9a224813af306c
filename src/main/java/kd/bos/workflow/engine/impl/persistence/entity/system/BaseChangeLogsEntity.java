/*
 * Defines typed accessors for a change log entry of a base data record: the record id, change
 * type, operation, localized title, detail and display detail, and the modifier.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BaseChangeLogsEntity extends Entity {

    /**
     * 资料id
     */
    void setBaseFormId(Long baseFormId);

    Long getBaseFormId();

    /**
     * 变更类型
     */
    void setType(String type);

    String getType();

    /**
     * 修改方法
     */
    void setOp(String op);

    String getOp();

    /**
     * 修改字段
     */
    void setDetail(ILocaleString detail);

    ILocaleString getDetail();
    /**
     * 转换后用于显示的修改字段
     */
    void setShowDetail(ILocaleString showDetail);

    /**
     * This is the display form of the detail; the implementation shortens it when it is written.
     */
    ILocaleString getShowDetail();

    /**
     * 变更标题
     */
    void setTitle(ILocaleString title);

    ILocaleString getTitle();

    /**
     * 修改人
     */
    void setModifier(String modifier);

    String getModifier();

}
