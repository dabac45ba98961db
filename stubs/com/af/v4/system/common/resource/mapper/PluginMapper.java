// Stand-in for the framework's resource module (PluginMapper): the plugins that expressions can call, by alias.
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.plugins.core.CommonTools;

import java.util.Map;

public class PluginMapper {
    private static final Map<String, Object> PLUGIN_MAP = Map.of("commonTools", new CommonTools());

    public static Map<String, Object> getPluginMap() {
        return PLUGIN_MAP;
    }
}
