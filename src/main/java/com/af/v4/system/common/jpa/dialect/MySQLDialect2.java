/*
 * Extends Hibernate's MySQL 8 dialect so that national-character JDBC types from native queries
 * map to character, string, text or clob. TIMESTAMP columns are generated as datetime.
 */
package com.af.v4.system.common.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.MySQL8Dialect;
import org.hibernate.type.StandardBasicTypes;

public class MySQLDialect2 extends MySQL8Dialect  {
    public MySQLDialect2() {
        super();

        registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 1, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 255, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
        // Replaces the parent's TIMESTAMP column type in generated DDL with datetime.
        registerColumnType(Types.TIMESTAMP,"datetime");
    }
}
