/*
 * Runs native SQL through the Hibernate session from SessionPool and turns every result row into a
 * JSONObject keyed by column alias. Both query overloads and queryAll end up in the four-argument
 * query, and exec runs write statements and returns the affected row count. Each call first logs
 * the caller's name together with the SQL text.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.jpa.session.SessionPool;

import java.util.List;
import java.util.Map;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** 执行原生SQL，查询结果的每行为以列名为键的JSONObject **/
@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    public JSONArray queryAll(String name, String sql) {
        return query(name, sql, null, null);
    }

    public JSONArray query(String name, String sql) {
        return queryAll(name, sql);
    }

    /**
     * @param pageNo   页码，从1开始，为null时不分页
     * @param pageSize 每页条数
     */
    @SuppressWarnings("unchecked")
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        LOGGER.info("{} 执行SQL：{\n{}\n}", name, sql);
        NativeQuery<Map<String, Object>> query = sessionPool.getSession().createNativeQuery(sql);
        // The transformer turns each row into a Map from column alias to value, which the loop
        // below copies into a JSONObject.
        query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        if (pageNo != null && pageSize != null) {
            // Paging applies only when both values are given; for example, pageNo 3 with pageSize
            // 20 skips 40 rows and returns at most 20.
            query.setFirstResult((pageNo - 1) * pageSize);
            query.setMaxResults(pageSize);
        }
        List<Map<String, Object>> list = query.list();
        JSONArray result = new JSONArray(list.size());
        for (Map<String, Object> item : list) {
            JSONObject row = new JSONObject();
            // Null values are stored as JSONObject.NULL because org.json's put with a null value
            // removes the key, which would drop the column from the row.
            item.forEach((key, value) -> row.put(key, value == null ? JSONObject.NULL : value));
            result.put(row);
        }
        return result;
    }

    public Integer exec(String name, String sql) {
        LOGGER.info("{} 执行SQL：{\n{}\n}", name, sql);
        // Returns the number of rows the statement changed.
        return sessionPool.getSession().createNativeQuery(sql).executeUpdate();
    }
}
