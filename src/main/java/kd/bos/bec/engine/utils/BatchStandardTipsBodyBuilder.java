/*
 * Holds the lists for the body of the batch tips dialog. build delegates to
 * StandardTips.batchOptionMsgContent with only the failure list, so the deprecated success list
 * never reaches the output.
 */
package kd.bos.bec.engine.utils;

import java.util.List;

/**
 * 批量操作提示弹窗body
 *
 **/
public class BatchStandardTipsBodyBuilder {

    /**
     * 失败清单
     */
    private List<String> failList;

    /**
     * 成功清单
     */
    private List<String> successList;

    /**
     * A null or empty failure list still yields the wrapper div, with nothing inside it.
     */
    public String build() {
        return StandardTips.batchOptionMsgContent(failList);
    }

    @Deprecated
    public List<String> getSuccessList() {
        return successList;
    }

    @Deprecated
    public BatchStandardTipsBodyBuilder setSuccessList(List<String> successList) {
        this.successList = successList;
        return this;
    }

    public List<String> getFailList() {
        return failList;
    }

    public BatchStandardTipsBodyBuilder setFailList(List<String> failList) {
        this.failList = failList;
        return this;
    }
}
