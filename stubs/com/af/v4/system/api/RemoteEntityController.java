// Stand-in for the other service that RemoteEntityService calls: answers its paths through this project's
// EntityService, so that an app with its web server on serves as its own remote service.
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/entity")
public class RemoteEntityController {
    private final EntityService entityService;

    public RemoteEntityController(EntityService entityService) {
        this.entityService = entityService;
    }

    @PostMapping("/deleteById/{entityName}/{id}")
    public R<Map<String, Object>> deleteById(@PathVariable String entityName, @PathVariable String id) {
        return R.ok(Map.of("count", entityService.delete(entityName, id)));
    }

    @PostMapping("/deleteAllByIds/{entityName}")
    public R<Map<String, Object>> deleteAllByIds(@PathVariable String entityName, @RequestBody String body) {
        return R.ok(Map.of("count", entityService.deleteAllByIds(entityName, new JSONObject(body).getJSONArray("ids"))));
    }

    @PostMapping("/findAllByIds/{entityName}")
    public R<List<Object>> findAllByIds(@PathVariable String entityName, @RequestBody String body) {
        JSONObject params = new JSONObject(body);
        return R.ok(entityService.findAllByIds(params.optString("columns", "*"), entityName, params.getJSONArray("ids")).toList());
    }

    @PostMapping("/getCount/{entityName}")
    public R<Map<String, Object>> getCount(@PathVariable String entityName) {
        return R.ok(Map.of("count", entityService.getCount(entityName)));
    }

    @PostMapping("/findAll/{entityName}")
    public R<List<Object>> findAll(@PathVariable String entityName, @RequestBody String body) {
        return R.ok(entityService.findAll(new JSONObject(body).optString("columns", "*"), entityName).toList());
    }

    @PostMapping("/getById/{entityName}/{id}")
    public R<Map<String, Object>> getById(@PathVariable String entityName, @PathVariable String id, @RequestBody String body) {
        JSONObject row = entityService.getById(new JSONObject(body).optString("columns", "*"), entityName, id);
        return R.ok(row == null ? null : row.toMap());
    }

    @PostMapping("/saveByKey/{entityName}")
    public R<Map<String, Object>> saveByKey(@PathVariable String entityName, @RequestBody String body) throws Exception {
        JSONObject params = new JSONObject(body);
        return R.ok(entityService.saveByKey(entityName, params.getJSONObject("entity"), params.getJSONArray("keyArray"),
                params.optBoolean("isCover", true)).toMap());
    }

    @PostMapping("/save/{entityName}")
    public R<Map<String, Object>> save(@PathVariable String entityName, @RequestBody String body) throws Exception {
        return R.ok(entityService.partialSave(entityName, new JSONObject(body)).toMap());
    }

    @PostMapping("/saveBatch/{entityName}")
    public R<List<Object>> saveBatch(@PathVariable String entityName, @RequestBody String body) throws Exception {
        return R.ok(entityService.partialSave(entityName, new JSONArray(body)).toList());
    }
}
