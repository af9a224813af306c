/*
 * Finds which business keys, among those cached as executing for one entity, no longer have any
 * unfinished process instance. getTotal supplies the cached keys, and createSQL and
 * createParameter turn a sub-list of them into a query with one placeholder per key and matching
 * parameters. handleResult adds each non-null key found to the list from createRet. The count
 * field inherited from the base command is set to 50.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * 查询出流程实例均已结束的业务主键
 *
 */
public class GetEndRunningJobCacheCmd extends AbstractBatchQueryCmd<List<String>> {

    private Collection<String> bizs;
    private String entityNumber;

    public GetEndRunningJobCacheCmd(String entityNumber) {
        this.entityNumber=entityNumber;
        this.count=50;
    }

    @Override
    protected void handleResult(List<String> ret, Row r) {
        String bk= r.getString("FBUSINESSKEY");
        if(bk!=null) {
            ret.add(bk);
        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params=new Object[subList.size()];
        int i=0;
        for(String t:subList) {
            params[i]=t;
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sb = new StringBuilder();
        // 只保留不存在未结束流程实例的业务主键
        sb.append(" SELECT a.FBUSINESSKEY FROM t_wf_hiprocinst a")
                .append(" WHERE  a.FBUSINESSKEY IN (");
        // For three keys this builds "IN ( ?, ?, ?)", in the same order as createParameter's
        // array.
        for (int i = 0, length = subList.size(); i < length; i++) {
            sb.append(" ?");
            if (i != length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        // A key is returned only if some instance has it and no instance with that key has a null
        // end time. A key with no instances at all is not returned, and a key with several ended
        // instances comes back once per row.
        sb.append(" AND NOT EXISTS (SELECT 1 FROM t_wf_hiprocinst b WHERE b.fbusinesskey = a.fbusinesskey AND b.fendtime IS NULL)");
        return sb.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        // 获取该实体缓存中正在执行的业务主键
        return getAllCacheBizKeys();
    }

    private Collection<String> getAllCacheBizKeys(){
        // 集合为空时从缓存读取
        if(bizs==null||bizs.isEmpty()){
            bizs=Arrays.asList(WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber));
        }
        return bizs;
    }

    @Override
    protected List<String> createRet() {
        return new ArrayList<>();
    }

}
