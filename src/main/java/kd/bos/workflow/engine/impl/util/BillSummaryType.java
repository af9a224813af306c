/*
 * Target places where a bill summary is shown. Each is tied to a fixed integer code from 1 to 5,
 * returned by getIntValue.
 */
package kd.bos.workflow.engine.impl.util;

public enum BillSummaryType {
    mobileSummary(1),//移动端 简要
    flowchartSummary(2),//审批流程图 简要
    floatlayerSummary(3),//流程中心浮层 简要
    billRelationCardSummary(4),//上下游单据卡片简要
    billRelationStackedCardSummary(5);//上下游层叠卡片简要
    
    private int intvalue;
    
    private BillSummaryType(int value) {
        intvalue = value;
    }
    
    public int getIntValue() {
        return intvalue;
    }

    
}
