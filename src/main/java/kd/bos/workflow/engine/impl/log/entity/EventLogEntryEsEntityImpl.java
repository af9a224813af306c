/*
 * Extends EventLogEntryEntityImpl so that user, operation name, description, op date, log data and
 * process type are kept under flat keys of the dynamic object, the first four named by
 * LogItemConstants. setData writes two fields: logdata receives the text as cut by
 * WfUtils.subStringForMax with a limit of 200, and logdata_tag receives it in full. getData reads
 * only the shortened logdata field. getPersistentState reports that one field alone, so a change
 * to the user, operation or process type fields leaves the returned map unchanged.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.log.constants.LogItemConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityImpl;

public class EventLogEntryEsEntityImpl extends EventLogEntryEntityImpl {

    private static final long serialVersionUID = 1L;

    public EventLogEntryEsEntityImpl() {
        super();
    }

    public EventLogEntryEsEntityImpl( DynamicObject dynamicObject ) {
        // Wraps an existing dynamic object, so values already set on it are read back through
        // these getters.
        super( dynamicObject );
    }

    @Override
    public Object getPersistentState() {
        // Only logdata is put in the map, taken through getData, so it is the shortened copy.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put( "logdata", getData() );
        return persistentState;
    }

    @SimplePropertyAttribute( name = LogItemConstants.USERNAME )
    @Override
    public String getUserName() {
        return dynamicObject.getString( LogItemConstants.USERNAME );
    }

    @Override
    public void setUserName( String userName ) {
        dynamicObject.set( LogItemConstants.USERNAME, userName );
    }

    @SimplePropertyAttribute( name = LogItemConstants.OPNAME )
    @Override
    public String getOpName() {
        return dynamicObject.getString( LogItemConstants.OPNAME );
    }

    @Override
    public void setOpName( String opName ) {
        dynamicObject.set( LogItemConstants.OPNAME, opName );
    }

    @SimplePropertyAttribute( name = LogItemConstants.OPDESC )
    @Override
    public String getOpDesc() {
        return dynamicObject.getString( LogItemConstants.OPDESC );
    }

    @Override
    public void setOpDesc( String opDesc ) {
        dynamicObject.set( LogItemConstants.OPDESC, opDesc );
    }

    @SimplePropertyAttribute( name = LogItemConstants.OPDATE )
    @Override
    public Date getOpDate() {
        return dynamicObject.getDate( LogItemConstants.OPDATE );
    }

    @Override
    public void setOpDate( Date opDate ) {
        dynamicObject.set( LogItemConstants.OPDATE, opDate );
    }

    @SimplePropertyAttribute( name = "logdata" )
    @Override
    public String getData() {
        // Returns the copy cut to the 200 limit; the full text stays in logdata_tag.
        return dynamicObject.getString( "logdata" );
    }

    @Override
    public void setData( String data ) {
        // A null value is ignored, which leaves both logdata and logdata_tag as they were instead
        // of clearing them.
        if( data != null ) {
            // the short field keeps a truncated copy, the tag field keeps the full text
            final String subData = WfUtils.subStringForMax( data, 200 );
            dynamicObject.set( "logdata", subData );
            dynamicObject.set( "logdata_tag", data );
        }
    }

    @SimplePropertyAttribute( name = "processtype" )
    @Override
    public String getProcessType() {
        return dynamicObject.getString( "processtype" );
    }

    @Override
    public void setProcessType( String processType ) {
        dynamicObject.set( "processtype", processType );
    }

}
