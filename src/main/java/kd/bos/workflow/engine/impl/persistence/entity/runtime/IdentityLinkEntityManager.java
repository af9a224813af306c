/*
 * Declares the persistence operations for identity links, which tie a user id and a link type to a
 * task, an execution, a process instance or a process definition. Lookups return lists keyed by
 * the owner's id, often narrowed by a user or execution id and a type string. Writes come as add
 * and delete overloads per owner kind, plus bulk deletes by task, definition id or instance id and
 * an attribute update keyed by task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * 身份链接实体管理器
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {
    /**
     * 根据任务查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long id, String type);

    /**
     * 根据过滤条件查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Object sortField, boolean flag);

    /**
     * 根据任务查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long id);

    /**
     * 根据多个任务id查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] id);

    /**
     * Looks up links by parent task id together with an execution id and a type; the one-argument
     * findIdentityLinksByParentTaskId further down drops the last two filters.
     */
    List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long id, Long execId, String type);

    /**
     * 根据流程实例查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByProcessInstanceId(Long id);

    /**
     * 根据流程定义查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinksByProcessDefinitionId(Long id);

    /**
     * 根据任务id和类型获取身份链接
     */
    List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long id, String type);

    /**
     * 根据任务id、用户id获取身份链接
     */
    List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long id, Long execId, String type);

    /**
     * 根据当前任务的任务id和用户id获取身份链接
     */
    List<IdentityLinkEntity> findIdentityLinkByTaskOwnerAndType(Long id, Long execId, String type);

    /**
     * 根据当前任务的任务id和用户id获取非委托的身份链接
     */
    List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /**
     * 根据原始处理人的任务ID和原始处理人获取委托的身份链接
     */
    List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long ownerId, Long handler, String type);

    /**
     * 根据流程实例id和用户id获取身份链接
     */
    List<IdentityLinkEntity> findIdentityLinkByProcessInstanceUserAndType(Long id, Long execId, String type);

    /**
     * 根据流程定义查询身份链接
     */
    List<IdentityLinkEntity> findIdentityLinkByProcessDefinitionUser(Long id, Long processInstanceId);

    /**
     * 查询子任务身份信息
     */
    List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long id);

    /**
     * 添加身份链接
     */
    IdentityLinkEntity addIdentityLink(ExecutionEntity executionEntity, Long userId, String type);

    /**
     * Task counterpart of the execution overload above: same user id and type, but the link is
     * attached to the given task entity.
     */
    IdentityLinkEntity addIdentityLink(TaskEntity taskEntity, Long userId, String type);

    /**
     * Bulk form of the task overload: every user id in the list gets the same type, and the
     * created links come back in a map keyed by Long.
     */
    Map<Long, IdentityLinkEntity> addIdentityLinks(TaskEntity taskEntity, List<Long> identityList, String type);

    /**
     * Definition links take no type argument, unlike the task and execution forms.
     */
    IdentityLinkEntity addIdentityLink(ProcessDefinitionEntity procDef, Long userId);

    IdentityLinkEntity involveUser(ExecutionEntity exec, Long userId, String type);

    /**
     * Takes no type argument, unlike addUserIdentityLink; addCandidateUsers below is the
     * collection form for the same task.
     */
    void addCandidateUser(TaskEntity task, Long userId);

    void addCandidateUsers(TaskEntity task, Collection<Long> users);

    /**
     * 根据任务id和用户id添加任务参与者
     */
    IdentityLinkEntity addUserIdentityLink(TaskEntity task, Long userId, String type);

    /**
     * Removes a link entity the caller already holds, whereas the overloads below identify the
     * link by its owner, user id and type.
     */
    void deleteIdentityLink(IdentityLinkEntity identityLink, boolean isPrev);

    /**
     * 删除身份链接
     */
    void deleteIdentityLink(ExecutionEntity execution, Long userId, String type);

    void deleteIdentityLink(TaskEntity task, Long userId, String type);

    void deleteIdentityLink(ProcessDefinitionEntity procDef, Long userId);

    /**
     * 根据任务删除身份链接
     */
    void deleteIdentityLinksByTask(TaskEntity task);

    /**
     * Takes a bare definition id rather than the entity that
     * deleteIdentityLink(ProcessDefinitionEntity, Long) needs.
     */
    void deleteIdentityLinksByProcDef(Long procDefId);

    void deleteIdentityLinksByProcessInstanceId(Long processInstanceId);

    /**
     * Applies the attribute changes in the map, keyed by String, to the links of the task
     * curTaskId.
     */
    void updateIdentityLinksByTaskId(Map<String, AttributeModifyRecord> attributeModifyRecordMap, Long curTaskId);

}
