/*
 * Carries the time-limit settings for user and judge tasks: a time expression with its type, unit
 * and expression type, a boolean flag, and a list of time controls. clone copies id, number and
 * each scalar field into a new model, and gives the copy its own list holding a clone of every
 * time control, so adding or removing controls on one model does not change the other's list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 *	到期处理模型 <br>
 *	用户任务、判定任务时限控制信息
 */
public class ExpireModel extends BaseElement {

	private static final long serialVersionUID = -4145500634693099810L;

	private String expireTime;

	private List<TimeControl> timeControls;

	private boolean expirebtn;
	private String expireType;
	private String timeUnit;
	private String expressionType;

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public List<TimeControl> getTimeControls() {
		return timeControls;
	}

	public void setTimeControls(List<TimeControl> timeControls) {
		this.timeControls = timeControls;
	}

	public boolean isExpirebtn() {
		return expirebtn;
	}

	public void setExpirebtn(boolean expirebtn) {
		this.expirebtn = expirebtn;
	}

	public String getExpireType() {
		return expireType;
	}

	public void setExpireType(String expireType) {
		this.expireType = expireType;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public String getExpressionType() {
		return expressionType;
	}

	public void setExpressionType(String expressionType) {
		this.expressionType = expressionType;
	}

	@Override
	public BaseElement clone() {
		// Starts from a fresh instance, so the inherited id and number have to be set explicitly
		// alongside this class's own fields.
		ExpireModel model = new ExpireModel();
		model.setNumber(this.number);
		model.setId(this.id);
		model.setExpireTime(this.expireTime);
		model.setExpirebtn(this.expirebtn);
		model.setExpireType(this.expireType);
		model.setTimeUnit(this.timeUnit);
		model.setExpressionType(this.expressionType);
		// A model whose timeControls list was never set yields a copy with a null list.
		if (this.timeControls != null) {
			// Sized to the source, so a list of three controls is filled without regrowth; the
			// cast relies on TimeControl.clone returning a TimeControl.
			List<TimeControl> tcs = new ArrayList<>(this.timeControls.size());
			for (TimeControl tc : this.timeControls) {
				// Each control is cloned one by one instead of copying the list reference.
				tcs.add((TimeControl) tc.clone());
			}
			model.setTimeControls(tcs);
		}
		return model;
	}
}
