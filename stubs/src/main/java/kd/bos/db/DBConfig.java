/* Stand-in for the host platform: configuration of the database behind a route; all routes share the one embedded database. */
package kd.bos.db;

public class DBConfig {

	/** The id of the physical database; the same for every route here. */
	public String getSharingId() {
		return "h2";
	}
}
