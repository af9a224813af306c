package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.log.entity.LogItemEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 事件触发流程日志信息
 *
 */
public interface EventLogEntity extends Entity,LogItemEntity {

    /**
     * 业务标识
     * @return String
     */
    String getBusinesskey();

    /**
     * Value is stored as given; the getter returns it through getString on the backing dynamic
     * object.
     */
    void setBusinesskey(String businesskey);

    /**
     * 单据标识
     * @return String
     */
    String getEntitynumber();

    void setEntitynumber(String entitynumber);

    /**
     * 事件标识
     * @return String
     */
    String getEventnumber();

    void setEventnumber(String eventnumber);

    /**
     * 详细日志
     * @return String
     */
    String getContent();

    void setContent(String content);

    /**
     * 场景
     * @return String
     */
    String getScene();

    void setScene(String scene);

    /**
     * 事件ID
     * @return Long
     */
    Long getEventid();

    /**
     * The parameter is named eventcode but it fills the eventid field read back by getEventid.
     */
    void setEventid(Long eventcode);

    /**
     * 服务ID
     * @return Long
     */
    Long getServiceid();

    /**
     * Fills the serviceid field; the parameter name servicecode does not match the field.
     */
    void setServiceid(Long servicecode);

    /**
     * 订阅关系ID
     * @return Long
     */
    Long getSubscribeid();

    /**
     * Fills the subscribeid field; the parameter name subscribecode does not match the field.
     */
    void setSubscribeid(Long subscribecode);

    /**
     * 任务ID
     * @return Long
     */
    Long getJobid();

    void setJobid(Long jobid);
}
