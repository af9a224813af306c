/*
 * Manages workflow process categories kept as a tree: a root node, non-leaf cloud categories under
 * it, and leaf categories tied to an application. insert decides where each new category goes. A
 * leaf with an application id is placed under its cloud's category, and that cloud category is
 * created first if it does not exist; any other category goes under the root that getRootEntity
 * finds. Lookups by application id go through getList with byAppIdMatcher. getOrCreateCategory
 * runs its lookup-or-create under a distributed lock keyed by cloud or cloud/app. It either
 * returns the id it finds or builds a category from the business app or cloud record and sends it
 * through insert.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessCategoryByAppIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;

/**
 * 流程分类
 */
public class ProcessCategoryEntityManagerImpl extends AbstractEntityManager<ProcessCategoryEntity> implements ProcessCategoryEntityManager {

    private Log logger = LogFactory.getLog(ProcessCategoryEntityManagerImpl.class);

    /**
     * 缓存匹配器 - 应用标识
     */
    private CachedEntityMatcher<ProcessCategoryEntity> byAppIdMatcher = new ProcessCategoryByAppIdMatcher();

    public ProcessCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }


    @Override
    public Class<? extends ProcessCategoryEntity> getManagedEntityClass() {
        return ProcessCategoryEntityImpl.class;
    }

    /**
     * 叶子分类挂到所属云的分类下, 云分类不存在时先创建; 其他分类挂到根节点下
     */
    @Override
    public void insert(ProcessCategoryEntity entity) {
        // Leaf branch: the parent comes from the cloud that owns the application. A leaf whose
        // application id is empty keeps whatever parent id it already carries and is inserted as
        // is.
        if (entity.isLeaf()) {
            String appId = entity.getApplicationId();
            if (WfUtils.isNotEmpty(appId)) {
                try {
                    // The cloud record is looked up from the application id, and its primary key
                    // is then used as the application id of the cloud-level category. Any
                    // exception in this block, including one from dereferencing the record, is
                    // caught below.
                    DynamicObject dynamicObject = BizCloudServiceHelp.getBizCloudByAppID(appId);
                    String cloudId = (String) dynamicObject.getPkValue();//云中心ID
                    Long cloudProcateId = getProcateIdByApplicationId(cloudId);
                    // A null id means no category exists yet for this cloud.
                    if (StringUtils.isNotBlank(cloudProcateId)) {
                        entity.setParentId(cloudProcateId);
                    } else {
                        // The new cloud category takes the leaf's process type and is saved with
                        // super.insert, which skips this method's parent logic, because
                        // getCloudProcessCategory already set its parent to the root.
                        ProcessCategoryEntity parentProcessCategory = getCloudProcessCategory(dynamicObject);
                        parentProcessCategory.setProcessType(entity.getProcessType());
                        super.insert(parentProcessCategory);//创建云中心
                        entity.setParentId(parentProcessCategory.getId());
                    }
                } catch (Exception e) {
                    // The error is logged with its stack trace, and the leaf is attached to the
                    // root instead of failing the insert.
                    logger.error(String.format("appId[%s] is not exist, %s", appId, WfUtils.getExceptionStacktrace(e)));
                    entity.setParentId(getRootId());
                }
            }
            super.insert(entity);
        } else {
            // Any parent id set beforehand is overwritten here, such as the 10000 that
            // createProcessCategory gives cloud categories.
            entity.setParentId(getRootId());//父节点是根节点
            super.insert(entity);
        }
    }


    @Override
    public String getSelectFields() {
        // getOrCreateCategory does not use this list; it passes its own narrower list of only id
        // and applicationid.
        return "id,number,isLeaf,parentId, applicationid, creatorid,createDate,modifierid,modifyDate,name,description,processtype";
    }

    @Override
    public Long getProcateIdByApplicationId(String applicationId) {
        // Returns null when no category carries this application id.
        ProcessCategoryEntity category = getProcessCategoryByApplicationId(applicationId);
        if (category != null) {
            return category.getId();
        }
        return null;
    }

    @Override
    public ProcessCategoryEntity getProcessCategoryByApplicationId(String applicationId) {
        EntityQueryBuilder<ProcessCategoryEntity> queryBuilder = new EntityQueryBuilder<ProcessCategoryEntity>(getEntityName(), getSelectFields());
        queryBuilder.addFilter("applicationid", applicationId);
        // Reads through the cache matcher keyed by application id. If several categories share the
        // id, only the first one returned is used.
        List<ProcessCategoryEntity> categories = getList(queryBuilder, byAppIdMatcher, applicationId, true);
        if (categories != null && !categories.isEmpty()) {
            return categories.get(0);
        }
        return null;
    }

    @Override
    public String getEntityName() {
        return "wf_processcagetory";
    }

    @Override
    public ProcessCategoryEntity getRootEntity() {
        EntityQueryBuilder<ProcessCategoryEntity> qb = createQueryBuilder();
        // The root is the non-leaf row whose application id is the string "0" and whose parent id
        // is 0. If several rows match, the first is taken.
        qb.addFilter("applicationid", "0")
                .addFilter("isleaf", Boolean.FALSE)
                .addFilter("parentid", 0);
        List<ProcessCategoryEntity> processCategoryEntities = findByQueryBuilder(qb);
        if (processCategoryEntities != null && processCategoryEntities.size() > 0) {
            return processCategoryEntities.get(0);
        }
        logger.warn("根记录为空");
        return null;
    }

    /**
     * 加载所有的流程分类
     */
    @Override
    public DynamicObject[] getAllProcessCategory() {
        String properties = "id,number,isLeaf,parentId,name,description";
        // Skips the row with id 0 and returns raw DynamicObjects with only the listed properties,
        // not ProcessCategoryEntity instances.
        QFilter filter = new QFilter("id", "not in", new Long[]{0L});
        return BusinessDataServiceHelper.load(getEntityName(), properties, new QFilter[]{filter});
    }

    /**
     * Cloud流程分类
     */
    private ProcessCategoryEntity getCloudProcessCategory(DynamicObject dynamicObject) {
        // Builds a non-leaf category from the cloud record without saving it. Name and number are
        // copied, the cloud's "id" field becomes the application id, the description is empty and
        // the parent is the root.
        ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
        procateEntity.setILocaleStringName(dynamicObject.getLocaleString("name"));
        procateEntity.setDescription("");
        procateEntity.setNumber((String) dynamicObject.get("number"));
        procateEntity.setApplicationId((String) dynamicObject.get("id"));
        procateEntity.setLeaf(Boolean.FALSE);
        procateEntity.setParentId(getRootId());
        return procateEntity;
    }

    private Long getRootId() {
        return getRootEntity().getId();
    }

    @Override
    public List<ProcessCategoryEntity> getAllProcessCategoryEntity() {
        EntityQueryBuilder<ProcessCategoryEntity> qb = createQueryBuilder();
        // Only categories that have a number are returned; the "is not null" filter takes no
        // value.
        qb.addFilter("number", "is not null", null);
        return findByQueryBuilder(qb);
    }

    @Override
    public Long getOrCreateCategory(String cloudId, String appId, String processType) {
        // At least one of cloudId and appId is required. With both empty the method returns null
        // before any lock is taken.
        if (WfUtils.isEmpty(cloudId) && WfUtils.isEmpty(appId)) {
            logger.warn("cloudId is null. appId is null.");
            return null;
        }

        // Lock key example: cloudId "c1" alone gives key "c1". appId "a1" with no cloudId first
        // resolves the cloud, say "c1", from the app's bizcloud and gives key "c1_a1". The app
        // record loaded here stays in appOrCloud, so it is not fetched again if a category must be
        // created.
        String key = cloudId;//默认为云中心ID
        DynamicObject appOrCloud = null;
        if (WfUtils.isNotEmpty(appId)) {
            if (WfUtils.isEmpty(cloudId)) {
                appOrCloud = BizAppServiceHelp.getBizAppByID(appId);
                DynamicObject cloud = appOrCloud.getDynamicObject("bizcloud");
                cloudId = String.valueOf(cloud.getPkValue());
            }
            key = String.format("%s_%s", cloudId, appId);//有应用标识时, 优先取key
        }

        // Callers that build the same key run the lookup and create one at a time; callers with
        // different keys do not block each other.
        DLock lock = DLock.create(String.format(LockConstants.CREATEPROCESSCATEGORY, key), String.format("getOrCreateCategory:%s", key)).fastMode();
        try {
            // tryLock is given a 60000 timeout. If the lock is not obtained, no lookup runs and
            // control falls through to return 10000.
            boolean canLock = lock.tryLock(60000);
            if (canLock) {
                List<String> applicationIds = new ArrayList<>();
                if (WfUtils.isNotEmpty(cloudId)) {
                    applicationIds.add(cloudId);
                }
                if (WfUtils.isNotEmpty(appId)) {
                    applicationIds.add(appId);
                }
                // A single query fetches the categories of whichever of cloudId and appId are
                // non-empty, reading only id and applicationid. getOrCreateProcessCategoryId then
                // searches them in memory.
                QFilter[] filters = new QFilter[]{new QFilter("applicationid", "in", applicationIds.toArray())};
                String fields = String.format("%s,%s", "id", "applicationid");
                List<ProcessCategoryEntity> categories = findByQueryFilters(filters, fields, null);

                // The app takes precedence: with an appId the result is the app's leaf category,
                // otherwise the cloud's non-leaf category. In the app case the cloud category is
                // not created here; insert creates it when it attaches the new leaf.
                if (WfUtils.isNotEmpty(appId)) {
                    return getOrCreateProcessCategoryId(categories, appId, processType, appOrCloud, true);
                } else if (WfUtils.isNotEmpty(cloudId)) {
                    return getOrCreateProcessCategoryId(categories, cloudId, processType, appOrCloud, false);
                }
            }
        } finally {
            if (lock != null) {
                // Runs on every exit path, including exceptions and a failed tryLock.
                lock.close();
            }
        }
        // Reached only when the lock was not obtained.
        return 10000L;
    }

    private Long getOrCreateProcessCategoryId(List<ProcessCategoryEntity> categories, String applicationId, String processType, DynamicObject appOrCloud, boolean isApp) {
        Long categoryId = null;
        // Takes the first category whose application id equals applicationId. The list may also
        // hold the other id's category, which is skipped.
        for (ProcessCategoryEntity category : categories) {
            if (applicationId.equals(category.getApplicationId())) {
                categoryId = category.getId();
                break;
            }
        }

        if (categoryId == null) {
            // appOrCloud is preloaded only when getOrCreateCategory resolved the cloud from an
            // app. Otherwise the app or cloud record is fetched now by id, and isApp chooses
            // which.
            if (appOrCloud == null) {
                if (isApp) {
                    appOrCloud = BizAppServiceHelp.getBizAppByID(applicationId);
                }else{
                    appOrCloud = BizCloudServiceHelp.getBizCloudByID(applicationId);
                }
            }

            String number = appOrCloud.getString("number");
            ILocaleString name = appOrCloud.getLocaleString("name");
            String description = appOrCloud.getString("description");

            // The category is inserted inside createProcessCategory, and its id is read once that
            // returns.
            ProcessCategoryEntity category = createProcessCategory(number, name, description, applicationId, processType, isApp);
            categoryId = category.getId();
            logger.info(String.format("createCategory: applicationId:%s processType:%s isApp:%s", applicationId, processType, isApp));
        }
        return categoryId;
    }

    private ProcessCategoryEntity createProcessCategory(String number, ILocaleString name, String description, String applicationId, String processType, boolean isApp) {
        // Saves through this class's insert, not super.insert. An app category, being a leaf, is
        // therefore attached under its cloud's category, and a cloud category is moved under the
        // root, replacing the 10000 parent set below.
        ProcessCategoryEntity procateEntity = create();
        procateEntity.setNumber(number);
        procateEntity.setILocaleStringName(name);
        procateEntity.setDescription(description);
        procateEntity.setApplicationId(applicationId);
        // isApp doubles as the leaf flag: app categories are leaves and cloud categories are not.
        procateEntity.setLeaf(isApp);
        procateEntity.setProcessType(processType);
        if (!isApp) {
            procateEntity.setParentId(10000L);
        }

        insert(procateEntity);
        return procateEntity;
    }
}
