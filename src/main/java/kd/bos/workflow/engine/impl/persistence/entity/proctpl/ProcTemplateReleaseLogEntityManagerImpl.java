/*
 * Reads and deletes release logs through the query builder and filter delete supplied by
 * AbstractEntityManager. Both lookups start from a shared builder that selects only version and
 * the two resource ids, then narrow by template id. getLatestReleaseLog sorts by version, highest
 * first, and keeps one row. getReleaseLog matches an exact version and keeps the first row
 * returned. Each returns null when no row matches, and getSelectFields lists all six columns for
 * the base class's full-row reads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.CREATEDATE;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.CREATORID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.NEWRESOURCEID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.OLDRESOURCEID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.PROCTPLID;
import static kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityConstants.VERSION;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateReleaseLogEntityManagerImpl
extends AbstractEntityManager<ProcTemplateReleaseLogEntity>
implements ProcTemplateReleaseLogEntityManager {

    public ProcTemplateReleaseLogEntityManagerImpl(
            ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateReleaseLogEntity> getManagedEntityClass() {
        return ProcTemplateReleaseLogEntityImpl.class;
    }

    @Override
    public ProcTemplateReleaseLogEntity getLatestReleaseLog(Long procTplId) {
        EntityQueryBuilder<ProcTemplateReleaseLogEntity> queryBuilder =
                getEntityQueryBuilder();
        // The one-row limit and the descending sort together yield the highest version: for stored
        // versions 1, 2 and 3 the result is version 3.
        queryBuilder.setLimit(1);
        queryBuilder.orderBy(String.format("%s DESC", VERSION));
        queryBuilder.addFilter(PROCTPLID, "=", procTplId);
        List<ProcTemplateReleaseLogEntity> entities =
                findByQueryBuilder(queryBuilder);
        // An empty result means the template has no release log yet, which callers see as null.
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public ProcTemplateReleaseLogEntity getReleaseLog(Long procTplId, Integer version) {
        EntityQueryBuilder<ProcTemplateReleaseLogEntity> queryBuilder =
                getEntityQueryBuilder();
        // If several rows shared a version, the first one returned is used, because no ordering is
        // set here.
        queryBuilder.addFilter(PROCTPLID, procTplId);
        queryBuilder.addFilter(VERSION, version);
        List<ProcTemplateReleaseLogEntity> entities =
                findByQueryBuilder(queryBuilder);
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    private EntityQueryBuilder<ProcTemplateReleaseLogEntity> getEntityQueryBuilder() {
        EntityQueryBuilder<ProcTemplateReleaseLogEntity> queryBuilder =
                createQueryBuilder();
        // Entities from either lookup carry only these three fields, so callers should not read
        // the template id or creator from them.
        queryBuilder.setSelectFields(
                String.format("%s,%s,%s", VERSION, NEWRESOURCEID, OLDRESOURCEID));
        return queryBuilder;
    }

    @Override
    public void deleteByProcTplId(Long procTplId) {
        // One equality filter on the template id removes every log of that template in a single
        // call.
        QFilter[] filters = {
                new QFilter(PROCTPLID, "=", procTplId)
        };
        deleteByFilters(filters);
    }

    @Override
    public String getSelectFields() {
        // The full column list includes the template reference and creation date, which the lookup
        // builder above leaves out.
        return String.format(
                "%s,%s,%s,%s,%s,%s",
                PROCTPLID, VERSION, OLDRESOURCEID, NEWRESOURCEID,
                CREATORID, CREATEDATE);
    }
}
