/* Stand-in for the host platform: id generation. */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	public static long[] genLongIds(String tableName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = ID.genLongId();
		}
		return ids;
	}

	public static String genStringId() {
		return String.valueOf(ID.genLongId());
	}

	public static String[] genStringIds(String tableName, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(ID.genLongId());
		}
		return ids;
	}
}
