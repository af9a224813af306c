package kd.bos.workflow.relservice.biz.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a business object is read from when it does not live in this tenant: the source type
 * (such as "CT", another tenant) and the parameters that reach it.
 */
public class BusinessObjectQueryContext {

    private String dataSourceType;
    /**
     * The map is made once and handed out as it is, so callers of getExtraQueryParams see and
     * change this same map. Adding a key again replaces its value.
     */
    private final Map<String, String> extraQueryParams = new HashMap<>();

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void addExtraQueryParam(String key, String value) {
        extraQueryParams.put(key, value);
    }

    public Map<String, String> getExtraQueryParams() {
        return extraQueryParams;
    }
}
