/*
 * Pairs each key strategy with its lowercase name. toType looks for an exact match and returns
 * null when nothing matches, including for null input.
 */
package com.af.v4.system.common.jpa.enums;

/** 主键生成策略 **/
public enum IDTypeEnum {
    ID_GUID("guid"), ID_SEQ("sequence"), ID_AUTO("identity"), ID_ASSIGNED("assigned"), ID_FOREIGNER("foreign");

    private final String value;

    IDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static IDTypeEnum toType(String value) {
        for (IDTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
