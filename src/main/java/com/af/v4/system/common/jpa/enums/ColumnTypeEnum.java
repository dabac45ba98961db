/*
 * Maps Hibernate type names onto a smaller set of column categories. toType returns null for null
 * or unrecognised names, so callers must handle a null result.
 */
package com.af.v4.system.common.jpa.enums;

/** 字段类型：由 Hibernate 类型名识别 **/
public enum ColumnTypeEnum {
    COL_STRING, COL_INTEGER, COL_LONG, COL_DOUBLE, COL_DECIMAL, COL_BOOLEAN, COL_DATE, COL_TIME, COL_CLOB;

    /**
     * @param typeName Hibernate 类型名
     * @return 对应的字段类型，不认识的类型名返回 null
     */
    public static ColumnTypeEnum toType(String typeName) {
        if (typeName == null) {
            return null;
        }
        // Matching is exact and case-sensitive; for example, "big_integer" gives COL_LONG,
        // "calendar" gives COL_TIME, and "String" gives null.
        return switch (typeName) {
            case "string", "character" -> COL_STRING;
            case "integer", "short", "byte" -> COL_INTEGER;
            case "long", "big_integer" -> COL_LONG;
            case "double", "float" -> COL_DOUBLE;
            case "big_decimal" -> COL_DECIMAL;
            case "boolean", "yes_no", "true_false", "numeric_boolean" -> COL_BOOLEAN;
            case "date" -> COL_DATE;
            case "timestamp", "time", "calendar" -> COL_TIME;
            case "text", "clob", "materialized_clob" -> COL_CLOB;
            default -> null;
        };
    }
}
