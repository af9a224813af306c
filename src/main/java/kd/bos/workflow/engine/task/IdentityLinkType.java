/*
 * String constants for identity link type names, each a lowercase word matching its field name.
 */
package kd.bos.workflow.engine.task;

public class IdentityLinkType {
	public static final String STARTER = "starter";
	public static final String PARTICIPANT = "participant";
	public static final String DYNPARTICIPANT = "dynparticipant";
	public static final String ASSIGNEE = "assignee";
	public static final String OWNER = "owner";
	public static final String SKIPER = "skiper";
	public static final String COORDINATE = "coordinate";//协调人
	public static final String DELEGATE = "delegate";//委托人
	 
}
