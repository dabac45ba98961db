/*
 * Tests SqlService on orders saved through EntityService. They cover filling and running named
 * SQL, paging, totals with sums, raw SQL on the data source named big, and choosing an SQL text by
 * database type.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SqlServiceTest {

    @Autowired
    private SqlService sqlService;

    @Autowired
    private EntityService entityService;

    /**
     * Saves one order with items c, a and b, each priced 10, and returns the order id as the
     * orderId parameter.
     */
    private JSONObject orderParams(String name) throws Exception {
        JSONArray items = new JSONArray();
        for (String item : new String[]{"c", "a", "b"}) {
            items.put(new JSONObject().put("name", item).put("price", 10));
        }
        String id = entityService.partialSave("t_order", new JSONObject().put("name", name).put("items", items)).getString("id");
        return new JSONObject().put("orderId", id);
    }

    @Test
    void namedSqlIsFilledRunAndPaged() throws Exception {
        JSONObject params = orderParams("paged");
        // The order id is filled into the SQL text unquoted.
        assertTrue(sqlService.getSQL("itemList", params).contains("i.order_id = " + params.get("orderId")));
        // params.put also changes params, so the following queries see price too. The three items
        // are updated to price 5.
        assertEquals(3, sqlService.exec("itemPrice", params.put("price", 5)));
        // With three rows sorted by name (a, b, c), page 2 of size 2 holds only c.
        JSONArray page = sqlService.query("itemList", params, 2, 2);
        assertEquals(1, page.length());
        assertEquals("c", page.getJSONObject(0).getString("name"));
        assertEquals(5, page.getJSONObject(0).getInt("price"));
        // The three-argument form returns 2 of the 3 rows.
        assertEquals(2, sqlService.query("itemList", params, 2).length());
    }

    @Test
    void queryTotalCountsAndSums() throws Exception {
        JSONObject params = orderParams("total");
        // With sums given as an array of columns, n is the row count (3) and price is summed to 3
        // × 10 = 30.
        JSONObject total = sqlService.queryTotal("itemList", params.put("sums", new JSONArray().put("price")));
        assertEquals(3, total.getInt("n"));
        assertEquals(30, total.getInt("price"));
        // With sums given as an object, each key names an expression, so total is 30 × 2 = 60.
        total = sqlService.queryTotal("itemList", params.put("sums", new JSONObject().put("total", "price * 2")));
        assertEquals(60, total.getInt("total"));
        // 无 ORDER BY 的 SQL 文件
        assertEquals(1, sqlService.queryTotal("orderList", "{\"name\": \"total\"}").getInt("n"));
    }

    @Test
    void rawSqlAndConcurrentFullQuery() {
        sqlService.execSQL("big", "drop table if exists t_big");
        // generate_series(1, 10001) gives ids 1 to 10001 in one column.
        sqlService.execSQL("big", "create table t_big as select generate_series(1, 10001) id");
        // Page 3 of size 10 skips 20 rows, so its first id is 21.
        assertEquals(21, sqlService.querySQL("big", "select id from t_big order by id", 3, 10).getJSONObject(0).getInt("id"));
        // -1, -1 turn paging off, so all 10001 rows come back in order and the last id is 10001.
        JSONArray all = sqlService.querySQL("big", "select id from t_big order by id", -1, -1, 10001, "user", 1);
        assertEquals(10001, all.length());
        assertEquals(10001, all.getJSONObject(10000).getInt("id"));
        // A query on a missing table surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> sqlService.querySQL("big", "select id from t_none", -1, -1, 1, "user", 1));
    }

    @Test
    void resolveSqlByDatabaseType() {
        JSONObject sqls = new JSONObject().put("postgresql", "select now()").put("clickhouse", "select now()");
        // The default data source is PostgreSQL, so the postgresql entry is chosen.
        assertEquals("postgresql", sqlService.getDbTypeName());
        assertEquals("select now()", sqlService.resolveSQL(sqls));
        assertEquals("clickhouse", DynamicDataSource.withDataSource("clickhouse", sqlService::getDbTypeName));
        sqls.remove("postgresql");
        // Without an entry for the current database type, resolveSQL throws a ServiceException.
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(sqls));
    }
}
