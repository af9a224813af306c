/* Stand-in for the host platform: the platform's common error codes. */
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
	public static final ErrorCode sQL = new ErrorCode("bos.sQL", "%s");
	public static final ErrorCode govRequestTimeout = new ErrorCode("bos.govRequestTimeout", "%s");
	public static final ErrorCode limitOverMaxCount = new ErrorCode("bos.limitOverMaxCount", "%s");

	private BosErrorCode() {
	}
}
