/*
 * Lists four list-form kinds, each paired with a fixed integer code read through getNumber.
 */
package kd.bos.workflow.engine.impl.cmd.task;

public enum BasedataFormListType{

	BOS_USERTREELISTF7(1),
	BOS_LISTF7(2),
	F7LIST(3),
	BOS_ADMINORGLISTF7(4);
	
	private Integer number;
	
	private BasedataFormListType(Integer number){
		this.number = number;
	}
	
	public Integer getNumber() {
		return number;
	}
}
