/*
 * Creates relation parsers by key from a registry of two entries, adminOrgService and
 * positionService. A single lazily created instance holds the registry, which is filled once in
 * the private constructor. getRelationParser builds a fresh parser object on every call.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class ParticipantServiceFactory {

    private static Log logger = LogFactory.getLog(ParticipantServiceFactory.class);

    private static volatile ParticipantServiceFactory instance = null;

    private final Map<String, Class<? extends IRelationParser>> participantServices = new HashMap<String, Class<? extends IRelationParser>>();

    private ParticipantServiceFactory() {
        register();
    }

    private void register() {
        this.participantServices.put("adminOrgService", AdminOrgRelationParser.class);
        this.participantServices.put("positionService", PositionRelationParser.class);
    }

    /**
     * The volatile field lets callers skip the lock once it is set. The second null check inside
     * the lock stops two threads that both saw null from each constructing a factory.
     */
    public static ParticipantServiceFactory getInstance() {
        if (instance == null)
            synchronized (ParticipantServiceFactory.class) {
                if (instance == null)
                    instance = new ParticipantServiceFactory();
            }
        return instance;
    }

    /**
     * An empty key throws. An unknown key returns null, so callers must check the result. A
     * failing no-argument constructor is rethrown as a KDException that names the key.
     */
    public IRelationParser getRelationParser(String key) {
        logger.debug("[participantParse]:解析类标识开始：" + key);
        if (WfUtils.isEmpty(key))
            throw new KDException(WFErrorCode.participantParseError(), new Object[] {ResManager
                    .loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识不能为空。", "ParticipantServiceFactory_1", "bos-wf-engine", new Object[0]) });
        Class<? extends IRelationParser> clazz = this.participantServices.get(key);
        if (clazz != null)
            try {
                IRelationParser parser = clazz.newInstance();
                logger.debug("[participantParse]:解析类标识完成：" + key);
                return parser;
            } catch (Exception e) {
                throw new KDException(WFErrorCode.participantParseError(), new Object[] {String
                        .format(ResManager.loadKDString("参与人协作类型计算实例化解析类异常，实例化类标识：%s", "ParticipantServiceFactory_2", "bos-wf-engine", new Object[0]), new Object[] { key }) });
            }
        logger.debug("[participantParse]:未找到对应的解析类：" + key);
        return null;
    }
}
