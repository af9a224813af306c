/*
 * Answers position questions by querying report relations, user position entries and report types.
 * getSuperiorPositions maps positions to their direct superiors under one report type, and
 * getIndirectSuperiorPositions applies it twice to reach the level above.
 * getPosiontsByUserIdsAndOrgIds picks each user's posts in the given departments, falling back to
 * a full-time post. getReportTypes lists report type names. No state is kept between calls.
 */
package kd.bos.workflow.relservice.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.participant.PositionRelationParser;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;

public class DefaultWorkflowPositionQuery implements WorkflowPositionQuery {
    private static final Log logger = LogFactory.getLog(PositionRelationParser.class);

    public DefaultWorkflowPositionQuery() {
    }

    @Override
    public List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params) {
        List<Long> superPositionIds = new ArrayList(positionIds == null ? 0 : positionIds.size());
        if (!WfUtils.isEmptyForCollection(positionIds) && !WfUtils.isEmpty(reportTypeId)) {
            QFilter reportTypeIdFilter = new QFilter("reporttype.id", "=", reportTypeId);
            QFilter positionIdFilter = new QFilter("position.id", "in", positionIds);
            Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper.loadFromCache("bos_reportrelation", new QFilter[]{reportTypeIdFilter, positionIdFilter});
            if (reportRelationObjMap.isEmpty()) {
                logger.debug(ResManager.loadKDString("汇报关系不存在。", "DefaultWorkflowPositionQuery_1", "bos-mservice-permission", new Object[0]));
            } else {
                reportRelationObjMap.forEach((positionId, positionObj) -> {
                    if (positionObj == null) {
                        return;
                    }

                    if (WfUtils.isNotEmpty(positionObj.getLong("superiorposition.id"))) {
                        superPositionIds.add(positionObj.getLong("superiorposition.id"));
                    }

                });
            }

            return superPositionIds;
        } else {
            return superPositionIds;
        }
    }

    @Override
    public List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId, Map<String, Object> params) {
        List<Long> resultPositions = new ArrayList();
        if (!WfUtils.isEmptyForCollection(positions) && !WfUtils.isEmpty(reportTypeId)) {
            List<Long> superiorPositions = this.getSuperiorPositions(positions, reportTypeId, params);
            if (WfUtils.isNotEmptyForCollection(superiorPositions)) {
                resultPositions.addAll(this.getSuperiorPositions(superiorPositions, reportTypeId, params));
            }

            return resultPositions;
        } else {
            return resultPositions;
        }
    }

    @Override
    public List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds, Map<String, Object> params) {
        if (WfUtils.isEmptyForCollection(referencePersons)) {
            return Collections.emptyList();
        } else {
            List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(referencePersons);
            Set<Long> positions = new HashSet();

            // Entries whose department is in the reference list contribute their posts. Otherwise
            // the user's last full-time post seen before any match is used.
            for (Map<String, Object> userPosition : userPositions) {
                // A user without an entry list is skipped; positions found for other users are
                // kept.
                if (userPosition.get("entryentity") == null) {
                    logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_2.getDesc(), userPosition.get("id")));
                    continue;
                }

                // Stays 0L when no full-time entry has a post.
                Long mainPosition = 0L;
                boolean hasMatchpPosition = false;
                List<Map<String, Object>> entryentitys = (List)userPosition.get("entryentity");
                int i = 0;

                for(int len = entryentitys.size(); i < len; ++i) {
                    Map<String, Object> entryentity = entryentitys.get(i);
                    // Either id stays null when the entry has no department or post object.
                    Long dptId = entryentity.get("dpt") != null ? ((DynamicObject)entryentity.get("dpt")).getLong("id") : null;
                    Long postId = entryentity.get("post") != null ? ((DynamicObject)entryentity.get("post")).getLong("id") : null;
                    // A null or empty department list never matches, so every user falls back to a
                    // full-time post.
                    if (WfUtils.isNotEmptyForCollection(referenceOrgIds) && referenceOrgIds.contains(dptId)) {
                        if (WfUtils.isNotEmpty(postId)) {
                            positions.add(postId);
                        }

                        hasMatchpPosition = true;
                    } else if (!WfUtils.isEmpty(postId) && !hasMatchpPosition && Boolean.FALSE.equals(entryentity.get("ispartjob"))) {
                        mainPosition = postId;
                    }
                }

                if (!hasMatchpPosition && WfUtils.isNotEmpty(mainPosition)) {
                    logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_3.getDesc(), userPosition.get("id")));
                    positions.add(mainPosition);
                }
            }

            // The set drops posts shared by several users, and the returned order is not defined.
            return new ArrayList(positions);
        }
    }

    @Override
    public LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds) {
        LinkedHashMap<Long, ILocaleString> reportTypeMaps = new LinkedHashMap();
        List<QFilter> qfilters = new ArrayList(1);
        if (WfUtils.isNotEmptyForCollection(filterReportTypeIds)) {
            qfilters.add(new QFilter("id", "in", filterReportTypeIds));
        }

        DynamicObject[] reportTypes = BusinessDataServiceHelper.load("bos_reporttype", "id,name", qfilters.toArray(new QFilter[0]));

        for (DynamicObject reportType : reportTypes) {
            reportTypeMaps.put(reportType.getLong("id"), reportType.getLocaleString("name"));
        }

        return reportTypeMaps;
    }
}
