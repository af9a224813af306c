package kd.bos.workflow.util;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business object checks through the ORM.
 */
public class WfBOUtil {

    private WfBOUtil() {
    }

    /** True when the entity has a row with the id. */
    public static boolean existByORM(String entityNumber, Long id) {
        // A null id gives false without a query.
        return id != null && QueryServiceHelper.exists(entityNumber, id);
    }
}
