/*
 * Extends Hibernate's Oracle 10g dialect so that national-character column types read through
 * native queries map to Hibernate character, string, text and clob types. It also supplies the
 * query Hibernate uses to list sequences.
 */
package com.af.v4.system.common.jpa.dialect;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.type.StandardBasicTypes;

public class MyOracle10gDialect extends Oracle10gDialect {
    public MyOracle10gDialect() {
        super();

        registerHibernateType(java.sql.Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType(java.sql.Types.NCHAR, 1, StandardBasicTypes.CHARACTER.getName());
        // NCHAR lookups choose the smallest registered capacity that fits, so NCHAR(1) reads as a
        // character and NCHAR(10) as a string.
        registerHibernateType(java.sql.Types.NCHAR, 255, StandardBasicTypes.STRING.getName());
        registerHibernateType(java.sql.Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(java.sql.Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        registerHibernateType(java.sql.Types.NCLOB, StandardBasicTypes.CLOB.getName());
    }

    public String getQuerySequencesString() {
        // Reads only the sequences owned by the connected schema.
        return "select * from user_sequences";
    }
}
