/*
 * Makes Hibernate generate ClickHouse-style DDL and queries on top of its MySQL dialect. The
 * constructor maps JDBC types to ClickHouse column type names and registers year, month and day as
 * SQL functions that return integers. Table creation then ends with a MergeTree engine clause.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

/** 数据库实例方言：clickhouse **/
public class MyClickHouseDialect extends org.hibernate.dialect.MySQLDialect {

    public MyClickHouseDialect() {
        super();
        //注册 自定义驱动对应的 列类型
        registerColumnType(java.sql.Types.BOOLEAN, "UInt8");
        registerColumnType(java.sql.Types.TINYINT, "Int8");
        registerColumnType(java.sql.Types.SMALLINT, "Int16");
        registerColumnType(java.sql.Types.INTEGER, "Int32");
        registerColumnType(java.sql.Types.BIGINT, "Int64");
        registerColumnType(java.sql.Types.FLOAT, "Float32");
        registerColumnType(java.sql.Types.DOUBLE, "Float64");
        registerColumnType(java.sql.Types.DATE, "Date");
        registerColumnType(java.sql.Types.TIMESTAMP, "DateTime");
        registerColumnType(java.sql.Types.VARCHAR, "String");
        // The length-bound entry makes VARCHAR columns up to 255 long resolve to String instead of
        // any size-specific mapping kept from the MySQL parent.
        registerColumnType(java.sql.Types.VARCHAR, 255L, "String");
        //注册函数
        registerFunction("year", new StandardSQLFunction("year", StandardBasicTypes.INTEGER));
        registerFunction("month", new StandardSQLFunction("month", StandardBasicTypes.INTEGER));
        registerFunction("day", new StandardSQLFunction("day", StandardBasicTypes.INTEGER));
    }

    //修改ENGINE=MergeTree
    @Override
    public String getTableTypeString() {
        // Hibernate appends this text after the closing parenthesis of each generated CREATE
        // TABLE.
        return " ENGINE = MergeTree";
    }

}
