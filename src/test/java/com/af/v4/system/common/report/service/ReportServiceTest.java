/*
 * Saves an order with items y and x and checks that orderReport renders the order id, the item
 * count and the item names. The expected text lists the names as x,y, the reverse of the order
 * they were saved in.
 */
package com.af.v4.system.common.report.service;

import com.af.v4.system.common.jpa.service.EntityService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReportServiceTest {

    @Autowired
    private ReportService reportService;

    @Autowired
    private EntityService entityService;

    @Test
    void reportRendersTheRowsOfItsSqlStep() throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject().put("name", "y")).put(new JSONObject().put("name", "x"));
        String id = entityService.partialSave("t_order", new JSONObject().put("name", "report").put("items", items)).getString("id");
        assertEquals("order " + id + ": 2 items x,y", reportService.run("orderReport", new JSONObject().put("orderId", id)));
    }
}
