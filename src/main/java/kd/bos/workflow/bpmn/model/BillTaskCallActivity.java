/*
 * A call activity embedded in a bill task: it is disabled by default and keeps the id of the bill
 * task that owns it. clone copies the CallActivity values through setValues, then the enable flag
 * and the bill task id.
 */
package kd.bos.workflow.bpmn.model;

public class BillTaskCallActivity extends CallActivity {

	/**
	 * While this stays false, BillTask.getCallActivity returns null.
	 */
	private boolean enableCallActivity = false; // 是否启用子流程,默认禁用

    private String billTaskId; // 单据任务节点id

    public boolean isEnableCallActivity() {
        return enableCallActivity;
    }

    public void setEnableCallActivity(boolean enableCallActivity) {
        this.enableCallActivity = enableCallActivity;
    }

    public String getBillTaskId() {
        return billTaskId;
    }

    public void setBillTaskId(String billTaskId) {
        this.billTaskId = billTaskId;
    }

    @Override
    public BillTaskCallActivity clone() {
		BillTaskCallActivity clone = new BillTaskCallActivity();
		clone.setValues(this);
		clone.setEnableCallActivity(isEnableCallActivity());
		clone.setBillTaskId(getBillTaskId());
		return clone;
	}
}
