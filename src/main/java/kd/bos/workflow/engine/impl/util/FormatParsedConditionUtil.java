/*
 * Lays out the first ${...} condition in a text as one line per sub-expression, split before each
 * && or ||. Spaces are inserted so the first letter of every line lands in the same column. Each
 * piece is trimmed and its first letter found, and the largest such index across pieces sets that
 * column.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 格式化解析后的条件参数数据
 */
public class FormatParsedConditionUtil {
    // 获取配置以${ } 开始结束的内容
    private static final String REGEX = "(?<=\\$\\{)(.*?)(?=\\})";
    // 多个表达式
    private static final String SPLITTER = "(?=(&&|\\|\\|))";

    private static final int SIZE = 0;

    public static List<String> format(String parsedCondition) {
        if (StringUtils.isEmpty(parsedCondition)) {
            return new ArrayList<>(SIZE);
        }
        // Only the first ${...} is used, and its content ends at the first closing brace; text
        // without ${ yields an empty list.
        Pattern compile = Pattern.compile(REGEX);
        Matcher matcher = compile.matcher(parsedCondition);
        if (matcher.find()) {
            String group = matcher.group();
            // The split uses a lookahead, so each operator stays at the start of the following
            // piece: "a>1 &&b<2" becomes "a>1 " and "&&b<2".
            String[] split = group.split(SPLITTER);
            // 每行数据实体集合
            List<ParserData> parserDataLists = new ArrayList<>(split.length);
            // 最小填充位置为0
            int min = 0;
            int formatSize = 0;
            for (String s : split) {
                String trim = s.trim();
                ParserData parserData = new ParserData(trim);
                // 首字符数下标
                int index = findFirstLetterIndex(trim);
                parserData.setFirstLetterIndex(index);
                // 填充大小 正数代表填充空格，负数不填充
                int paddingSize = 0 - index;
                if (paddingSize < min) {
                    min = paddingSize;
                }
                parserData.setPaddingSize(paddingSize);
                parserDataLists.add(parserData);
            }
            if (min < 0) {
                formatSize = -min;
            }
            ArrayList<String> result = new ArrayList<>(split.length);
            for (ParserData item : parserDataLists) {
                // 数据填充 如果填充为负数，则不填充
                char[] padding = new char[item.getPaddingSize() + formatSize];
                Arrays.fill(padding, ' ');
                StringBuilder sb = new StringBuilder(item.getData());
                // Spaces go in just before the first letter, so operators stay at the line start.
                sb.insert(item.getFirstLetterIndex(), padding);
                result.add(sb.toString());
            }
            return result;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取第一个有效开始下标
     */
    private static int findFirstLetterIndex(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // A letter, $ or _ counts as the start; a piece with none, such as "&&", returns 0 and
            // so is treated as starting at column 0.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '$' || c == '_') {
                return i;
            }
        }
        return SIZE;
    }

    private static class ParserData {
        private String data;
        private int firstLetterIndex;
        private int paddingSize;

        public ParserData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public int getFirstLetterIndex() {
            return firstLetterIndex;
        }

        public void setFirstLetterIndex(int firstLetterIndex) {
            this.firstLetterIndex = firstLetterIndex;
        }

        public int getPaddingSize() {
            return paddingSize;
        }

        public void setPaddingSize(int paddingSize) {
            this.paddingSize = paddingSize;
        }
    }
}
