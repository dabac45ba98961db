/*
 * Holds a discriminator column name and its value in public, mutable, serializable fields.
 */
package com.af.v4.system.common.jpa.types;

import java.io.Serializable;

/** 子类的鉴别字段与鉴别值 **/
public class SubClasses implements Serializable {
    public String col;
    public String type;

    public SubClasses(String col, String type) {
        this.col = col;
        this.type = type;
    }
}
