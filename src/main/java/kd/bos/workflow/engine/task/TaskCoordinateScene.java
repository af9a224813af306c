/*
 * Task coordination scenes, each carrying a camel-case number string read through getNumber:
 * request, reply, withdraw, request withdraw, transfer and transfer withdraw.
 */
package kd.bos.workflow.engine.task;

public enum TaskCoordinateScene {
	
	TASKCOORDINATEREQUEST("taskCoordinateRequest"),
	TASKCOORDINATEREPLY("taskCoordinateReply"), 
	TASKCOORDINATEWITHDRAW("taskCoordinateWithdraw"),
	TASKCOORDINATEREQUESTWITHDRAW("taskCoordinateRequestWithdraw"),
	TASKCOORDINATETRANFER("taskCoordinateTranfer"),
	TASKCOORDINATETRANFERWITHDRAW("taskCoordinateTranferWithdraw");
	
	private String number;

	TaskCoordinateScene(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
