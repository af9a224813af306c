/*
 * Renders a log context's block tree as HTML paragraphs and swaps ${type|id} participant
 * placeholders for display names. The one-argument parseLog first resolves names for every id in
 * the context's basic data, grouped by type key, through user, data-load and report-type lookups.
 * It then passes that map to the two-argument form. That form walks the root block recursively,
 * indenting each line by its block's level and substituting placeholders line by line. With no
 * map, lines are emitted unchanged.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;

public class ParseLog implements IParseLog {

    protected static Log logger = LogFactory.getLog(ParseLog.class);

    // 匹配参与人占位符 ${类型|id} 的正则表达式
    private String patternString = "\\$\\{([a-z\\|0-9]+)\\}";

    /**
     * LogBlock 解析方法
     */
    @Override
    public String parseLog(LogContext logContext, Map<String, Map<Long, String>> collectorData) {
        // An absent root block yields an empty string rather than null.
        StringBuilder logData = new StringBuilder();
        ILogItem logBlock = logContext.getRootLogBlock();
        if (logBlock != null) {
            iteratorBlockData(logData, logBlock.getQueue(), logBlock.getLevel(), collectorData);
        }
        return logData.toString();
    }

    @Override
    public String parseLog(LogContext logContext) {
        // 查询参与人
        Map<String, Map<Long, String>> participanrMap = fetchParticipantById(logContext);
        return parseLog(logContext, participanrMap);
    }

    /**
     * 迭代logblock数据
     * 
     * @param logData
     * @param queue
     * @param childCount
     * @param collectorData
     */
    private void iteratorBlockData(StringBuilder logData, LinkedList<Object> queue, int childCount, Map<String, Map<Long, String>> collectorData) {
        // Queue order is kept, so a child block renders in place, between the parent lines added
        // before and after it.
        for(Object data : queue) {
            if (data instanceof LogBlock) {
                // The child's own level drives its indentation; nothing is inherited from the
                // parent.
                iteratorBlockData(logData, ((LogBlock)data).getQueue(), ((LogBlock)data).getLevel(), collectorData);
            } else if (data instanceof StringBuilder) {
                // Root lines have level 0 and are clamped to 1, so root and first-level lines both
                // get 0em; level 3 gives (3 - 1) * 2 = 4em.
                if (childCount <= 0) {
                    childCount = 1;
                }
                logData.append("<p style=\"font-size:12px;color:#666666;line-height:21px;font-family:'微软雅黑';word-break:break-all;text-indent:")
                    .append((childCount - 1) * 2).append("em\">");
                // Each line is substituted on its own, so a placeholder cannot span two lines.
                String dataRe = regularMatchingAndSubstitution(data.toString(), collectorData);
                logData.append(dataRe).append("<br/> </p>");
            }
        }
    }

    /**
     * 匹配key并替换
     */
    public String regularMatchingAndSubstitution(String data, Map<String, Map<Long, String>> participanrMap) {
        // A null or empty map skips matching and returns the text as is.
        if (participanrMap != null && participanrMap.size() != 0) {
            StringBuffer re = new StringBuffer();
            try {
                Pattern pattern = Pattern.compile(patternString);
                Matcher matcher = pattern.matcher(data);
                while (matcher.find()) {
                    String participantId = matcher.group();
                    // Strips the leading "${" and the trailing "}": "${role|42}" gives "role|42",
                    // which is split into type "role" and id "42".
                    String subString = data.substring(matcher.start() + 2, matcher.end() - 1);
                    String[] str = subString.split("\\|");
                    Map<Long, String> id = participanrMap.get(str[0]);
                    // The pattern allows only lowercase letters, digits and pipes, so here the id
                    // part is digits; an id absent from the map yields null.
                    String name = id.get(Long.valueOf(str[1]));
                    // The whole match is replaced by the name, or by the bare id when no name was
                    // found, so "${role|42}" becomes the role's name or "42".
                    matcher.appendReplacement(re, matcher.group().replace(participantId, (name != null ? name : str[1])));
                }
                matcher.appendTail(re); // 不要忘了把末尾的内容加上.
            } catch (KDException e) {
                logger.info("regular regularMatching and Substitution is faile" + WfUtils.getExceptionStacktrace(e));
            }
            // After appendTail the buffer holds the whole rewritten text. It is empty only when
            // data was empty or the exception came before anything was appended, and then the
            // input is returned.
            if (re.length() > 0) {
                return re.toString();
            } else {
                return data;
            }
        } else {
            return data;
        }
    }

    /**
     * 获取参与人信息
     * 
     * @param logContext
     */
    private Map<String, Map<Long, String>> fetchParticipantById(LogContext logContext) {
        // Keys are type names written by RunTimeLog.collectAndSubstitution; values are the ids
        // collected for that type.
        Map<String, Set<Object>> participant = logContext.getBasicData();
        if (participant.size() == 0) {
            return null;
        }
        Map<String, Map<Long, String>> participanrMap = new HashMap<>();
        for(Map.Entry<String, Set<Object>> entry : participant.entrySet()) {
            // Only these five type keys get a name map; any other key is left out of the result.
            switch (entry.getKey()) {
                case "user":
                    Map<Long, String> user = getUserNameById(entry.getValue());
                    participanrMap.put("user", user);
                    break;
                case "role":
                    Map<Long, String> role = getRoleNameById(entry.getValue());
                    participanrMap.put("role", role);
                    break;
                case "org":
                    Map<Long, String> org = getOrgNameById(entry.getValue());
                    participanrMap.put("org", org);
                    break;
                case "position":
                    Map<Long, String> positions = getPositionNameById(entry.getValue());
                    participanrMap.put("position", positions);
                    break;
                case "reporttype":
                    Map<Long, String> reportTypes = getReportTypes(entry.getValue());
                    participanrMap.put("reporttype", reportTypes);
                    break;
                default:
                    break;
            }
        }
        return participanrMap;
    }

    /**
     * 类型转换
     * 
     * @param particiantIds
     */
    private List<Long> dataTypeConversion(Set<Object> particiantIds) {
        // Ids arrive as Long or as String; collectAndSubstitution stores Strings.
        List<Long> ids = new ArrayList<>();
        for(Object id : particiantIds) {
            if (id instanceof Long) {
                ids.add((Long)id);
            } else {
                // Non-Long ids are cast to String and parsed, so they must be decimal digit
                // strings.
                ids.add(Long.valueOf((String)id));
            }
        }
        return ids;
    }

    /**
     * 根据用户Id获取用户名称
     *
     * @param particiantIds
     */
    private Map<Long, String> getUserNameById(Set<Object> particiantIds) {
        // Each returned row carries "id" and "name"; ids with no returned row are absent from the
        // map.
        List<Map<String, Object>> users = UserServiceHelper.getUserInfoByID(dataTypeConversion(particiantIds));
        Map<Long, String> particianpt = new HashMap<>(users.size());
        for(Map<String, Object> user : users) {
            particianpt.put((Long)user.get("id"), (String)user.get("name"));
        }
        return particianpt;
    }

    /**
     * 根据角色Id获取名称
     *
     * @param particiantIds
     */
    private Map<Long, String> getRoleNameById(Set<Object> particiantIds) {
        // Reads only the id and name of wf_role rows whose id is among the collected ids.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("wf_role", "id,name",
            new QFilter[] {new QFilter("id", "in", dataTypeConversion(particiantIds))});
        Map<Long, String> particianpt = new HashMap<>(orgs.length);
        for(DynamicObject org : orgs) {
            particianpt.put(org.getLong("id"), org.getString("name"));
        }
        return particianpt;
    }

    /**
     * 根据组织获取名称
     *
     * @param particiantIds
     */
    private Map<Long, String> getOrgNameById(Set<Object> particiantIds) {
        // The same id-in lookup, against bos_org.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", dataTypeConversion(particiantIds))});
        Map<Long, String> particianpt = new HashMap<>(orgs.length);
        for(DynamicObject org : orgs) {
            particianpt.put(org.getLong("id"), org.getString("name"));
        }
        return particianpt;
    }

    /**
     * 根据岗位获取名称
     *
     * @param positionIds
     */
    private Map<Long, String> getPositionNameById(Set<Object> positionIds) {
        // The same id-in lookup, against bos_position.
        DynamicObject[] positions = BusinessDataServiceHelper.load("bos_position", "id,name",
            new QFilter[] {new QFilter("id", "in", dataTypeConversion(positionIds))});
        Map<Long, String> particianpt = new HashMap<>(positions.length);
        for(DynamicObject position : positions) {
            particianpt.put(position.getLong("id"), position.getString("name"));
        }
        return particianpt;
    }

    /**
     * 获取汇报类型名称
     *
     * @param reportTypeIds
     */
    private Map<Long, String> getReportTypes(Set<Object> reportTypeIds) {
        Map<Long, String> particianpt = new HashMap<>();
        try {
            // Queries the position provider with an empty id set and keeps every id-name pair it
            // returns.
            LinkedHashMap<Long, ILocaleString> reportTypes = WorkflowUserRelQueryHelper.getPositionQueryProvider().getReportTypes(new HashSet<Object>());
            reportTypes.forEach((id, name) -> {
                // Empty localized names become "", so a found id renders as blank text instead of
                // its number.
                particianpt.put(id, WfUtils.isNotEmpty(name) ? name.toString() : "");
            });
        } catch (Exception e) {
            // A failure leaves the map empty or partly filled; placeholders without a name then
            // fall back to their id.
            logger.info(String.format("get position error,the error is : %s", WfUtils.getExceptionStacktrace(e)));
        }
        return particianpt;
    }

}
