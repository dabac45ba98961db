/*
 * Starts the Spring Boot app and saves an order together with two items through
 * EntityService.partialSave. It then reads the order back by id and the items by condition. It
 * runs the named SQL itemList and the report orderReport with the new id, and calls remoteGetCount
 * against af-example. Each result is printed, and the process exits with the code that
 * SpringApplication.exit returns after closing the context.
 */
package com.af.v4;

import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.report.service.ReportService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/** README 的示例：调用方的应用，保存、读取、执行命名SQL与报表，并调用一次远程服务（即自己） **/
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        EntityService entityService = context.getBean(EntityService.class);
        SqlService sqlService = context.getBean(SqlService.class);
        ReportService reportService = context.getBean(ReportService.class);

        JSONArray items = new JSONArray().put(new JSONObject().put("name", "apple").put("price", 3))
                .put(new JSONObject().put("name", "pear").put("price", 4));
        // The nested items array is saved in the same call as the order. The returned object
        // carries the generated id, which every later call uses.
        JSONObject saved = entityService.partialSave("t_order", new JSONObject().put("name", "example").put("amount", 7).put("items", items));
        Object id = saved.get("id");
        System.out.println("saved: " + saved);
        System.out.println("by id: " + entityService.getById("t_order", id));
        System.out.println("by condition: " + entityService.getByCondition("t_item", EntityService.getCondition().eq("order_id", id), "name"));
        System.out.println("named SQL: " + sqlService.query("itemList", new JSONObject().put("orderId", id)));
        System.out.println("report: " + reportService.run("orderReport", new JSONObject().put("orderId", id)));
        // The service name af-example is resolved to an address by the remote client, and the
        // class comment states that the target is this app itself.
        System.out.println("remote: " + entityService.remoteGetCount("af-example", "t_item"));
        System.exit(SpringApplication.exit(context));
    }
}
