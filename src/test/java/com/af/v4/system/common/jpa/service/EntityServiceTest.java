/*
 * Integration tests that run EntityService against the configured databases, covering entity
 * metadata, cascading saves of one-to-many, one-to-one and many-to-one links, and version checks.
 * They also cover the id generators, subclass tables, saveByKey, deletes, routing to the
 * clickhouse data source and the remote client methods. The tests share one database and only look
 * at rows they created, except for the counts compared against findAll.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.utils.Pair;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A real web server on a random port is started because the remote-call test sends HTTP requests
 * that this same app answers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EntityServiceTest {

    @Autowired
    private EntityService entityService;

    /**
     * Saves a customer first, so that the order can carry the saved customer object under
     * customer_id as its many-to-one link. The order itself has two items and a detail object.
     */
    private JSONObject saveOrder(String name) throws Exception {
        JSONObject customer = entityService.partialSave("t_customer", new JSONObject().put("name", name));
        JSONArray items = new JSONArray().put(new JSONObject().put("name", "a").put("price", 1))
                .put(new JSONObject().put("name", "b").put("price", 2));
        JSONObject order = new JSONObject().put("name", name).put("amount", 3).put("items", items)
                .put("detail", new JSONObject().put("note", "n-" + name)).put("customer_id", customer);
        // The returned saved order gets the extra key customer, holding the customer's id, which
        // the read test compares with the stored customer_id.
        return entityService.partialSave("t_order", order).put("customer", customer.get("id"));
    }

    @Test
    void metadataOfEveryEntityAndSubclass() {
        Map<String, Object> order = EntityService.getMetaMapItemByKey("t_order");
        assertEquals("identity", order.get("idGenerator"));
        assertEquals("version", order.get("verColName"));
        // links lists the child collections and one-to-one parts that partialSave cascades to.
        assertTrue(((Map<?, ?>) order.get("links")).keySet().containsAll(java.util.List.of("items", "detail")));
        // inverses maps the foreign-key attribute customer_id to the entity it points at.
        assertEquals("t_customer", ((Map<?, ?>) order.get("inverses")).get("customer_id"));
        // The associations of t_item are keyed by parent entity, and the Pair's col holds the
        // foreign-key column, here order_id.
        Pair fk = (Pair) ((Map<?, ?>) EntityService.getMetaMapItemByKey("t_item").get("associations")).get("t_order");
        assertEquals("order_id", fk.col);
        // Each id generator used by the other tests is pinned down here: guid for items, a
        // sequence for customers, assigned for t_dict and foreign for t_detail.
        assertEquals("guid", EntityService.getMetaMapItemByKey("t_item").get("idGenerator"));
        assertEquals("seq_customer", EntityService.getMetaMapItemByKey("t_customer").get("sequence"));
        assertEquals("assigned", EntityService.getMetaMapItemByKey("t_dict").get("idGenerator"));
        assertEquals("foreign", EntityService.getMetaMapItemByKey("t_detail").get("idGenerator"));
        assertTrue(((Map<?, ?>) EntityService.getMetaMapItemByKey("t_person").get("subclasses")).containsKey("t_vip"));
        assertEquals("t_person", EntityService.getEntityLiftValueByKey("t_vip"));
        // t_event metadata is looked up with the clickhouse data source current for the thread.
        assertEquals("t_event", DynamicDataSource.withDataSource("clickhouse", () -> EntityService.getMetaMapItemByKey("t_event").get("tableName")));
        // An unknown entity name gives a ServiceException with code 400.
        ServiceException e = assertThrows(ServiceException.class, () -> EntityService.getMetaMapItemByKey("t_none"));
        assertEquals(400, e.getCode());
    }

    @Test
    void saveWithChildrenOneToOneAndManyToOneThenRead() throws Exception {
        JSONObject saved = saveOrder("read");
        String id = saved.getString("id");
        JSONObject row = entityService.getById("t_order", id);
        assertEquals("read", row.getString("name"));
        // A newly inserted versioned row starts at version 1.
        assertEquals(1, row.getInt("version"));
        assertEquals(saved.getLong("customer"), row.getLong("customer_id"));
        // Passing the id as a Long makes the condition order_id = 1-style, without quotes. The
        // rows come back ordered by name.
        JSONArray items = entityService.getByCondition("t_item", EntityService.getCondition().eq("order_id", row.getLong("id")), "name");
        assertEquals(2, items.length());
        // guid ids are 32 characters long.
        assertEquals(32, items.getJSONObject(0).getString("id").length());
        // The detail row is read with the order's id, because its id is taken from the order.
        assertEquals("n-read", entityService.getById("t_detail", id).getString("note"));
        assertEquals(2, entityService.findAllByIds("t_item", new JSONArray().put(items.getJSONObject(0).get("id"))
                .put(items.getJSONObject(1).get("id"))).length());
        // getCount and findAll must agree on the full row count of the table.
        assertEquals(entityService.getCount("t_item"), entityService.findAll("id", "t_item").length());
    }

    @Test
    void updateBumpsVersionAndStaleVersionFails() throws Exception {
        String id = saveOrder("ver").getString("id");
        // Sending the current version 1 updates the row and raises the stored version to 2.
        entityService.partialSave("t_order", new JSONObject().put("id", id).put("version", 1).put("amount", 9));
        JSONObject row = entityService.getById("t_order", id);
        assertEquals(2, row.getInt("version"));
        assertEquals(9, row.getInt("amount"));
        // Sending version 1 again is stale, because the row is now at 2, so the save fails with
        // code 400 and amount stays 9.
        ServiceException e = assertThrows(ServiceException.class,
                () -> entityService.partialSave("t_order", new JSONObject().put("id", id).put("version", 1).put("amount", 5)));
        assertEquals(400, e.getCode());
    }

    @Test
    void sequenceAndAssignedIds() throws Exception {
        long first = entityService.partialSave("t_customer", new JSONObject().put("name", "s1")).getLong("id");
        long second = entityService.partialSave("t_customer", new JSONObject().put("name", "s2")).getLong("id");
        // Sequence ids grow with each insert.
        assertTrue(second > first);
        assertEquals("k1", entityService.partialSave("t_dict", new JSONObject().put("code", "k1").put("label", "x")).getString("code"));
        // Saving the same assigned code again updates label to y instead of adding a second row.
        entityService.partialSave("t_dict", new JSONObject().put("code", "k1").put("label", "y"));
        assertEquals("y", entityService.getById("t_dict", "k1").getString("label"));
    }

    @Test
    void subclassRowLandsInBothTables() throws Exception {
        // One save of the subclass writes name to the parent table t_person and level to t_vip,
        // with both rows under the same id.
        String id = entityService.partialSave("t_vip", new JSONObject().put("kind", "vip").put("name", "v").put("level", 3)).getString("id");
        assertEquals("v", entityService.getById("t_person", id).getString("name"));
        assertEquals(3, entityService.getById("t_vip", id).getInt("level"));
        // 只改父表字段（带鉴别字段）
        entityService.partialSave("t_person", new JSONObject().put("id", id).put("kind", "vip").put("name", "w"));
        assertEquals("w", entityService.getById("t_person", id).getString("name"));
        // An update through the parent entity leaves the subclass row's level untouched.
        assertEquals(3, entityService.getById("t_vip", id).getInt("level"));
    }

    @Test
    void saveByKeyCoversRefusesOrInserts() throws Exception {
        JSONArray key = new JSONArray().put("name");
        // The quote in o'key checks that the key value is escaped in the lookup that saveByKey
        // performs.
        String id = entityService.partialSave("t_customer", new JSONObject().put("name", "o'key")).getString("id");
        // With covering on by default, a matching key returns the existing row's id instead of
        // inserting a new row.
        assertEquals(id, entityService.saveByKey("t_customer", new JSONObject().put("name", "o'key"), key).getString("id"));
        ServiceException e = assertThrows(ServiceException.class,
                () -> entityService.saveByKey("t_customer", new JSONObject().put("name", "o'key"), key, false));
        assertEquals(400, e.getCode());
        // A key that matches no row inserts a new row with a new id, even though the input carries
        // the id of an existing row.
        String other = entityService.saveByKey("t_customer", new JSONObject().put("name", "new").put("id", id), key).getString("id");
        assertTrue(!other.equals(id) && entityService.getById("t_customer", other) != null);
    }

    @Test
    void deleteAndDeleteAllByIds() throws Exception {
        JSONArray ids = new JSONArray();
        for (String code : new String[]{"d1", "d2", "d3"}) {
            ids.put(entityService.partialSave("t_dict", new JSONObject().put("code", code).put("label", "d")).getString("code"));
        }
        assertEquals(1, entityService.delete("t_dict", "d1"));
        // d1 is already gone, so only d2 and d3 are counted.
        assertEquals(2, entityService.deleteAllByIds("t_dict", ids));
        assertNull(entityService.getById("t_dict", "d2"));
    }

    @Test
    void clickhouseSaveGoesToClickhouseOnly() {
        // The backslashes and random UUID test the escaping in both the insert and the condition,
        // and keep the rows apart from those of earlier runs.
        String name = "C:\\" + UUID.randomUUID() + "\\";
        JSONArray rows = new JSONArray().put(new JSONObject().put("id", 1).put("name", name).put("amount", 5))
                .put(new JSONObject().put("id", 2).put("name", name).put("amount", 6));
        // The Supplier form of withDataSource cannot throw the checked exception of partialSave,
        // so it is wrapped.
        DynamicDataSource.withDataSource("clickhouse", () -> {
            try {
                return entityService.partialSave("t_event", rows);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JSONArray saved = DynamicDataSource.withDataSource("clickhouse",
                () -> entityService.getByCondition("t_event", EntityService.getCondition().eq("name", name), "id"));
        assertEquals(2, saved.length());
        assertEquals(6, saved.getJSONObject(1).getInt("amount"));
        assertEquals(name, saved.getJSONObject(1).getString("name"));
        // The same query on the default data source finds nothing, which shows the rows were
        // written only to clickhouse.
        assertEquals(0, entityService.getByCondition("t_event", EntityService.getCondition().eq("name", name)).length());
    }

    @Test
    void remoteCallsReachTheServiceByName() {
        String service = "af-example";
        // Remote answers come back as JSON, with the payload under the data key.
        JSONObject one = entityService.remotePartialSave(service, "t_customer", new JSONObject().put("name", "r1"));
        String id = one.getJSONObject("data").getString("id");
        JSONArray batch = entityService.remotePartialSave(service, "t_customer",
                new JSONArray().put(new JSONObject().put("name", "r2")).put(new JSONObject().put("name", "r3"))).getJSONArray("data");
        assertEquals(2, batch.length());
        assertEquals("r1", entityService.remoteGetById(service, "t_customer", id).getJSONObject("data").getString("name"));
        JSONArray ids = new JSONArray().put(id).put(batch.getJSONObject(0).get("id"));
        assertEquals(2, entityService.remoteFindAllByIds(service, "t_customer", ids).getJSONArray("data").length());
        // Both counts come from the remote side and must match.
        long count = entityService.remoteGetCount(service, "t_customer").getJSONObject("data").getLong("count");
        assertEquals(count, entityService.remoteFindAll(service, "t_customer").getJSONArray("data").length());
        // Looking up by the key name r1 returns r1's id.
        JSONObject byKey = entityService.remoteSaveByKey(service, "t_customer", new JSONObject().put("name", "r1"), new JSONArray().put("name"));
        assertEquals(id, byKey.getJSONObject("data").getString("id"));
        // Deletes r1 and r2, then r3 on the next line, so the local count drops by 3. This shows
        // the remote calls reached the same database.
        assertEquals(2, entityService.remoteDeleteAllByIds(service, "t_customer", ids).getJSONObject("data").getInt("count"));
        assertEquals(1, entityService.remoteDelete(service, "t_customer", batch.getJSONObject(1).get("id")).getJSONObject("data").getInt("count"));
        assertEquals(count - 3, entityService.getCount("t_customer"));
    }
}
