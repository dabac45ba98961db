// Stand-in for the framework's datasource module (DbType): the database types, named as in the JDBC URL.
package com.af.v4.system.common.datasource.enums;

public enum DbType {
    mysql, oracle, sqlserver, postgresql, clickhouse
}
