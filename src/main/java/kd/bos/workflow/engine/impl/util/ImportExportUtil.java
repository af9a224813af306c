/*
 * Reads the rest of a zip stream's current entry into memory and decodes it as UTF-8 text.
 */
package kd.bos.workflow.engine.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class ImportExportUtil {

    private ImportExportUtil() {
    }

    /**
     * 读取节点模板文件内容（UTF-8）
     */
    public static String getNodeTemplateFileContent(ZipInputStream zipIn) throws IOException {
        StringBuilder content = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two 4096-byte reads still decodes correctly; zipIn is not closed here.
        while ((len = zipIn.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        byte[] buff = out.toByteArray();
        content.append(new String(buff, 0, buff.length, "UTF-8"));
        return content.toString();
    }

}
