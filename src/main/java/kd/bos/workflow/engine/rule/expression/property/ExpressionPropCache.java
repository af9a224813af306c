package kd.bos.workflow.engine.rule.expression.property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Caches query result rows keyed by the SQL text with its parameters inlined, so two calls with
 * the same SQL and the same values share one entry.
 */
public class ExpressionPropCache {

    private Map<String,List<ExtExpressionRow>> dataRowCache = new HashMap<>();


    public void addCache(String sql,String[] params,List<ExtExpressionRow> rows){
        String key = getSqlKey(sql,params);
        dataRowCache.put(key,rows);
    }

    public List<ExtExpressionRow> getCachedValue(String sql,String[] params){
        String key = getSqlKey(sql,params);
        return dataRowCache.get(key);
    }

    /**
     * Replaces each "?" in order with its parameter, taken literally, so "$" or "\" in it stays
     * as it is. An empty array returns the SQL unchanged.
     */
    private String getSqlKey(String sql,String[] params){
        for(String param:params){
            sql = sql.replaceFirst("\\?",Matcher.quoteReplacement(param));
        }
        return sql;
    }

}
