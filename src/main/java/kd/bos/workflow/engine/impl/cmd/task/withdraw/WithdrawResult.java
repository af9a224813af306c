/*
 * Outcome of a withdraw step: a single success flag that defaults to false.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

public class WithdrawResult {

	private boolean state;
	
	public void setState(boolean state) {
		this.state = state;
	}
	
	public boolean isState() {
		return state;
	}
	
}
