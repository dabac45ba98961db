// Stand-in for the framework's datasource module (DynamicDataSource): the app's DataSource, routing each thread
// to the data source named by withDataSource (else the first one of application.yml).
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final Map<String, DataSourceWrapper> DATA_SOURCE_MAP = new LinkedHashMap<>();
    private static String defaultName;

    public DynamicDataSource(DynamicDataSourceConfig config) {
        Map<Object, Object> targets = new HashMap<>();
        for (AfDataSourceConfig item : config.getDataSourceList()) {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl(item.getUrl());
            dataSource.setUsername(item.getUsername());
            dataSource.setPassword(item.getPassword());
            targets.put(item.getName(), dataSource);
            DATA_SOURCE_MAP.put(item.getName(), new DataSourceWrapper(item));
        }
        defaultName = config.getDataSourceList().get(0).getName();
        setTargetDataSources(targets);
        setDefaultTargetDataSource(targets.get(defaultName));
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }

    public static String getDataSource() {
        String name = CURRENT.get();
        return name == null ? defaultName : name;
    }

    /** jdbc:postgresql://... -> postgresql **/
    public static DbType getDbType() {
        return DbType.valueOf(getWrapper().getConfig().getUrl().split(":")[1]);
    }

    public static DataSourceWrapper getWrapper() {
        return DATA_SOURCE_MAP.get(getDataSource());
    }

    public static Map<String, DataSourceWrapper> getDataSourceMap() {
        return DATA_SOURCE_MAP;
    }

    public static void withDataSource(String name, Runnable action) {
        withDataSource(name, () -> {
            action.run();
            return null;
        });
    }

    public static <T> T withDataSource(String name, Supplier<T> action) {
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            return action.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    public static class DataSourceWrapper {
        private final AfDataSourceConfig config;

        public DataSourceWrapper(AfDataSourceConfig config) {
            this.config = config;
        }

        public AfDataSourceConfig getConfig() {
            return config;
        }
    }
}
