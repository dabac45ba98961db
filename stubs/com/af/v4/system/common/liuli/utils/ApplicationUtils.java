// Stand-in for the framework's liuli module (ApplicationUtils): the app's environment values as JSON.
package com.af.v4.system.common.liuli.utils;

import org.json.JSONObject;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUtils {
    private final ConfigurableEnvironment environment;

    public ApplicationUtils(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource<?> enumerable) {
                for (String name : enumerable.getPropertyNames()) {
                    if (!values.has(name)) {
                        values.put(name, String.valueOf(enumerable.getProperty(name)));
                    }
                }
            }
        }
        return values;
    }
}
