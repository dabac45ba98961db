// Stand-in for the framework's expression module (report Sql): one SQL step of a report.
package com.af.v4.system.common.expression.report.core;

public class Sql {
    /** 结果存入的变量名 **/
    public final String name;
    /** sql 文件名 **/
    public final String sql;
    /** 参数表达式 **/
    public final String param;

    public Sql(String name, String sql, String param) {
        this.name = name;
        this.sql = sql;
        this.param = param;
    }
}
