/*
 * Both lookups return the constant 122, whatever event id is passed in.
 */
package kd.bos.workflow.engine.impl.calculator;

public class BelongWfRoleOrOrgParserImpl {

    public Object wfRole(Long eventId){
        return 122;
    }

    public Object org(Long eventId){
        return 122;
    }

}
