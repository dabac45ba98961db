// Stand-in for the framework's resource module: a named text resource read from the class path.
package com.af.v4.system.common.resource.mapper;

import cn.hutool.core.io.IoUtil;
import com.af.v4.system.common.plugins.io.IOTools;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ClassPathResource {
    private final String name;
    private final String path;
    private String source;

    public ClassPathResource(String name, String path) {
        this.name = name;
        this.path = path;
        IOTools.getStream(path, stream -> source = IoUtil.read(stream, StandardCharsets.UTF_8));
    }

    public String getSource() {
        return source;
    }

    public JSONObject getJsonParams() {
        return new JSONObject().put("name", name).put("path", path);
    }
}
