/*
 * Declares the workflow archive service: shared constants for route keys, the history entities for
 * process instances, comments and tasks, and their field names. Callers get the implementation
 * from create() rather than constructing one. Route information is injected per process instance,
 * optionally for a given archive-route condition. Route keys, which the documentation describes as
 * archive table names, are then looked up either from a list of conditions or from a start and end
 * time window for a base table name.
 */
package kd.bos.workflow.engine;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @description 流程归档服务
 */
public interface ArchiveService {

    /**
     * Key under which the route value is carried; ARCHIVEROUTEKEY below is the archive
     * counterpart.
     */
    public final static String ROUTEKEY = "routeKey";

    public final static String ARCHIVEROUTEKEY = "archiveRouteKey";
    
    public static final String ENTITY_HIPROCINST = "wf_hiprocinst";
    
    public static final String ENTITY_HICOMMENT = "wf_hicomment";
    
    public static final String ENTITY_HITASKINST = "wf_hitaskinst";
    
    public static final String FIELD_HIPROCINST_BUSINESSKEY = "businessKey";
    
    public static final String FIELD_HICOMMENT_TASKID = "taskid";
    
    public static final String FIELD_HITASK_ASSIGNEEID = "assigneeid";

    /**
     * Resolves the implementation through ServiceFactory, so each call depends on what the factory
     * has registered for this interface.
     */
    public static ArchiveService create() {
        return ServiceFactory.getService(ArchiveService.class);
    }

    /**
     * 根据流程实例ID注入路由信息
     * 
     * @param procinstId
     */
    public void injectArchiveRouteInfo(String procinstId);

    /**
     * 流程实例归档后根据启动时间归档到哪个时间
     * 
     * @param procinstId
     * @param condition
     * @return
     */
    public String injectArchiveRouteInfo(String procinstId, ArchiveRouteIndexCondition condition);

    /**
     * 获取对应的实例ID对应的归档路由表名
     * 
     * @param tableName
     * @param conditions
     * @return
     */
    public List<String> getArchiveRouteKeys(String tableName, List<ArchiveRouteIndexCondition> conditions);

    /**
     * 根据开始时间获取时间范围内的归档表名
     * 
     * @param tableName
     * @param startTime
     * @param endTime
     * @return
     */
    public List<String> getArchiveRouteKeys(String tableName, Date startTime, Date endTime);

}
