/*
 * Builds event log records whose user, operation and date fields sit under the LogItemConstants
 * keys of the dynamic object. The create factory builds the dynamic object from the evt_loges type
 * in EntityMetadataCache and fills in the user name of the current RequestContext. setContent
 * stores the text twice: logdata holds it as cut by WfUtils.subStringForMax with a limit of 50,
 * and logdata_tag holds it whole. getContent reads back only the short copy.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.log.constants.LogItemConstants;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;

public class EventLogEsEntityImpl extends EventLogEntityImpl {

    private static final long serialVersionUID = 1L;

    public EventLogEsEntityImpl() {
        super();
    }

    public EventLogEsEntityImpl( DynamicObject dynamicObject ) {
        super( dynamicObject );
    }

    /**
     * Use this factory for a new record; the no-argument constructor does not build the evt_loges
     * dynamic object and does not set a user name.
     */
    public static EventLogEsEntityImpl create() {
        EventLogEsEntityImpl entity =
            new EventLogEsEntityImpl(
                new DynamicObject( EntityMetadataCache.getDataEntityType( "evt_loges" ) ) );
        // When WfUtils.isEmpty reports the current user name empty, an empty string is stored in
        // its place.
        String userName = WfUtils.isEmpty( RequestContext.get().getUserName() ) ? "" : RequestContext.get().getUserName();
        entity.setUserName( userName );
        return entity;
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
    public String getContent() {
        // Returns the copy cut to the 50 limit; the full text is kept only in logdata_tag.
        return dynamicObject.getString( "logdata" );
    }

    @Override
    public void setContent( String content ) {
        // A null value is ignored, which leaves both logdata and logdata_tag as they were.
        if( content != null ) {
            // the short field keeps a truncated copy, the tag field keeps the full text
            final String subData = WfUtils.subStringForMax( content, 50 );
            dynamicObject.set( "logdata", subData );
            dynamicObject.set( "logdata_tag", content );
        }
    }

}
