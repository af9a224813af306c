/*
 * Collects the total, the success and failure counts and the operation name through chained
 * setters. build fills the localized batch-title template with them.
 */
package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量操作提示弹窗标题构造
 **/
public class BatchStandardTipsTitleBuilder {
    /**
     * Taken as given; build never checks it against successCount plus failCount.
     */
    private int total;

    private int successCount;

    private int failCount;

    private String handleName;

    public int getTotal() {
        return total;
    }

    public BatchStandardTipsTitleBuilder setTotal(int total) {
        this.total = total;
        return this;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public BatchStandardTipsTitleBuilder setSuccessCount(int successCount) {
        this.successCount = successCount;
        return this;
    }

    public int getFailCount() {
        return failCount;
    }

    public BatchStandardTipsTitleBuilder setFailCount(int failCount) {
        this.failCount = failCount;
        return this;
    }

    public String getHandleName() {
        return handleName;
    }

    public BatchStandardTipsTitleBuilder setHandleName(String handleName) {
        this.handleName = handleName;
        return this;
    }

    /**
     * Arguments fill placeholders 1 to 4 in the order total, name, successes, failures. Total 5,
     * name "Delete", 3 and 2 put 5, Delete, 3 and 2 into those slots. A name that was never set is
     * formatted as "null".
     */
    public String build() {
        String titleTemplate = ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条", "StandardTips_2" , "bos-wf-engine")
                ;
        return String.format(titleTemplate , total, handleName, successCount, failCount);
    }
}
