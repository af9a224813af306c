/*
 * Carries the caller's request for process-assistant data. This includes the user, the query type,
 * paging, ordering, free-form SQL filter values and extra QFilter conditions. Each of the two
 * constructors fixes isQueryCount, which separates a paged list query from a count query. Setters
 * return this so calls can be chained. GetProcessAssistantDataCmd switches on the query type and
 * turns the sqlFilterMap entries into QFilter conditions.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ProcessDataEntityQueryParams {

    private String oldScheme;

    private Long userId;
    private String endType;
    /**
     * Together with limit, this is set only by the paging constructor. The count constructor
     * leaves both at 0.
     */
    private int start;
    private int limit;
    /**
     * Chooses the branch in GetProcessAssistantDataCmd.buildQFilters: "toHandle", "handled",
     * "toApply" or "applyed". Any other value adds no filters, and a null value makes that switch
     * throw NullPointerException.
     */
    private String queryType;
    /**
     * sqlFilterMap {"starterOrSubjectFilter":"subject", "withoutUserTask":"true", "entityName":"bill", "priorityFilter":"2,6"}
     */
    private Map<String, String> sqlFilterMap;
    /**
     * Extra conditions that GetProcessAssistantDataCmd appends only in its "toHandle" branch. They
     * are skipped when null or empty.
     */
    private List<QFilter> qFilters;

    private boolean isQueryCount;
    private String entityNumber;
    private String billType;

    private String orderBy;

    /**
     * Paging constructor. It sets isQueryCount to false. endType, sqlFilterMap, qFilters,
     * entityNumber and billType stay null until set.
     */
    public ProcessDataEntityQueryParams(Long userId, int start, int limit, String queryType, String orderBy){
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.queryType = queryType;
        this.isQueryCount = false;
        this.orderBy = orderBy;
    }

    /**
     * Count constructor. It sets isQueryCount to true and leaves start and limit at 0 and orderBy
     * at null, since a count needs no paging or ordering.
     */
    public ProcessDataEntityQueryParams(String queryType, Long userId){
        this.userId = userId;
        this.queryType = queryType;
        this.isQueryCount = true;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public ProcessDataEntityQueryParams setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ProcessDataEntityQueryParams setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public String getEndType() {
        return endType;
    }

    public ProcessDataEntityQueryParams setEndType(String endType) {
        this.endType = endType;
        return this;
    }

    public int getStart() {
        return start;
    }

    public ProcessDataEntityQueryParams setStart(int start) {
        this.start = start;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public ProcessDataEntityQueryParams setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getQueryType() {
        return queryType;
    }

    public ProcessDataEntityQueryParams setQueryType(String queryType) {
        this.queryType = queryType;
        return this;
    }

    public Map<String, String> getSqlFilterMap() {
        return sqlFilterMap;
    }

    public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
        this.sqlFilterMap = sqlFilterMap;
        return this;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public ProcessDataEntityQueryParams setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
        return this;
    }

    public boolean isQueryCount() {
        return isQueryCount;
    }

    /**
     * Overrides the flag chosen by the constructor, so a params object can be switched between
     * list and count use after it is built.
     */
    public ProcessDataEntityQueryParams setQueryCount(boolean queryCount) {
        isQueryCount = queryCount;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public ProcessDataEntityQueryParams setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getBillType() {
        return billType;
    }

    public ProcessDataEntityQueryParams setBillType(String billType) {
        this.billType = billType;
        return this;
    }

    public String getOldScheme() {
        return oldScheme;
    }

    public ProcessDataEntityQueryParams setOldScheme(String oldScheme) {
        this.oldScheme = oldScheme;
        return this;
    }

}
