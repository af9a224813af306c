/*
 * Turns task-list filters and a sort string into SQL fragments over the task table alias, with
 * every value kept as a bound parameter. analyzeHandlestateFilter rewrites a comma-joined handle
 * state filter in place into an "in" filter, so the split shows up in the SQL only if it runs
 * before the build methods read that filter. Both build methods ignore their extra arguments and
 * delegate to buildFilter, which passes each filter and its nests to appendCondition.
 * appendCondition accepts only plain property names and a fixed set of operators, and puts a
 * constant placeholder in place of anything else so the clause stays valid.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Turns the filters and sort order of the task lists (to-handle, handled ...) into the SQL the
 * task queries take: conditions on the task table (alias "a", columns "f" + property) with their
 * parameters.
 */
public class WorkflowFormService {

    /**
     * Prefix joined to a lowercased property to name a column, so "Subject" becomes "a.fsubject".
     */
    private static final String TASKALIAS = "a.f";
    private static final String HANDLESTATE = "handlestate";

    public static WorkflowFormService create() {
        return new WorkflowFormService();
    }

    /** A handle state filter given as one comma-joined text becomes an "in" filter of its parts. */
    public void analyzeHandlestateFilter(QFilter filter) {
        // Only a String value containing a comma is rewritten; a single state or a non-String
        // value is left unchanged, and the property name is matched ignoring case.
        if (HANDLESTATE.equalsIgnoreCase(filter.getProperty()) && filter.getValue() instanceof String
                && ((String) filter.getValue()).contains(",")) {
            List<String> states = new ArrayList<>();
            for (String state : ((String) filter.getValue()).split(",")) {
                // Pieces that WfUtils.isNotEmpty rejects, such as the empty piece between the
                // commas of "1,,2", are dropped, giving ["1","2"].
                if (WfUtils.isNotEmpty(state)) {
                    states.add(state.trim());
                }
            }
            // The new QFilter only supplies normalized operator, value and property, which are
            // copied onto the caller's own filter so whoever holds it sees the change.
            QFilter in = new QFilter(filter.getProperty(), "in", states);
            filter.__setCP(in.getCP());
            filter.__setValue(in.getValue());
            filter.__setProperty(in.getProperty());
        }
    }

    /** One " and (...)" condition of all filters, mapped to its parameters. */
    public Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters, boolean isFormCount) {
        // queryType and isFormCount are not read, so the same filters give the same result as
        // buildToHandleFilter.
        return buildFilter(filters);
    }

    /** As buildHandledTaskFilter, for the to-handle lists of the entity. */
    public Map<String, List<Object>> buildToHandleFilter(String queryType, String entityNumber, List<QFilter> filters,
            boolean withNests, boolean isFormCount) {
        // entityNumber, withNests and the other flags are not read here.
        return buildFilter(filters);
    }

    /** "createdate desc,subject asc" becomes "a.fcreatedate desc,a.fsubject asc". */
    public String buildOrderByToSql(String queryType, String orderBy) {
        // Null or empty input returns "", so the caller must cope with having no sort at all.
        if (WfUtils.isEmpty(orderBy)) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            // Items whose first word is not only letters, digits and underscores are skipped, e.g.
            // "a.subject asc" or the empty item that ",," produces.
            if (parts.length == 0 || !parts[0].matches("\\w+")) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(',');
            }
            sql.append(TASKALIAS).append(parts[0].toLowerCase());
            // Only an explicit "asc" sorts ascending; "subject" alone or "subject up" both become
            // "a.fsubject desc".
            sql.append(parts.length > 1 && "asc".equalsIgnoreCase(parts[1]) ? " asc" : " desc");
        }
        return sql.toString();
    }

    private Map<String, List<Object>> buildFilter(List<QFilter> filters) {
        // The map holds at most one entry: the whole SQL string keyed to its parameter list, or
        // nothing for a null or empty list.
        Map<String, List<Object>> ret = new HashMap<>(1);
        if (filters == null || filters.isEmpty()) {
            return ret;
        }
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters) {
            // Each filter gets its own parenthesised group joined by "and", so filters x and y
            // give " and (a.fx = ?)  and (a.fy = ?) ".
            sql.append(" and (");
            appendCondition(sql, params, filter);
            // Nests are appended inside the same group without parentheses of their own, so a mix
            // of "and" and "or" nests follows SQL precedence. Parameters are added in the same
            // order as the "?" marks.
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                sql.append(nest.isAnd() ? " and " : " or ");
                appendCondition(sql, params, nest.getFilter());
            }
            sql.append(") ");
        }
        ret.put(sql.toString(), params);
        return ret;
    }

    private void appendCondition(StringBuilder sql, List<Object> params, QFilter filter) {
        String property = filter.getProperty();
        // A null property, or one with characters other than word characters and dots, becomes
        // "1=1", which drops the condition rather than emitting the name.
        if (property == null || !property.matches("[\\w.]+")) {
            sql.append("1=1");
            return;
        }
        String column = TASKALIAS + property.toLowerCase();
        // A null operator means equality; trimming and lowercasing let " IN " match "in".
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase();
        Object value = filter.getValue();
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<Object> values = QFilter.values(value);
            if (values.isEmpty()) {
                // An empty "in" can match nothing, so it becomes "1=0"; an empty "not in" excludes
                // nothing, so it becomes "1=1".
                sql.append("in".equals(cp) ? "1=0" : "1=1");
                return;
            }
            // One placeholder per value, from WfUtils.getQuestionMarkList, and every value is
            // bound in order.
            sql.append(column).append(' ').append(cp).append(" (").append(WfUtils.getQuestionMarkList(values.size())).append(')');
            params.addAll(values);
        } else if ("is null".equals(cp) || "is not null".equals(cp)) {
            // Null checks take no parameter.
            sql.append(column).append(' ').append(cp);
        } else if ("like".equals(cp) || "not like".equals(cp) || "=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)
                || ">".equals(cp) || ">=".equals(cp) || "<".equals(cp) || "<=".equals(cp)) {
            sql.append(column).append(' ').append(cp).append(" ?");
            // The value is bound exactly as given, so a "like" pattern must already carry its own
            // wildcards.
            params.add(value);
        } else {
            // Any other operator falls back to "1=1".
            sql.append("1=1");
        }
    }
}
