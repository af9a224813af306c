/* Stand-in for the host platform: names a database route; every route leads to the one embedded H2 database. */
package kd.bos.db;

public class DBRoute {

	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute basedata = new DBRoute("sys");
	public static final DBRoute log = new DBRoute("log");
	public static final DBRoute main = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("meta");
	public static final DBRoute workflow = new DBRoute("wf");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DBRoute && String.valueOf(routeKey).equals(String.valueOf(((DBRoute) obj).routeKey));
	}

	@Override
	public int hashCode() {
		return String.valueOf(routeKey).hashCode();
	}

	@Override
	public String toString() {
		return "DBRoute[" + routeKey + "]";
	}
}
