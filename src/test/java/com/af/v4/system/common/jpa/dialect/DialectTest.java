/*
 * Checks the type mappings that the project's dialects register. Both MySQL dialects map TIMESTAMP
 * to datetime, and all five listed dialects map NVARCHAR and NCHAR to the Hibernate types string
 * and character. The ClickHouse dialect uses the MergeTree engine and DateTime, and the Oracle
 * dialect reads sequences from user_sequences.
 */
package com.af.v4.system.common.jpa.dialect;

import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DialectTest {

    @Test
    void eachDialectRegistersItsMappings() {
        for (Dialect dialect : new Dialect[]{new MySQLDialect(), new MySQLDialect2()}) {
            assertEquals("datetime", dialect.getTypeName(Types.TIMESTAMP));
        }
        for (Dialect dialect : new Dialect[]{new MySQLDialect(), new MySQLDialect2(), new MyOracle10gDialect(),
                new MySqlServerDialect(), new MySqlServerDialect2()}) {
            assertEquals("string", dialect.getHibernateTypeName(Types.NVARCHAR));
            // NCHAR of length 1 is the case that must map to character rather than string.
            assertEquals("character", dialect.getHibernateTypeName(Types.NCHAR, 1, 0, 0));
        }
        MyClickHouseDialect clickHouse = new MyClickHouseDialect();
        assertEquals(" ENGINE = MergeTree", clickHouse.getTableTypeString());
        assertEquals("DateTime", clickHouse.getTypeName(Types.TIMESTAMP));
        assertEquals("select * from user_sequences", new MyOracle10gDialect().getQuerySequencesString());
    }
}
