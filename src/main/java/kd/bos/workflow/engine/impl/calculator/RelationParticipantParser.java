package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.participant.AdminOrgRelationParser;
import kd.bos.workflow.engine.impl.calculator.participant.ParticipantServiceFactory;
import kd.bos.workflow.engine.impl.calculator.participant.PositionRelationParser;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * Resolves a relation participant: either the persons related to reference persons (themselves,
 * their superiors, peers or subordinates, by administrative organisation or by position report
 * line), or the persons of reference organisations (their managers, their direct staff or all
 * their staff).
 * <p>
 * Reference persons and organisations are written with a prefix: "PROC_" names a process macro
 * (for example PROC_creator), "ENTI_" a field of the bill. The model converter writes a reference
 * that has no display value as "proc.<macro>" or "model.<field>" (see UserTaskJsonConverter).
 */
public class RelationParticipantParser {

	protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);

	private static final String RELATIONTYPE_ORG = "org";
	private static final String REPORTTYPE_ADMINORG = "admin_org";
	private static final String ORGRELATION_MANAGER = "manager";
	private static final String ORGRELATION_DIRECT = "direct";
	private static final String ORGRELATION_ALL = "all";
	/**
	 * This is passed as the org view to getAllSubordinateOrgs when all subordinate organisations
	 * are collected.
	 */
	private static final String ADMIN_ORG_VIEW = "01";
	private static final String MACRO_LASTASSIGNEE = "lastAssignee";
	private static final String MACRO_ASSIGNEE_SUFFIX = "Assignee";
	private static final String PROC_EXPRESSION_PREFIX = "proc.";
	private static final String MODEL_EXPRESSION_PREFIX = "model.";

	/**
	 * A single shared instance is used; the class has only static final fields, so it keeps no
	 * state between calls.
	 */
	private static final RelationParticipantParser uniqueInstance = new RelationParticipantParser();

	private RelationParticipantParser() {
	}

	protected static RelationParticipantParser getInstance() {
		return uniqueInstance;
	}

	protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme, String businessKey) {
		// Without agreed persons or a last assignee, process macros are read only from the
		// variable scope.
		return getUsersForCaculatorNextNode(variableScope, pme, businessKey, null, null);
	}

	/**
	 * As getUsers, but while the next node is only being calculated: a node's assignee comes from
	 * nodeIdMapAgreePersonId (node id to the person who agreed there) and the last assignee from
	 * lastAssign, when they are given.
	 */
	protected List<Long> getUsersForCaculatorNextNode(VariableScope variableScope, ParticipantModelEntity pme,
			String businessKey, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
		List<Long> userIds = new ArrayList<>();
		// A null participant model gives an empty list, and nothing is logged.
		if (pme == null) {
			return userIds;
		}
		String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);
		logger.debug(String.format("RelationParticipantParser.getUsers [%s-%s-%s]", pme.getId(), entityNumber, businessKey));
		// Reference organisations are read without planned assignees, so macros in them always
		// come from variables or bill fields.
		List<Long> orgIds = getReferenceIds(variableScope, pme.getReferenceOrg(), entityNumber, businessKey, null, null);
		// Only relation type "org" picks users by organisation. Any other value, including null,
		// resolves by person relation.
		if (RELATIONTYPE_ORG.equals(pme.getRelationType())) {
			RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_2.getDesc(),
					pme.getShowValue(), RunTimeLog.get().collectAndSubstitution(orgIds, "org")));
			userIds = getUsersByOrgRelation(orgIds, pme.getOrgRelation());
		} else {
			List<Long> referencePersons = getReferenceIds(variableScope, pme.getReferencePerson(), entityNumber,
					businessKey, nodeIdMapAgreePersonId, lastAssign);
			RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_1.getDesc(), pme.getShowValue())
					+ String.format(ParticipantParseProcess.PARTICIPANTRELEATION_24.getDesc(), RunTimeLog.get().collectAndSubstitution(orgIds, "org"))
					+ String.format(ParticipantParseProcess.PARTICIPANTRELEATION_25.getDesc(), RunTimeLog.get().collectAndSubstitution(referencePersons, "user")));
			// Without a reference organisation, org id 0 stands for each reference person's own main org.
			if (orgIds.isEmpty()) {
				orgIds.add(0L);
			}
			userIds = getUsersByPersonRelation(referencePersons, orgIds, pme, businessKey, entityNumber);
		}
		// This closes the log block that was opened in either branch above.
		RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_3.getDesc(), pme.getShowValue(),
				RunTimeLog.get().collectAndSubstitution(userIds, "user")));
		return userIds;
	}

	private List<Long> getUsersByPersonRelation(List<Long> referencePersons, List<Long> orgIds, ParticipantModelEntity pme,
			String businessKey, String entityNumber) {
		String personRelation = pme.getPersonRelation();
		String reportType = pme.getReportType();
		// orgIds is always put into the parameters; reportTypeId is added only for a position
		// report line.
		Map<String, Object> params = new HashMap<>(2);
		params.put(CalculatorConstants.EXTRAPARAMS_ORGIDS, orgIds);
		ParticipantServiceFactory factory = ParticipantServiceFactory.getInstance();
		// An empty report type counts as an administrative organisation report.
		if (WfUtils.isEmpty(reportType) || REPORTTYPE_ADMINORG.equals(reportType)) {
			// These casts require the factory to return exactly these parser types for these keys.
			AdminOrgRelationParser parser = (AdminOrgRelationParser) factory.getRelationParser("adminOrgService");
			return parser.parse(referencePersons, businessKey, entityNumber, params, personRelation);
		}
		// Any other report type is a position report line; only superiors are found along it.
		params.put("reportTypeId", reportType);
		PositionRelationParser parser = (PositionRelationParser) factory.getRelationParser("positionService");
		// Only the indirect superior relation is told apart here. Every other person relation
		// falls back to getSuperiorPositionUsers.
		if (PositionRelationParser.INDIRECT_SUPERIOR.equals(personRelation)) {
			return parser.getIndirectSuperiorPositionUsers(referencePersons, businessKey, entityNumber, params);
		}
		return parser.getSuperiorPositionUsers(referencePersons, businessKey, entityNumber, params);
	}

	private List<Long> getUsersByOrgRelation(List<Long> orgIds, String orgRelation) {
		List<Long> userIds = new ArrayList<>();
		// With no organisation the result is an empty list, and no log lines are written.
		if (orgIds.isEmpty()) {
			return userIds;
		}
		RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_1.getDesc(),
				RunTimeLog.get().collectAndSubstitution(orgIds, "org")));
		// An unknown or null org relation adds no users, but the empty result is still logged.
		if (ORGRELATION_MANAGER.equals(orgRelation)) {
			RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_2.getDesc());
			for (Long orgId : orgIds) {
				// Managers are appended organisation by organisation, and no duplicates are
				// removed.
				userIds.addAll(UserServiceHelper.getManagersOfOrg(orgId));
			}
		} else if (ORGRELATION_DIRECT.equals(orgRelation)) {
			RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_3.getDesc());
			userIds.addAll(getUsersOfOrgs(orgIds));
		} else if (ORGRELATION_ALL.equals(orgRelation)) {
			RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_4.getDesc());
			// All subordinate organisations in the view are collected first, and then their staff
			// are read in one query.
			userIds.addAll(getUsersOfOrgs(OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_ORG_VIEW, orgIds, true)));
		}
		RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_5.getDesc(),
				RunTimeLog.get().collectAndSubstitution(userIds, "user")));
		return userIds;
	}

	/**
	 * The users holding a post in one of the organisations.
	 */
	private List<Long> getUsersOfOrgs(List<Long> orgIds) {
		// The LinkedHashSet keeps each user once, in query order, even when the user holds posts
		// in several of the organisations.
		Set<Long> userIds = new LinkedHashSet<>();
		DynamicObjectCollection users = QueryServiceHelper.query("RelationParticipantParser.getUsersOfOrgs", "bos_user",
				"id", new QFilter[] { new QFilter("entryentity.dpt", "in", orgIds) }, null);
		for (DynamicObject user : users) {
			userIds.add(user.getLong("id"));
		}
		return new ArrayList<>(userIds);
	}

	/**
	 * Reads the ids a comma-separated list of references points to.
	 */
	private List<Long> getReferenceIds(VariableScope variableScope, String references, String entityNumber,
			String businessKey, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
		// The set drops ids repeated across references and keeps first-seen order. For example,
		// "proc.creator,model.applier" both resolving to 1001 give [1001].
		Set<Long> ids = new LinkedHashSet<>();
		// An empty reference list gives an empty result.
		if (WfUtils.isEmpty(references)) {
			return new ArrayList<>(ids);
		}
		for (String reference : references.split(",")) {
			// Spaces around the commas are dropped and empty items are skipped, so "a, ,b" reads
			// as a and b.
			reference = reference.trim();
			if (reference.isEmpty()) {
				continue;
			}
			Object value;
			if (reference.startsWith(PROC_EXPRESSION_PREFIX)) {
				// "proc.creator" becomes PROCESS_PREFIX followed by "creator", so both written
				// forms resolve the same way below.
				reference = ExpressionCalculatorUtil.PROCESS_PREFIX + reference.substring(PROC_EXPRESSION_PREFIX.length());
			} else if (reference.startsWith(MODEL_EXPRESSION_PREFIX)) {
				// "model.applier" loses its prefix and is then read as the bill field "applier".
				reference = reference.substring(MODEL_EXPRESSION_PREFIX.length());
			}
			if (reference.startsWith(ExpressionCalculatorUtil.PROCESS_PREFIX)) {
				String macro = ExpressionCalculatorUtil.removeFieldPrefix(reference);
				// A planned assignee from the next-node calculation takes precedence; the variable
				// scope is read only when none is found.
				value = getPlannedAssignee(macro, nodeIdMapAgreePersonId, lastAssign);
				if (value == null) {
					value = ExpressionCalculatorUtil.getVariableValue(variableScope, reference);
				}
			} else {
				// Anything without the process prefix is read as a field of the bill identified by
				// entityNumber and businessKey.
				value = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, reference);
			}
			addIds(ids, value);
		}
		return new ArrayList<>(ids);
	}

	/**
	 * While the next node is calculated, the assignees of the nodes passed so far are not recorded
	 * yet: they come from the agreed persons and the last assignee handed in.
	 */
	private Object getPlannedAssignee(String macro, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
		// "lastAssignee" also ends with the suffix, so when lastAssign is empty it is looked up in
		// the map under the node id "last".
		if (MACRO_LASTASSIGNEE.equals(macro) && WfUtils.isNotEmpty(lastAssign)) {
			return lastAssign;
		}
		if (nodeIdMapAgreePersonId != null && macro.endsWith(MACRO_ASSIGNEE_SUFFIX)) {
			// The node id is the macro without its suffix, so "userTask1Assignee" gives
			// "userTask1". A node with no entry gives null, and the caller then reads the variable
			// instead.
			String nodeId = macro.substring(0, macro.length() - MACRO_ASSIGNEE_SUFFIX.length());
			return nodeIdMapAgreePersonId.get(nodeId);
		}
		return null;
	}

	private void addIds(Set<Long> ids, Object value) {
		// A null value adds nothing.
		if (value == null) {
			return;
		}
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			// A multi-select base data row carries the referenced object itself.
			Object ref = obj.containsProperty("fbasedataid") ? obj.get("fbasedataid") : null;
			// Without fbasedataid, or when it is null, the primary key is used. The result goes
			// through addIds again, so nested objects and collections are unpacked.
			addIds(ids, ref != null ? ref : obj.getPkValue());
		} else if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				addIds(ids, item);
			}
		} else if (value instanceof Number) {
			// Any Number is converted with longValue, so fractional values are truncated.
			ids.add(((Number) value).longValue());
		} else {
			// Any other value is read as comma-separated ids, so "1001, 1002" gives 1001 and 1002.
			// A part that is not a number throws NumberFormatException.
			for (String id : value.toString().split(",")) {
				if (WfUtils.isNotEmpty(id.trim())) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
	}
}
