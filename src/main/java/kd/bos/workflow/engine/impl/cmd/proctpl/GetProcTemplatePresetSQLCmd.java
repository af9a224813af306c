/*
 * Builds a SQL script that presets one process template into the deploy-SQL tables. The template
 * is exported as a DeployFile, its content is serialized to Base64, and the text is written as one
 * header row plus numbered detail rows. execute also sets the script file name that getSqlFileName
 * returns, so that getter gives null until execute has run. The name combines a week-based version
 * from getSQLFileVersion, the app, and the exported file name without its .proctpl suffix.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.Calendar;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcTemplatePresetSQLCmd implements Command<String> {

    private String app;

    private Long templateId;

    private String sqlFileName;

    private ORM orm = ORM.create();

    private MainEntityType entityType = EntityMetadataCache.getDataEntityType("wf_deploysql");

    /**
     * This is initialized after entityType because field initializers run in order. It is the
     * entry entity whose generated IDs key the detail rows.
     */
    private EntityType entryEntityType = entityType.getAllEntities().get("entryentity");

    /**
     * This constructor leaves templateId null, so setTemplateId must be called before execute.
     */
    protected GetProcTemplatePresetSQLCmd(String app) {
        this.app = app;
    }

    public GetProcTemplatePresetSQLCmd(String app, Long templateId) {
        this.app = app;
        this.templateId = templateId;
    }

    protected void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    protected String getSqlFileName() {
        return this.sqlFileName;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // One generated ID keys the header row and every detail row. Because the two DELETE
        // statements use that same ID, running the script again replaces the rows instead of
        // duplicating them.
        long id = orm.genLongId(this.entityType);
        DeployFile deployFile = new GetProcTemplateExportFileCmd(this.templateId).execute(commandContext);
        String content = SerializationUtils.serializeToBase64(deployFile.getFileContent());
        String templateFileName = deployFile.getFileName();
        String version = getSQLFileVersion();
        String fileName = templateFileName.replace(".proctpl", "");        // remove file name suffix
        this.sqlFileName = String.format("kd_%s_%s_%s.sql", version, this.app, fileName);
        // sql newline char
        String newline = "\n";
        StringBuilder presetSQL = new StringBuilder();
        presetSQL.append(String.format("DELETE FROM T_WF_DEPLOYSQL WHERE FID = %s;", id)).append(newline);
        presetSQL.append(String.format("DELETE FROM T_WF_DEPLOYSQLDETAIL WHERE FID = %s;", id)).append(newline);
        // The header row gets an empty FFILECONTENT; the content itself lives only in the detail
        // rows.
        presetSQL.append(String.format("INSERT INTO T_WF_DEPLOYSQL(FID, FFILENAME, FFILECONTENT, FTYPE) VALUES(%s, '%s', '', 'proctpl');", id, this.sqlFileName)).append(newline);
        int i = 0;
        // content is split into detail rows of at most 2000 characters each
        int batchSize = 2000;
        int size = content.length();
        // Example: 4500 characters give count 2 and remainder 500. Rows with FSEQ 0 and 1 hold
        // 2000 characters each, and a last row with FSEQ 2 holds characters 4000 to 4499. Exactly
        // 4000 characters produce no last row.
        int count = size / batchSize;
        int remainder = size % batchSize;
        int nextSubStringSize = 0;
        String insertSQLContentTpl = "INSERT INTO T_WF_DEPLOYSQLDETAIL(FID, FENTRYID, FSEQ, FCONTENT) VALUES(%s, %s, %s, '%s');";
        // IDs are generated up front only for the full chunks; the remainder row gets its own ID
        // below.
        long[] ids = orm.genLongIds(entryEntityType, count);
        for (; i < count; i++) {
            long entryId = ids[i];
            nextSubStringSize = (i + 1) * batchSize;
            String batch = content.substring(i * batchSize, nextSubStringSize);
            presetSQL.append(String.format(insertSQLContentTpl, id, entryId, i, batch)).append(newline);
        }
        // When the content is shorter than 2000 characters the loop never runs, so
        // nextSubStringSize and i both stay 0 and the whole content becomes one row with FSEQ 0.
        if (remainder > 0) {
            long entryId = orm.genLongId(entryEntityType);
            String lastBatch = content.substring(nextSubStringSize, size);
            presetSQL.append(String.format(insertSQLContentTpl, id, entryId, i, lastBatch)).append(newline);
        }
        return presetSQL.toString();
    }

    /**
     * Counts the started weeks since a fixed base moment and adds them to 173. An interval of two
     * weeks and one millisecond gives weeks 3 and "1.5.176", while exactly two weeks gives
     * "1.5.175".
     */
    protected String getSQLFileVersion() {
        int version = 173;
        Calendar base = Calendar.getInstance();
        base.set(Calendar.YEAR, 2022);
        base.set(Calendar.MONTH, 10); // January is 0
        base.set(Calendar.DATE, 27);
        base.set(Calendar.HOUR_OF_DAY, 23);
        base.set(Calendar.MINUTE, 59);
        base.set(Calendar.SECOND, 59);
        Calendar current = Calendar.getInstance();
        long weekTimeInMillis = 7 * 24 * 60 * 60 * 1000;
        long interval = current.getTimeInMillis() - base.getTimeInMillis();
        long weeks = interval / weekTimeInMillis;
        // a started week counts as a whole week
        if (interval % weekTimeInMillis != 0) {
            weeks += 1;
        }
        return String.format("1.5.%s", version + weeks);
    }
}
