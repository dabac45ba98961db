/*
 * Pairs a column name, or an associated entity name, with its ColumnTypeEnum. The String
 * constructor converts a type name through ColumnTypeEnum.toType.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;

import java.io.Serializable;

/** 列名(或关联实体名)与类型 **/
public class Pair implements Serializable {
    public String col;
    public ColumnTypeEnum type;

    public Pair(String col, ColumnTypeEnum type) {
        this.col = col;
        this.type = type;
    }

    public Pair(String col, String typeName) {
        this(col, ColumnTypeEnum.toType(typeName));
    }
}
