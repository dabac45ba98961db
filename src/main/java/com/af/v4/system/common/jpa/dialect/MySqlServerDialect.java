/*
 * Extends Hibernate's SQL Server 2008 dialect so that NCHAR, NVARCHAR, LONGNVARCHAR and NCLOB
 * results from native queries map to character, string, text or clob Hibernate types.
 */
package com.af.v4.system.common.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.type.StandardBasicTypes;

public class MySqlServerDialect extends SQLServer2008Dialect {

    public MySqlServerDialect(){
        super();

        registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(Types.NCHAR, 1, StandardBasicTypes.CHARACTER.getName());
        // An NCHAR of length 1 maps to a character, and one of length 2 to 255 maps to a string.
        registerHibernateType(Types.NCHAR, 255, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
    }
}
