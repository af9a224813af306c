/*
 * Serializable record of one task or message ID whose change moved a to-do or message summary
 * count, with the direction of that change, when it happened and optional string parameters.
 * QuantitySummaryInfo keeps a list of these, so each count adjustment can be traced back to the
 * IDs that caused it.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于记录更新待办/消息汇总数量所涉及的待处理任务/消息的ID。
 *
 */
public class IdModifyRecord implements Serializable{
    /**
     * A fixed value keeps records written earlier readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -4245036989358517625L;
    /**
     * 待办消息汇总进入ID的类型枚举：task表示待办任务相关的id；message表示消息ID。
     *
     */
    public static enum IdTypeEnum {
        /**
         * 待办任务
         */
        TASK("task"),
        /**
         * 消息
         */
        MESSAGE("message");

        private String type;

        private IdTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Leaves type, id, qs and date null; only params starts as an empty map.
     */
    public IdModifyRecord() {
    }

    /**
     * 记录更新场景(待办/消息)
     */
    private IdTypeEnum type;

    /**
     * 记录ID（任务ID/消息ID）
     */
    private Long id;

    /**
     * 记录汇总数量类型（增加/减少）
     */
    private QuantitySummary qs;

    /**
     * 记录日期
     */
    private Date date;

    /**
     * 附加参数
     */
    private Map<String,String> params = new HashMap<>();
    
    /**
     * Params is not taken here and stays the empty map from its initializer.
     */
    public IdModifyRecord(IdTypeEnum type, Long id, QuantitySummary qs,
            Date date) {
        this.type = type;
        this.id = id;
        this.qs = qs;
        this.date = date;
    }

    public IdTypeEnum getType() {
        return type;
    }

    public void setType(IdTypeEnum type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public QuantitySummary getQs() {
        return qs;
    }

    public void setQs(QuantitySummary qs) {
        this.qs = qs;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Takes the map as given; toString calls params.toString(), so it throws if a null map is set
     * here.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
    @Override
    public String toString() {
        // The enum prints as its constant name, e.g. type=TASK, and the date through
        // Date.toString.
        return "IdModifyRecord [id=" + id + ", type=" + type + ", qs=" + qs
                + ", date=" + date + ", params=" + params.toString() + "]";
    }
}
