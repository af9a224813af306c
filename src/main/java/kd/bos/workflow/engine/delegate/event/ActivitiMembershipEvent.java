package kd.bos.workflow.engine.delegate.event;

/**
 * 表示成员事件的接口，即向组中添加用户和从组中移除用户，以及从系统中删除组。
 * 用于创建或删除组和用户之间关系时引发的事件
 */
public interface ActivitiMembershipEvent extends ActivitiEvent {

    /**
     * @return The id of the user added to or removed from the group referenced by {@link #getGroupId()}.
     */
    String getUserId();

    /**
     * @return The id of the group which the user referenced by {@link #getUserId()} has been added into or removed from.
     */
    String getGroupId();

}
