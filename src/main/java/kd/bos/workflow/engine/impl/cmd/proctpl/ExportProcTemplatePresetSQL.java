/*
 * Builds a zip of preset SQL files for a list of process templates, plus an XML descriptor listing
 * them. For each template id, the shared GetProcTemplatePresetSQLCmd gets the id, runs to produce
 * the SQL, and supplies the file name. The SQL is stored under the preinsdata folder of the zip,
 * and a SqlScript line naming that file is collected. After all templates, the lines are wrapped
 * in a DataModel document and written as <app>.xml at the zip root.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFException;

import org.apache.commons.io.FilenameUtils;

/**
 * 导出流程模板SQL预置文件
 * 
 */
public class ExportProcTemplatePresetSQL implements Command<File> {

    private String app;

    private String zipFilePath;

    private List<Long> templateIds;

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * One instance serves every template, and its template id is reset before each run.
     */
    private GetProcTemplatePresetSQLCmd presetSQLCmd;

    private String preinsdataPath;

    public ExportProcTemplatePresetSQL(String app, String zipFilePath, List<Long> templateIds) {
        this.app = app;
        this.zipFilePath = zipFilePath;
        this.templateIds = templateIds;
        this.presetSQLCmd = new GetProcTemplatePresetSQLCmd(app);
        // Uses "/", matching the paths in the SqlScript lines.
        this.preinsdataPath = "preinsdata/";
    }

    @Override
    public File execute(CommandContext commandContext) {
        // Only the file-name part of zipFilePath is used, so the zip is created relative to the
        // working directory; for example "/tmp/out/wf.zip" gives "wf.zip".
        File zipFile = new File(FilenameUtils.getName(zipFilePath));
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // 创建预置数据目录
            ZipEntry dataFolder = new ZipEntry(preinsdataPath);
            out.putNextEntry(dataFolder);
            out.closeEntry();

            StringBuilder sqlScripts = new StringBuilder();
            // Each template adds one SQL entry and one SqlScript line, in the order of
            // templateIds. An empty list yields only the folder and an XML with no scripts.
            for (Long templateId : templateIds) {
                String fileName = exportPresetSQL(commandContext, out, templateId);
                sqlScripts.append(String.format("\t<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"wf\" Plugin=\"cloud:bos,app:wf,class:presetProcTemplateService\">preinsdata/%s</SqlScript>", fileName)).append("\n");
            }

            String xmlFileContent = getWfXmlFileContent(sqlScripts);

            // Written last because it needs the file names of all SQL entries.
            writeStringToZipEntry(out, String.format("%s.xml", app), xmlFileContent);
        } catch (Exception e) {
            // Any failure, including an IO error, is logged and rethrown as WFException.
            log.error(WfUtils.getExceptionStacktrace(e));
            throw new WFException(e.getMessage(), e);
        }

        return zipFile;
    }

    /**
     * 获取.xml数据文件内容
     * 
     * @param sqlScripts
     * @return xml文件内容
     */
    private String getWfXmlFileContent(StringBuilder sqlScripts) {
        StringBuilder content = new StringBuilder();
        content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        content.append("<DataModel dympath=\"metadata\" xmlpath=\"preinsdata/xml\">").append("\n");
        content.append(sqlScripts);
        content.append("</DataModel>");
        return content.toString();
    }

    /**
     * 导出流程模板SQL预置文件
     * 
     * @param commandContext
     *            数据库命令上下文信息
     * @param out
     *            zip输出流
     * @param templateId
     *            待导出的流程模板ID
     * @return SQL文件名
     * @throws IOException 
     */
    private String exportPresetSQL(CommandContext commandContext, ZipOutputStream out, Long templateId) throws IOException {
        // setTemplateId, execute and getSqlFileName are called in that order, so the name comes
        // from the run that produced this SQL.
        presetSQLCmd.setTemplateId(templateId);
        String presetSQL = presetSQLCmd.execute(commandContext);
        String sqlFileName = presetSQLCmd.getSqlFileName();

        writeStringToZipEntry(out, String.format("%s%s", preinsdataPath, sqlFileName), presetSQL);

        return sqlFileName;
    }

    /**
     * 将字符串写入ZIP条目
     * 
     * @param out
     *            输出流
     * @param zipEntryPath
     *            ZIP条目路径
     * @param content
     *            内容
     * @throws IOException 
     */
    private void writeStringToZipEntry(ZipOutputStream out, String zipEntryPath, String content) throws IOException {
        // The bytes are copied through a 1024-byte buffer, and the entry is closed before the next
        // one is started.
        try (InputStream ins = new ByteArrayInputStream(content.getBytes())) {
            ZipEntry xmlFile = new ZipEntry(zipEntryPath);
            out.putNextEntry(xmlFile);

            int len = 0;
            byte[] buf = new byte[1024];
            while ((len = ins.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.closeEntry();
        }
    }

    /**
     * 获取SQL预置文件的版本信息
     * 
     * @return SQL预置文件的版本信息
     */
    @Deprecated
    public String getSQLFileVersion() {
        return presetSQLCmd.getSQLFileVersion();
    }

}
