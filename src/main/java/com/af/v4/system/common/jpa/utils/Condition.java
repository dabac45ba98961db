package com.af.v4.system.common.jpa.utils;

/** 查询条件，getValue() 为 WHERE 后的文本 **/
public class Condition {
    private final StringBuilder value = new StringBuilder();

    public static Condition build() {
        return new Condition();
    }

    public Condition eq(String column, Object value) {
        this.value.append(column).append(" = ");
        if (value instanceof String text) {
            this.value.append("'").append(text.replace("'", "''")).append("'");
        } else {
            this.value.append(value);
        }
        return this;
    }

    public Condition and() {
        value.append(" AND ");
        return this;
    }

    public String getValue() {
        return value.toString();
    }
}
