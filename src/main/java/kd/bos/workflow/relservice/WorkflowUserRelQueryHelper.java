package kd.bos.workflow.relservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.relservice.position.DefaultWorkflowPositionQuery;
import kd.bos.workflow.relservice.position.WorkflowPositionQuery;

/**
 * Reads the users, and the positions and reporting lines between them, that participant rules
 * are computed from.
 */
public class WorkflowUserRelQueryHelper {

    /**
     * A single position query is made when the class loads and is shared by every caller.
     */
    private static final WorkflowPositionQuery POSITIONQUERY = new DefaultWorkflowPositionQuery();

    private WorkflowUserRelQueryHelper() {
    }

    public static WorkflowPositionQuery getPositionQueryProvider() {
        return POSITIONQUERY;
    }

    /** The names of the users by id; unknown ids are left out. */
    @SuppressWarnings("unchecked")
    public static Map<Long, ILocaleString> getUsernames(List<Long> userIds) {
        Map<Long, ILocaleString> names = new HashMap<>();
        // Null or empty ids return an empty map without any query.
        if (userIds == null || userIds.isEmpty()) {
            return names;
        }
        // Only id and name are loaded, through the cache. A null result leaves the map empty.
        Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name",
                new QFilter[] { new QFilter("id", "in", userIds) });
        if (users != null) {
            for (DynamicObject user : users.values()) {
                // The key is the id read back, so an id with no user is simply absent.
                names.put(user.getLong("id"), user.getLocaleString("name"));
            }
        }
        return names;
    }
}
