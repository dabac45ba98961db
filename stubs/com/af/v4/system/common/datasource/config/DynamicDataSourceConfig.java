// Stand-in for the framework's datasource module (DynamicDataSourceConfig): the data sources (first = default)
// and the modules whose subclass.xml is read, bound from application.yml under "db".
package com.af.v4.system.common.datasource.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "db")
public class DynamicDataSourceConfig {
    private List<AfDataSourceConfig> dataSourceList;
    private List<String> subClass;

    public List<AfDataSourceConfig> getDataSourceList() {
        return dataSourceList;
    }

    public void setDataSourceList(List<AfDataSourceConfig> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public List<String> getSubClass() {
        return subClass;
    }

    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }
}
