package kd.bos.workflow.engine.extitf;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The answer of an aggregation plug-in: whether the waiting is over, and which bills go on.
 */
public class AggregateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to false, so a result that is never set keeps waiting.
	 */
	private boolean over;
	/**
	 * Starts empty, so a plug-in that sets only over passes no bills on.
	 */
	private Set<String> billPks = new HashSet<>();

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public Set<String> getBillPks() {
		return billPks;
	}

	public void setBillPks(Set<String> billPks) {
		this.billPks = billPks;
	}

	@Override
	public String toString() {
		return "AggregateResult [over=" + over + ", billPks=" + billPks + "]";
	}

}
