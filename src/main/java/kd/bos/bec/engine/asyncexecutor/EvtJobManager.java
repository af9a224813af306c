package kd.bos.bec.engine.asyncexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.AbstractEvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;

/**
 * Contract for creating event jobs and moving them between the executable, timer, dead-letter and
 * abnormal-instance tables. Each move method takes the source record and hands back the entity or
 * row count on the target side.
 */
public interface EvtJobManager {

  /**
   * Builds a dispatch job from two field maps: the raw event data and the matching subscription
   * data.
   */
  EvtJobEntity createEventDispatchJob(Map<String, Object> eventData,
      Map<String, Object> eventSubscriptionData);

  EvtJobEntity createCommonEvtJob(EventDispatchContext dispatchContext, String type);

  /**
   * 获取job信息并删除job表数据，并转存到死信表
   *
   * @param job
   * @param exception
   * @return
   */
  EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(AbstractEvtJobEntity job, Throwable exception);

  /**
   * 把定时作业表转到异步作业表
   *
   * @param timerJobEntity
   * @param msg
   * @return
   */
  EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity timerJobEntity, StringBuilder msg);

  /**
   * Takes a whole batch of timer jobs but returns a single EvtJobEntity, so this signature cannot
   * report a result per timer job.
   */
  EvtJobEntity moveEvtTimerJobToExecutableJobs(List<EvtTimerJobEntity> timerList);

  /**
   * Accepts the abstract job type, so any job subclass can be parked as a timer job.
   */
  EvtTimerJobEntity moveEvtJobToTimerJob(AbstractEvtJobEntity job);

  /**
   * 把死信作业转到异步作业
   *
   * @param deadLetterJobEntity
   * @param retries
   * @return
   */
  EvtJobEntity moveDeadLetterJobToExecutableEvtJob(EvtDeadLetterJobEntity deadLetterJobEntity,
      int retries);

  /**
   * 把事件作业直接发送到消息队列
   */
  void eventSendMqdirct(List<EvtJobEntity> evtJobEntityList);

  /**
   * 挂起事件作业
   */
  void eventSuspend(List<EvtJobEntity> evtJobEntityList);

  /**
   * 功能描述:把定时作业转到AbnormalInstance表
   *
   * @param: [timerJobId, exectionType]
   * @return: int
   */
  int moveTimerJobToAbnormal(Long timerJobId, int exectionType);

  /**
   * 批量移动到arbnormalinstance表
   *
   * @param evtJobs
   */
  int moveEvtJobToAbnormalInstance(List<EvtJobEntity> evtJobs);

  /**
   * 把AbnormalInstance表的相关记录插入到异步作业表
   *
   * @param: [abnormalInstanceId, exectionType]
   * @return: int
   */
  int moveAbnormalInstanceToJob(Long abnormalInstanceId, int exectionType);

  /**
   * 把AbnormalInstance表的ids插入到异步作业表
   *
   * @param evtExcJobId
   * @return
   */
  int moveAbnormalInstanceToJob(List<Long> evtExcJobId);

  /**
   * 把死信表的相关记录插入到异步作业表
   *
   * @param deadLetterJobId
   * @param retries
   */
  int moveDeadLetterJobToExecutableEvtJob(Long deadLetterJobId, int retries);

}
