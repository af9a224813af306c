/* Stand-in for the host platform: the archive route bound to the current thread; none is ever bound here. */
package kd.bos.db.archive;

public class ArchiveRoute {

	public static ArchiveRoute get() {
		return null;
	}
}
