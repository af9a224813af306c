/* Stand-in for the host platform: what is known about a held named lock. */
package kd.bos.dlock;

public class DLockInfo {

	private final String desc;

	public DLockInfo(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
