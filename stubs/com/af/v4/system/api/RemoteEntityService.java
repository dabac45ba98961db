// Stand-in for the framework's api module (RemoteEntityService): the Feign client of another service's
// entity interface; bodies are JSON strings, the last argument goes as header from-source.
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;
import java.util.Map;

@Headers({"Content-Type: application/json", "from-source: {fromSource}"})
public interface RemoteEntityService {
    @RequestLine("POST /entity/deleteById/{entityName}/{id}")
    R<Map<String, Object>> deleteById(@Param("entityName") String entityName, @Param("id") String id, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/deleteAllByIds/{entityName}")
    R<Map<String, Object>> deleteAllByIds(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/findAllByIds/{entityName}")
    R<List<Object>> findAllByIds(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/getCount/{entityName}")
    R<Map<String, Object>> getCount(@Param("entityName") String entityName, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/findAll/{entityName}")
    R<List<Object>> findAll(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/getById/{entityName}/{id}")
    R<Map<String, Object>> getById(@Param("entityName") String entityName, @Param("id") String id, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/saveByKey/{entityName}")
    R<Map<String, Object>> saveByKey(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/save/{entityName}")
    R<Map<String, Object>> save(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);

    @RequestLine("POST /entity/saveBatch/{entityName}")
    R<List<Object>> saveBatch(@Param("entityName") String entityName, String body, @Param("fromSource") String fromSource);
}
