/*
 * Builds a WHERE clause as text by appending column = value pairs and AND separators in call
 * order. String values are quoted with single quotes doubled, and backslashes are also doubled
 * when the current thread's data source is clickhouse. Any other value is appended through its
 * toString.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;

/** 查询条件，getValue() 为 WHERE 后的文本 **/
public class Condition {
    private final StringBuilder value = new StringBuilder();

    public static Condition build() {
        return new Condition();
    }

    public Condition eq(String column, Object value) {
        this.value.append(column).append(" = ");
        // For example, eq("name", "o'k") appends name = 'o''k'. A Long id is appended unquoted, as
        // order_id = 5.
        if (value instanceof String text) {
            String literal = text.replace("'", "''");
            // 按当前数据源：clickhouse 字符串中的反斜杠为转义符
            if (DynamicDataSource.getDbType() == DbType.clickhouse) {
                literal = literal.replace("\\", "\\\\");
            }
            this.value.append("'").append(literal).append("'");
        } else {
            // StringBuilder appends a null value as the text null, giving "col = null".
            this.value.append(value);
        }
        return this;
    }

    /**
     * eq adds no separator of its own, so callers must put and() between two eq calls.
     */
    public Condition and() {
        value.append(" AND ");
        return this;
    }

    public String getValue() {
        return value.toString();
    }
}
