// Stand-in for the framework's resource module (SqlMapper): the SQL file sql/NAME.sql of the class path.
package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

@Component
public class SqlMapper {
    public SqlResource getResource(String name) {
        return new SqlResource(name);
    }

    public static class SqlResource extends ClassPathResource {
        public SqlResource(String name) {
            super(name, "sql/" + name + ".sql");
        }
    }
}
