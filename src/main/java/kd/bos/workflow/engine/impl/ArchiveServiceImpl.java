package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * The archive service registered in ServiceFactory. The platform keeps no archive databases
 * (no archive route is ever bound, see kd.bos.db.archive.ArchiveRoute), so every record stays in
 * the live tables: there is no route to inject and no archive table to name.
 */
public class ArchiveServiceImpl implements ArchiveService {

    @Override
    public void injectArchiveRouteInfo(String procinstId) {
        // no archive route to bind
    }

    @Override
    public String injectArchiveRouteInfo(String procinstId, ArchiveRouteIndexCondition condition) {
        // No route is ever bound, so there is no archive table name to give back and callers
        // always get null.
        return null;
    }

    @Override
    public List<String> getArchiveRouteKeys(String tableName, List<ArchiveRouteIndexCondition> conditions) {
        // Always a new, empty, mutable list: no archive keys exist, so lookups fall back to the
        // live tables only.
        return new ArrayList<>();
    }

    @Override
    public List<String> getArchiveRouteKeys(String tableName, Date startTime, Date endTime) {
        // Same as above; the time range is ignored.
        return new ArrayList<>();
    }
}
