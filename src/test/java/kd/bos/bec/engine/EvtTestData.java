package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** Rows of events, services and subscriptions for the event centre's tests (fresh ids and numbers). */
public final class EvtTestData {

	private EvtTestData() {
	}

	/** A new enabled event of a fresh number "test_evt_<id>"; gives the number. */
	public static String event(String type, String entity) {
		// The number is built from a fresh id, so tests sharing the database never clash. Name and
		// number are equal.
		long id = ID.genLongId();
		String number = "test_evt_" + id;
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_event (fid, fnumber, fname, fstatus, ftype, fentity) VALUES (?, ?, ?, '1', ?, ?)",
				new Object[] { id, number, number, type, entity });
		return number;
	}

	/** Declares a field of the event's payload passed on to the services (event auxiliary data). */
	public static void transferField(String eventNumber, String field) {
		// fseq is always 1 and fistransfer '1' marks the field as passed on. Each call adds a row,
		// even for the same field.
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_eventconfig (fentryid, fid, fseq, fconfignumber, fconfigname, fconfigtype, fistransfer) VALUES (?, ?, 1, ?, ?, 'text', '1')",
				new Object[] { ID.genLongId(), eventId(eventNumber), field, field });
	}

	public static long eventId(String number) {
		// An unknown number gives 0 instead of an error.
		return DB.query(DBRoute.workflow, "SELECT fid FROM t_evt_event WHERE fnumber = ?", new Object[] { number },
				rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/** A new enabled service of the handler class; gives its id. */
	public static long service(String implementation) {
		long id = ID.genLongId();
		// The number is "svc_<id>", which subscription() rebuilds from the id without a query.
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_service (fid, fnumber, fname, fstatus, fapp, finnerservice, fimplementation) VALUES (?, ?, ?, '1', 'wf', '1', ?)",
				new Object[] { id, "svc_" + id, "svc_" + id, implementation });
		return id;
	}

	/** A subscription of the event to the service with its config; status '1' enabled, '0' disabled. */
	public static long subscription(String eventNumber, long serviceId, String serviceConfig, String status) {
		long id = ID.genLongId();
		// fservicenumber is "svc_" plus the id, so it matches only services made by service(). The
		// app is 'wf' and the executor value is '1'.
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_subscription (fid, fnumber, fname, fstatus, fevent, feventnumber, fservice, fservicenumber, fserviceconfig, fappid, fexecutorvalue) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'wf', '1')",
				new Object[] { id, "sub_" + id, "sub_" + id, status, eventId(eventNumber), eventNumber, serviceId, "svc_" + serviceId, serviceConfig });
		return id;
	}

	/** The plug-in service config naming the class. */
	public static String pluginConfig(Class<?> plugin) {
		// E.g. RecordingPlugin gives {"type":"java","value":"kd.bos.bec.engine.RecordingPlugin"}.
		// The name goes in unescaped.
		return "{\"type\":\"java\",\"value\":\"" + plugin.getName() + "\"}";
	}

	/** Rows of the table whose column equals the value, as column maps. */
	public static List<Map<String, Object>> rows(String table, String column, Object value) {
		// Only the value is bound. Table and column go into the SQL text as given.
		return DB.query(DBRoute.workflow, "SELECT * FROM " + table + " WHERE " + column + " = ?", new Object[] { value }, rs -> {
			List<Map<String, Object>> list = new ArrayList<>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Map<String, Object> row = new java.util.HashMap<>();
				for (int i = 1; i <= n; i++) {
					Object cell = rs.getObject(i);
					// Labels are lowercased so tests can ask for "fhandlertype" in any database. A
					// Clob is read as text so assertions compare strings.
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(),
							cell instanceof java.sql.Clob ? rs.getString(i) : cell);
				}
				list.add(row);
			}
			return list;
		});
	}
}
