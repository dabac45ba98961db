/*
 * Runs named SQL templates and raw SQL through SqlAction and returns the rows as JSON. A named
 * template is fetched from SqlMapper and evaluated by Expression against the caller's params plus
 * ENV and RESOURCE entries. The resulting SQL is then paged, executed, or wrapped into a
 * count-and-sum query. For full exports, concurrentQuerySQL splits the query into 10000-row pages
 * that run in parallel on the caller's data source through SqlNewTranService, and it reports
 * progress through LogicService. resolveSQL picks the SQL written for the current database type.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    /**
     * One word of Unicode letters, digits or underscores, used for each sum alias.
     */
    private static final Pattern SUM_NAME = Pattern.compile("(?U)\\w+");
    /**
     * Dotted names or numbers joined by + - * /, for example "a.price * qty". Parentheses and
     * function calls do not match.
     */
    private static final Pattern SUM_EXPRESSION = Pattern.compile("(?U)[\\w.]+(\\s*[-+*/]\\s*[\\w.]+)*");
    private final SqlMapper sqlMapper;
    private final SqlNewTranService sqlNewTranService;
    private final SqlAction sqlAction;
    private final ApplicationUtils applicationUtils;
    private final LogicService logicService;

    public SqlService(SqlMapper sqlMapper, SqlNewTranService sqlNewTranService, SqlAction sqlAction, ApplicationUtils applicationUtils,LogicService logicService) {
        this.sqlMapper = sqlMapper;
        this.sqlNewTranService = sqlNewTranService;
        this.sqlAction = sqlAction;
        this.applicationUtils = applicationUtils;
        this.logicService = logicService;
    }

    public String getSQL(String name, JSONObject params) {
        return getSQLByFile(name, params);
    }

    /**
     * 根据sql文件中记录的sql信息，查询数据
     *
     * @param name 文件名称
     * @param params 请求对象
     * @return Map对象
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        // sums may be a JSONArray of column names or a JSONObject of alias-to-expression pairs.
        // filterOutOrderBy ignores any other type.
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }
        //替换自定义的变量
        String sql = getSQLByFile(name, params);
        //过滤器数据
        sql = filterOutOrderBy(sql, sums);
        //执行获取数据的结果集
        JSONArray array = sqlAction.query(name, sql);
        // The wrapping query aggregates over all rows, so its single row holds count n and each
        // requested sum.
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, String str) {
        // A null or empty string is treated as no parameters.
        return queryTotal(name, StringUtils.isEmpty(str) ? new JSONObject() : new JSONObject(str));
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = getSQLByFile(name, params);
        return sqlAction.query(name, sql, pageNo, pageSize);
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        return query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return querySQL(name, sql, 1, pageSize);
    }

    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }


    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize,Integer totals,String userId,Integer taskId) {
        // 分页参数均为 -1 时，不使用三方件的分页，改为并发分片查询全部数据
        if (pageNo == -1 && pageSize == -1) {
            return concurrentQuerySQL(name,sql,totals,userId,taskId);
        } else {
            // 那就使用三方件的分页，返回指定条数的集合
            return  querySQL(name, sql,pageNo,pageSize);
        }
    }

    public JSONArray concurrentQuerySQL(String name,String sql,Integer totals,String userId,Integer taskId) {
        int pageSize = 10000;
        // Example: totals 25000 gives ceil(2.5) = 3 pages and a pool of 3 threads. With totals 0
        // there are no pages, a single-thread pool, and an empty result.
        int pageCount = (int) Math.ceil((double) totals / pageSize);
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(4, pageCount)));
        List<CompletableFuture<JSONArray>> futures = new ArrayList<>();
        // 创建一个原子变量来存储已完成的查询任务数量
        AtomicInteger completedCount = new AtomicInteger(0);
        // 将数据源设置到分片处理中，以便并发查询使用相同的数据源
        String dataSource = DynamicDataSource.getDataSource();
        for (int i = 0; i < pageCount; i++) {
            // Page numbers start at 1 for SqlNewTranService.
            final int pageNo = i + 1;
            // 定义一个CompletableFuture并使用supplyAsync异步执行查询任务，返回一个JSONArray对象
            futures.add(CompletableFuture.supplyAsync(() -> {
                try {
                    // 使用DynamicDataSource.withDataSource()设置数据源，并调用sqlNewTranService.action()方法进行查询
                    return DynamicDataSource.withDataSource(dataSource, () ->
                            sqlNewTranService.action(name, sql, pageNo, pageSize)
                    );
                } finally {
                    // 在任务完成后增加进度和广播进度消息
                    int completed = completedCount.incrementAndGet();
                    // 查询阶段的进度按50%计
                    double progress = (((double) completed / pageCount) * 50);
                    // 保留两位小数
                    progress = Math.ceil(progress * 100) / 100;
                    JSONObject progressJson = new JSONObject()
                            .put("taskid", taskId)
                            .put("progress", progress);
                    JSONArray userList = new JSONArray();
                    userList.put(userId);
                    JSONObject param = new JSONObject()
                            .put("userList", userList)
                            .put("event", String.valueOf(progressJson));
                    // 调用远程接口进行广播，广播失败不影响查询结果
                    try {
                        logicService.remoteRun("af-system", "sendMessage", String.valueOf(param));
                    } catch (Exception e) {
                        LOGGER.error("进度广播失败: ", e);
                    }
                }
            }, executor));
        }
        List<JSONArray> results;
        try {
            // 使用CompletableFuture.allOf()方法来等待所有任务完成，并使用stream和map对结果进行处理
            CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            // If any page threw, join raises a CompletionException here. The catch shuts the pool
            // down and rethrows.
            allOf.join(); // 等待所有查询任务完成
            // 拿到所有异步查询的结果，每个结果是一个jsonarray
            results = futures.stream()
                    .map(CompletableFuture::join)
                    .toList();
        } catch (Exception e) {
            LOGGER.error("查询失败: ", e);
            executor.shutdown();
            throw e;
        }
        JSONArray allData = new JSONArray();
        // 将每个异步查询的数据，添加到目标结果集里

        for (JSONArray result : results) {
            for (int i = 0; i < result.length(); i++) {
                allData.put(result.get(i));
            }
        }
        // 关闭线程池
        executor.shutdown();
        return allData;
    }

    public Integer exec(String name, JSONObject params) {
        String sql = getSQLByFile(name, params);
        // Returns whatever count SqlAction.exec reports for the statement.
        return execSQL(name, sql);
    }

    public Integer execSQL(String name, String sql) {
        return sqlAction.exec(name, sql);
    }

    /**
     * This modifies the caller's params: any existing ENV or RESOURCE keys are overwritten.
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        String source = resource.getSource();
        // 环境变量
        params.put("ENV", applicationUtils.getValues());
        // 配置文件参数
        params.put("RESOURCE", resource.getJsonParams());
        // 解析sql表达式，替换其中的变量
        return Expression.run(source, params.toMap()).toString();
    }

    /**
     * 过滤掉sql中的排序信息，重新生成对应的查询总数的sql
     *
     * @param source 源sql
     * @param sums 需要求和的字段
     * @return 过滤后的sql
     */
    private String filterOutOrderBy(String source, Object sums) {
        // Everything from the last "order by" onward, matched case-insensitively, is dropped.
        // Example: "select * from t order by id" becomes "select count(*) n, 1 placeholder from (
        // select * from t ) t_".
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }
        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            if (sums instanceof JSONArray) {
                JSONArray arraySums = (JSONArray) sums;
                for (int i = 0; i < arraySums.length(); i++) {
                    // Each array entry must be a String matching SUM_NAME. It is used both as the
                    // summed column and as its alias, as in "sum(amt) amt, ".
                    String name = checkSum((String) arraySums.get(i), SUM_NAME);
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject) {
                JSONObject objSums = (JSONObject) sums;
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = checkSum(keys.next(), SUM_NAME);
                    // The key is validated before its expression is read. The expression is summed
                    // under that key as its alias.
                    String value = checkSum(objSums.getString(name), SUM_EXPRESSION);
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        // idx is never -1 here, because a missing "order by" was replaced by the full length, so
        // the count clause is always appended.
        if (idx != -1) {
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }
        return sql.toString();
    }

    /**
     * 求和的字段名、表达式拼入 sql，只允许字段、数字及四则运算
     */
    private static String checkSum(String text, Pattern pattern) {
        // The whole text must match. Anything else fails with a 400 ServiceException before it is
        // concatenated into SQL.
        if (!pattern.matcher(text).matches()) {
            throw new ServiceException("求和字段不合法：" + text, 400);
        }
        return text;
    }

    /**
     * 获取当前使用的数据库方言名称
     * @return db
     */
    public String getDbTypeName(){
        // The name of the current data source's database type, used as the lookup key in
        // resolveSQL.
        return DynamicDataSource.getDbType().name();
    }

    /**
     * 传入当前数据库方言
     * {
     *     "mysql": "select now()",
     *     "oracle": "select sysdate from dual"
     * }
     * @param sqlList sql对象
     * @return sql
     */
    public String resolveSQL(JSONObject sqlList){
        String dbType = getDbTypeName();
        // The key lookup is case-sensitive. A missing key becomes null, which raises the exception
        // below.
        String sqlStr = sqlList.optString(dbType, null);
        if(sqlStr == null){
            throw new ServiceException("未找到符合数据源["+ dbType+"]的SQL");
        }
        return sqlStr;
    }
}
