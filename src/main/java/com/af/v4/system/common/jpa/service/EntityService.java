/*
 * Keeps per-data-source metadata about Hibernate-mapped entities and turns it into SQL strings
 * that SqlAction executes for reads, deletes and cascading saves. The metadata covers each
 * entity's table, id column, id strategy, version column, plain columns, collection and one-to-one
 * links, many-to-one inverses and subclass discriminators. init fills it at startup by walking
 * each data source's metamodel and then reading subclass.xml files. Each save enters partialSave,
 * which picks insert or update for every row, then recurses into linked rows,
 * discriminator-selected subclass tables and nested many-to-one objects. The static maps are keyed
 * by the data source name DynamicDataSource reports as current, so every lookup depends on which
 * data source is active. ClickHouse saves, SQL Server bulk copy and Feign remote calls are side
 * paths that skip the SQL builder.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.util.StrUtil;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.jpa.utils.Pair;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.Assigned;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction that rolls back on any Exception, checked ones
 * included, so a ServiceException thrown deep in a cascading save undoes the statements already
 * run in that transaction.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityService.class);

    /**
     * 每个key是一个数据源的名称，entity的metaMap信息
     */
    private static final Map<String, Map<String, Map<String, Object>>> META_MAP = new ConcurrentHashMap<>();

    /**
     * 继承后的子类
     */
    private static final Map<String, Map<String, String>> ENTITY_LIFT_MAP = new ConcurrentHashMap<>();

    /**
     * 配置的子类模块，用于加载各模块下的subclass.xml
     */
    private static Map<String, Map<String, String>> SUBCLASS_MODULE_MAP;

    /**
     * Supplies the SessionFactory whose metamodel feeds the metadata maps. It also supplies the
     * session whose JDBC connection rawJdbcUpdate and sqlserverBulkInsert use through doWork.
     */
    private final SessionPool sessionPool;

    /**
     * Runs every generated SQL string. The first argument of each call is a fixed
     * "EntityService@..." label naming the calling method.
     */
    private final SqlAction sqlAction;

    /**
     * Provides the list of subclass module names that loadSubclassMap reads.
     */
    private final DynamicDataSourceConfig dynamicDataSourceConfig;

    /**
     * Builds a RemoteEntityService client for the given service name in each remote method.
     */
    private final DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory;

    /**
     * Receives whole row arrays in partialSave when the current database type is ClickHouse,
     * bypassing the metadata-driven SQL.
     */
    private final ClickhouseService clickhouseService;

    public EntityService(SessionPool sessionPool, SqlAction sqlAction, DynamicDataSourceConfig dynamicDataSourceConfig,
                         DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory,
                         ClickhouseService clickhouseService) {
        this.sessionPool = sessionPool;
        this.sqlAction = sqlAction;
        this.dynamicDataSourceConfig = dynamicDataSourceConfig;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.clickhouseService = clickhouseService;
    }

    /**
     * Returns the module map built by loadSubclassMap. It is null until init has run, and each
     * loadSubclassMap call replaces it with a new map.
     */
    public static Map<String, Map<String, String>> getSubClassMap() {
        return SUBCLASS_MODULE_MAP;
    }

    /**
     * 获取当前数据源下的实体关系Map
     */
    public static Map<String, String> getEntityLiftMap() {
        // Keys the outer map by the current data source name. The first access for a name creates
        // its empty inner HashMap, so this never returns null, even for a data source that was
        // never loaded.
        String dataSourceName = DynamicDataSource.getDataSource();
        return ENTITY_LIFT_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
    }

    /**
     * 获取当前数据源下的元数据信息
     */
    public static Map<String, Map<String, Object>> getMetaMap() {
        // Creates the inner map lazily per data source, as getEntityLiftMap does. The inner map
        // holds one metadata map per entity name, filled by getMetaData.
        String dataSourceName = DynamicDataSource.getDataSource();
        return META_MAP.computeIfAbsent(dataSourceName, k -> new HashMap<>());
    }

    /**
     * Returns the parent entity recorded from subclass.xml, or null when the entity has no parent
     * in the current data source.
     */
    public static String getEntityLiftValueByKey(String entityName) {
        return getEntityLiftMap().get(entityName);
    }

    /**
     * Throws ServiceException with code 400, naming the data source and entity, instead of
     * returning null. The save path therefore calls it without null checks.
     */
    public static Map<String, Object> getMetaMapItemByKey(String entityName) {
        Map<String, Object> result = getMetaMap().get(entityName);
        if (result == null) {
            String dataSourceName = DynamicDataSource.getDataSource();
            throw new ServiceException("数据源[" + dataSourceName + "]的实体[" + entityName + "]不存在", 400);
        }
        return result;
    }

    private static void putEntityLiftValue(String key, String value) {
        getEntityLiftMap().put(key, value);
    }

    /**
     * 需要特殊处理，已适应多数据源
     */
    public static void putMetaMapItem(String key, Map<String, Object> value) {
        // Writes into the current data source's map, so it must run while the intended data source
        // is active, as loadMetaData arranges with withDataSource.
        getMetaMap().put(key, value);
    }

    public static Condition getCondition() {
        return Condition.build();
    }

    /**
     * loadSubclassMap must run first, because loadMetaData ends by iterating getSubClassMap, which
     * is null until loadSubclassMap assigns it.
     */
    @PostConstruct
    public void init() {
        loadSubclassMap();
        loadMetaData();
    }

    /**
     * Stringifies the id, doubles each single quote and wraps the result in quotes, so ab'c
     * becomes 'ab''c' and a numeric id is compared as a string literal. columns and the table name
     * go in unchanged. Returns only the first matching row, or null when none match.
     */
    public JSONObject getById(String columns, String entityName, Object id) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName")
                + " WHERE " + map.get("idName") + " = '" + String.valueOf(id).replace("'", "''") + "'";
        JSONArray result = sqlAction.queryAll("EntityService@getById", sql);
        if (result.isEmpty()) {
            return null;
        } else {
            return result.getJSONObject(0);
        }
    }

    /**
     * Converts id to a String before delegating, so the quoting in the main overload sees the same
     * text.
     */
    public JSONObject getById(String entityName, Object id) {
        return getById("*", entityName, String.valueOf(id));
    }

    /**
     * condition.getValue() supplies the whole WHERE text, and a non-null order is appended
     * verbatim after ORDER BY. An entity unknown to the current data source makes
     * getMetaMapItemByKey throw before any SQL runs.
     */
    public JSONArray getByCondition(String columns, String entityName, Condition condition, String order) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName")
                + " WHERE " + condition.getValue();
        if (order != null) {
            sql += " ORDER BY " + order;
        }
        return sqlAction.queryAll("EntityService@getByCondition", sql);
    }

    /**
     * The shorter overloads default columns to * and order to null, which means no ORDER BY
     * clause.
     */
    public JSONArray getByCondition(String columns, String entityName, Condition condition) {
        return getByCondition(columns, entityName, condition, null);
    }

    public JSONArray getByCondition(String entityName, Condition condition) {
        return getByCondition("*", entityName, condition, null);
    }

    public JSONArray getByCondition(String entityName, Condition condition, String order) {
        return getByCondition("*", entityName, condition, order);
    }

    /**
     * Uses the same quoted-id predicate as getById and returns the count sqlAction.exec reports;
     * zero means no row had that id.
     */
    public Integer delete(String entityName, Object id) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " = '"
                + String.valueOf(id).replace("'", "''") + "'";
        return sqlAction.exec("EntityService@Delete", sql);
    }

    /**
     * CommonTools.union turns the id array into the text placed inside IN ( ... ). Whether ids are
     * quoted depends on that helper.
     */
    public Integer deleteAllByIds(String entityName, JSONArray ids) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String idStr = CommonTools.union(ids);
        String sql = "DELETE FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN (" + idStr + " )";
        return sqlAction.exec("EntityService@deleteAllByIds", sql);
    }

    /**
     * Builds the IN list the same way as deleteAllByIds but selects the given columns instead of
     * deleting.
     */
    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);

        String idStr = CommonTools.union(ids);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName") + " WHERE " + map.get("idName") + " IN (" + idStr + " )";
        return sqlAction.queryAll("EntityService@findAllByIds", sql);
    }

    public JSONArray findAllByIds(String entityName, JSONArray ids) {
        return findAllByIds("*", entityName, ids);
    }

    /**
     * Aliases the count as count and reads it back as a Long; an empty result yields 0.
     */
    public Long getCount(String entityName) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);

        String sql = "SELECT COUNT(0) count FROM " + map.get("tableName");
        JSONArray result = sqlAction.queryAll("EntityService@getCount", sql);
        return !result.isEmpty() ? result.getJSONObject(0).getLong("count") : 0L;
    }

    /**
     * Has no WHERE clause, so every row of the mapped table is returned.
     */
    public JSONArray findAll(String columns, String entityName) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String sql = "SELECT " + columns + " FROM " + map.get("tableName");
        return sqlAction.queryAll("EntityService@findAll", sql);
    }

    public JSONArray findAll(String entityName) {
        return findAll("*", entityName);
    }

    /**
     * Turns keyArray into an equality condition on the row's own values, calling and() between
     * keys but not after the last. Only the id column is fetched. One match with isCover true
     * copies that id into row so partialSave updates it; with isCover false it throws 400. Two or
     * more matches throw 400 reporting the count. No match removes any id, so the save inserts.
     * isCover is unboxed and must not be null.
     */
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover) throws IOException, ClassNotFoundException {
        Condition condition = Condition.build();
        int keyArrayLength = keyArray.length();
        for (int i = 0; i < keyArrayLength; i++) {
            String keyName = keyArray.getString(i);
            condition = condition.eq(keyName, row.get(keyName));
            if (i < (keyArrayLength - 1)) {
                condition.and();
            }
        }
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String idName = map.get("idName").toString();

        JSONArray entityDataList = getByCondition(idName, entityName, condition);
        int entityDataLength = entityDataList.length();
        if (entityDataLength == 1) {
            if (isCover) {
                // 赋值id
                row.put(idName, entityDataList.getJSONObject(0).get(idName));
            } else {
                throw new ServiceException("实体[" + entityName + "]对应的数据已存在", 400);
            }
        } else if (entityDataLength > 1) {
            throw new ServiceException("实体[" + entityName + "]对应的数据条数有误，预期：1，实际：" + entityDataLength, 400);
        } else {
            // Dropping a caller-supplied id makes partialSave see no id and take its insert
            // branch.
            row.remove(idName);
        }

        return partialSave(entityName, row);
    }

    /**
     * Defaults isCover to true, so an existing match is overwritten rather than rejected.
     */
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray) throws IOException, ClassNotFoundException {
        return saveByKey(entityName, row, keyArray, true);
    }

    /**
     * Saves the row as a one-element array and returns the first id object the array overload
     * builds.
     */
    public JSONObject partialSave(String entityName, JSONObject row) throws IOException, ClassNotFoundException {
        return this.partialSave(entityName, new JSONArray().put(row)).getJSONObject(0);
    }

    /**
     * On ClickHouse the rows go straight to clickhouseService and an empty array is returned.
     * Otherwise an entity listed in the lift map is saved with a deep copy of its parent's
     * metadata, with the subclass's links, subclasses, inverses and inverse ids merged into the
     * copy, so the cached parent map stays unchanged. Each id becomes an object keyed by the id
     * property: ids 5 and 6 under idName id give [{"id":"5"},{"id":"6"}].
     */
    public JSONArray partialSave(String entityName, JSONArray rowArray) throws IOException, ClassNotFoundException {
        DbType dbType = DynamicDataSource.getDbType();
        JSONArray result;
        if (dbType == DbType.clickhouse) {
            result = new JSONArray();
            // clickhouse的唯一新增，并没有ids的概念，所以返回空即可
            clickhouseService.save(entityName, rowArray);
        } else {
            Map<String, Object> md;
            if (getEntityLiftMap().containsKey(entityName)) {
                String pEntityName = getEntityLiftValueByKey(entityName);

                // The HashMap cast satisfies deepClone's Serializable bound. getMetaData stores
                // every entity map as a HashMap, so the cast holds for loaded entities.
                md = deepClone((HashMap<String, Object>) getMetaMapItemByKey(pEntityName));
                // 将子类的关系叠加到父类上
                enchanceMetaData(md, entityName);
            } else {
                md = getMetaMapItemByKey(entityName);
            }

            List<Serializable> aid = partialSave(rowArray, md, null, null);
            result = new JSONArray(aid.size());
            aid.forEach(item -> {
                JSONObject obj = new JSONObject();
                obj.put((String) md.get("idName"), item.toString());
                result.put(obj);
            });
        }
        return result;
    }

    /**
     * Single-row form used when recursing into child links and nested many-to-one objects.
     */
    private void partialSave(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName) {
        JSONArray array = new JSONArray(1);
        array.put(row);

        partialSave(array, md, pIdValue, pEntityName);
    }

    /**
     * @param rowArray    待保存的数据
     * @param md          元数据
     * @param pIdValue    父表的id
     * @param pEntityName 父表的实体名
     */
    private List<Serializable> partialSave(JSONArray rowArray, Map<String, Object> md, Object pIdValue, String pEntityName) {
        // Saves rows in array order and appends each row's id to the result. The lookups below
        // assume md came from getMetaData, which stores idName, idType, columns and links for
        // every entity it keeps.
        List<Serializable> result = new ArrayList<>(rowArray.length());
        rowArray.forEach(item -> {
            JSONObject row = (JSONObject) item;

            Object idValue = null;
            String idName = (String) md.get("idName");
            ColumnTypeEnum idType = (ColumnTypeEnum) md.get("idType");
            if (row.has(idName)) {
                idValue = row.get(idName);
            }
            Map<String, Pair> columns = (Map<String, Pair>) md.get("columns");
            Map<String, Pair> links = (Map<String, Pair>) md.get("links");
            // 更新结果的影响行数
            int affectedRows;
            // 标记是不是新增操作
            boolean isInsert = false;
            // A missing or JSON-null id means insert. When an id is present, any generator other
            // than assigned means update. For an assigned id, hasRow probes the table: an existing
            // row is updated, otherwise the row is inserted with isInsert set.
            if (idValue == null || idValue == JSONObject.NULL) {
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns);
            } else if (IDTypeEnum.toType((String) md.get("idGenerator")) != IDTypeEnum.ID_ASSIGNED) {
                // 识别ID，分析TABLENAME，ID字段，ID类型
                affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
            } else if (hasRow((String) md.get("tableName"), (String) md.get("idColName"), idValue, idType)) {
                affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
            } else {
                isInsert = true;
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns);
            }
            // Zero affected rows ends the whole save with a 400 ServiceException, which also rolls
            // back the transaction. A versioned update whose version no longer matches produces
            // exactly this. doUpdate's -1 for an id-only row passes the check, so that row's links
            // are still processed.
            if (affectedRows == 0) {
                throw new ServiceException("修改数据失败，返回的影响行数为:" + affectedRows, 400);
            } else {
                // do child table
                idValue = row.get(idName); // guid会在doInsert中赋值
                if (isInsert) {
                    row.remove(idName); // 向下带的主键无用，先删掉
                }
                // Handles only keys that are links, meaning collections or one-to-ones. A link
                // with a JSON null value deletes only when the link name equals the linked entity
                // name. Any other value is saved recursively, with this row's id as the parent id.
                Iterator<String> itr = row.keys();
                while (itr.hasNext()) {
                    String attr = itr.next();
                    if (links.containsKey(attr)) {
                        if (row.has(attr)) {
                            // 判断row是否还在，如果被自保护过滤掉进入下一次循环
                            Pair pair = links.get(attr);
                            // pair.col is the linked entity's name here, because getMetaData
                            // stores links as Pair(linkEntity, foreignKey).
                            Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                            // Holds the current entity's own name. Children receive it as
                            // pEntityName so doInsert and doUpdate can find their foreign key in
                            // associations.
                            String cEntityName = (String) md.get("entityName");
                            if (row.isNull(attr)) {
                                if (pair.col.equals(attr)) {
                                    this.delete((String) cmd.get("tableName"), row.get(idName));
                                }
                            } else {
                                doSave(row, idValue, attr, cmd, cEntityName);
                            }
                        }
                    }
                }
            }
            // For an update this is the caller's id; for an insert it is the value doInsert put in
            // row.
            result.add((Serializable) idValue);
        });
        return result;
    }

    /**
     * A JSONArray value saves each element as a child row. Any other value is cast to JSONObject,
     * so a scalar link value throws ClassCastException.
     */
    private void doSave(JSONObject row, Object idValue, String attr, Map<String, Object> cmd, String pEntityName) {
        Object obj = row.get(attr);
        if (obj instanceof JSONArray) {
            JSONArray rows = row.getJSONArray(attr);
            for (int i = 0; i < rows.length(); i++) {
                partialSave(rows.getJSONObject(i), cmd, idValue, pEntityName);
            }
        } else {
            partialSave((JSONObject) obj, cmd, idValue, pEntityName);
        }
    }

    /**
     * Returns true when the probe yields at least one row. The id literal comes from
     * normalizeValue, so its form follows the id type.
     */
    private boolean hasRow(String tableName, String idColName, Object idValue, ColumnTypeEnum idType) {
        return !sqlAction.queryAll(EntityService.class.getSimpleName() + "@hasRow", "select 1 from " + tableName + " where " + idColName + "=" + normalizeValue(idValue, idType)).isEmpty();
    }

    /**
     * Returns -1 without touching the database when the row has a single key, normally the id. SET
     * order is foreign key, then version, then each row key that is a mapped column. Example: row
     * {id:7, name:"a", version:3}, with an integer version whose property and column are both
     * named version, gives UPDATE t SET version=4, name='a' WHERE id_col = 7 AND version = 3. A
     * versioned entity must send its current version; without it the WHERE compares with null and
     * matches nothing.
     */
    private int doUpdate(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName, Object idValue, ColumnTypeEnum idType, Map<String, Pair> columns) {
        if (row.keySet().size() == 1) {
            // 只有主键的数据不做处理
            return -1;
        }
        Object verValue = null;
        String verName = (String) md.get("verName");
        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }
        StringBuilder sb = new StringBuilder();
        String foreignkey = null;
        // Sets the foreign key only when the parent entity is listed directly in associations.
        // doInsert also accepts associations matched through hasParent.
        if (pEntityName != null) {
            // must have fk value
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            if (associations != null) {
                if (associations.containsKey(pEntityName)) {
                    Pair pair = associations.get(pEntityName);
                    foreignkey = pair.col;
                    sb.append(" ").append(foreignkey).append("=").append(normalizeValue(pIdValue, pair.type)).append(", ");
                }
            }
        }
        // normalizeVer supplies the new version: the submitted number plus one, or the current
        // time for a time-typed version.
        if (verName != null) {
            ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
            sb.append(" ").append(verName).append("=").append(normalizeVer(verValue, verType)).append(", ");
        }
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (!columns.containsKey(attr)) {
                continue;
            }
            // Keeps the foreign key and the version from being set twice when the row also carries
            // them as ordinary columns.
            if (attr.equals(foreignkey) || attr.equals(verName)) {
                // 外键已加入，不让赋值
                continue;
            }
            Pair pair = columns.get(attr);
            sb.append(" ").append(pair.col).append("=").append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }
        // Empty only when there is no foreign key, no version and no row key that maps to a
        // column. That case is logged and rejected.
        if (sb.isEmpty()) {
            LOGGER.error("提交的数据错误：{}", row);
            throw new RuntimeException("提交的数据错误：" + row);
        }
        // Every fragment ends in ", ", so the last two characters are cut.
        sb.delete(sb.length() - 2, sb.length()); // del last ","
        sb.insert(0, "UPDATE " + md.get("tableName") + " SET");
        sb.append(" WHERE ").append(md.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
        // Optimistic check: the row is updated only if its version column still holds the
        // submitted value.
        if (md.get("verName") != null) {
            ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
            sb.append(" AND ").append(md.get("verColName")).append(" = ").append(normalizeValue(verValue, verType));
        }

        int affectedRow = sqlAction.exec("EntityService@doUpdate", sb.toString());
        // special super class ext process
        if (md.containsKey("subclasses")) {
            // Tries subclasses in their registration order from subclass.xml. p.col names the row
            // property to read, and p.type is the comma-separated list it is matched against. A
            // null or missing value stops the search. Otherwise the first list containing the
            // value wins, so "A,B" accepts A via "A," and B via ",B".
            Map<String, SubClasses> subclasses = (LinkedHashMap<String, SubClasses>) md.get("subclasses");
            // loop for subclasses
            for (String sentity : subclasses.keySet()) {
                SubClasses p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    // 鉴别字段为空，结束处理
                    break;
                }
                String dv = row.getString(p.col);
                String pTypeStr = p.type;
                // check disc = dv in any position
                if (pTypeStr.equals(dv) || pTypeStr.contains(dv + ",") || pTypeStr.contains("," + dv)) {
                    // Sends only the subclass columns present in row, apart from its id, to the
                    // subclass table, keyed by the same id as the parent row.
                    StringBuilder buf = new StringBuilder();
                    Map<String, Object> smd = getMetaMapItemByKey(sentity);
                    String keyAttr = (String) smd.get("idName");

                    for (String attr : ((Map<String, Pair>) smd.get("columns")).keySet()) {
                        if (attr.equals(keyAttr)) {
                            continue;
                        }
                        if (row.has(attr)) {
                            Pair a = ((Map<String, Pair>) smd.get("columns")).get(attr);
                            buf.append(a.col).append("=").append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
                        }
                    }

                    // 未提交子类字段时，不更新子表
                    if (!buf.isEmpty()) {
                        // Skips the subclass UPDATE entirely when no subclass column was
                        // submitted.
                        buf.delete(buf.length() - 2, buf.length());
                        buf.insert(0, "UPDATE " + smd.get("tableName") + " SET ");
                        buf.append(" WHERE ").append(smd.get("idColName")).append(" = ").append(normalizeValue(idValue, idType));
                        sqlAction.exec("EntityService@doUpdate-child", buf.toString());
                    }
                    // Saves links declared on the subclass but not on the parent, using
                    // partialSave's null-delete and recursive-save rules. Links the parent
                    // metadata also has are skipped here because partialSave's own link loop
                    // covers them.
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (!pLinks.containsKey(attr) && links.containsKey(attr) && row.has(attr)) {
                            Pair pair = links.get(attr);
                            Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                            String cEntityName = (String) smd.get("entityName");
                            if (row.isNull(attr)) {
                                if (pair.col.equals(attr)) {
                                    this.delete((String) cmd.get("tableName"), idValue);
                                }
                            } else {
                                doSave(row, idValue, attr, cmd, cEntityName);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Runs after the subclass work, so nested many-to-one objects are saved only once the row
        // itself is written.
        handleInverses(row, md);

        return affectedRow;
    }

    /**
     * Saves each many-to-one property whose value is a JSON object as its own entity with no
     * parent context, using the usual insert-or-update rules. Null, missing and scalar values are
     * skipped. The inverses map must exist, which loadMetaData ensures for every entity it stored.
     */
    private void handleInverses(JSONObject row, Map<String, Object> md) {
        // check inverse
        HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
        for (String inverse : inverses.keySet()) {
            if (row.isNull(inverse)) {
                continue;
            }
            Object arow = row.get(inverse);
            if (arow instanceof JSONObject) {
                Map<String, Object> amd = getMetaMapItemByKey(inverses.get(inverse));
                partialSave((JSONObject) arow, amd, null, null);
            }
        }
    }

    /**
     * Builds column names and value literals in two parallel builders, in this order: parent
     * foreign keys, version, mapped row columns, id by strategy, many-to-one keys. Example: a GUID
     * id column id, a property name mapped to column name, row {name:"x"}, no parent and no
     * version: INSERT INTO t (name, id) VALUES ('x', '<32 hex chars>'). The id is then written
     * back into row for partialSave.
     */
    private int doInsert(JSONObject row, Map<String, Object> md, Object pIdValue, String pEntityName, String idName, ColumnTypeEnum idType, Map<String, Pair> columns) {
        Object verValue = null;
        String verName = (String) md.get("verName");

        if (verName != null) {
            if (row.has(verName)) {
                verValue = row.get(verName);
            }
        }

        String idColName = (String) md.get("idColName");
        StringBuilder sbCols = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        String foreignkey = null;

        // Adds the parent id under the column of every association whose key is the parent entity
        // or passes hasParent. The indexOf test stops a column shared by several associations from
        // being listed twice.
        if (pEntityName != null) {
            // must have fk value
            HashMap<String, Pair> associations = (HashMap<String, Pair>) md.get("associations");
            if (associations != null) {
                for (String ass : associations.keySet()) {
                    if (ass.equals(pEntityName) || hasParent(ass, pEntityName)) {
                        Pair pair = associations.get(ass);
                        foreignkey = pair.col;
                        if (sbCols.indexOf(foreignkey + ",") == -1) {
                            sbCols.append(foreignkey).append(", ");
                            sbValues.append(normalizeValue(pIdValue, pair.type)).append(", ");
                        }
                    }
                }
            }
        }

        // Starts a new row at version 1 when none is submitted, otherwise at the submitted value
        // plus one. Time versions get the current time.
        if (verName != null) {
            sbCols.append(verName).append(", ");
            ColumnTypeEnum verType = (ColumnTypeEnum) md.get("verType");
            sbValues.append(normalizeVer(verValue, verType)).append(", ");
        }

        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (!columns.containsKey(attr)) {
                continue;
            }
            if (attr.equals(foreignkey) || attr.equals(verName)) {
                // 外键已加入，不让赋值
                continue;
            }
            Pair pair = columns.get(attr);
            sbCols.append(pair.col).append(", ");
            sbValues.append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
        }

        String idStrategy = (String) md.get("idGenerator");
        IDTypeEnum idTypeEnum = IDTypeEnum.toType(idStrategy);
        switch (idTypeEnum) {
            // Takes 32 hex characters from a random UUID with the dashes removed and inserts them
            // as a quoted string literal.
            case ID_GUID -> {
                sbCols.append(idColName).append(", ");
                String guid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(guid).append("', ");
                row.put(idName, guid);
            }
            case ID_SEQ -> {
                sbCols.append(idColName).append(", ");
                // Takes a fresh value from the sequence named in metadata for each insert.
                String aid = getLastSeqId((String) md.get("sequence"));
                sbValues.append(aid).append(", ");
                row.put(idName, aid);
            }
            case ID_ASSIGNED -> {
                sbCols.append(idColName).append(", ");
                // Inserts the caller's own id as it is and leaves it in row.
                sbValues.append(normalizeValue(row.get(idName), idType)).append(", ");
                row.put(idName, row.get(idName));
            }
            case ID_FOREIGNER -> {
                sbCols.append(idColName).append(", ");
                // Reuses the parent id passed down from the enclosing save as this row's id.
                String aid = normalizeValue(pIdValue, idType);
                sbValues.append(aid).append(", ");
                row.put(idName, aid);
            }
            // Other strategies, identity in particular, leave the id column out so the database
            // generates it.
            default -> {
            }
        }

        // check if "inverses" property exist
        if (md.containsKey("inverses")) {
            // For a JSON object value, the object's field named by the referenced key column is
            // stored under a column named after the property. For a scalar value, the value itself
            // is the key and goes under that key column.
            HashMap<String, String> inverses = (HashMap<String, String>) md.get("inverses");
            HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md.get("inverseid");
            // loop for inverses
            for (String inverse : inverses.keySet()) {
                if (row.isNull(inverse)) {
                    continue;
                }
                Object arow = row.get(inverse);
                if (arow instanceof JSONObject json) {
                    sbCols.append(inverse).append(", ");
                    Pair pair = inversesid.get(inverse);
                    arow = json.get(pair.col);
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                } else {
                    Pair pair = inversesid.get(inverse);
                    sbCols.append(pair.col).append(", ");
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
            }
        }

        // Trims the trailing ", " from both builders before wrapping them. With no columns at all
        // the trim fails, so an insert needs at least one value.
        sbCols.delete(sbCols.length() - 2, sbCols.length());
        sbCols.insert(0, "INSERT INTO " + md.get("tableName") + " (");

        sbValues.delete(sbValues.length() - 2, sbValues.length());
        sbCols.append(") VALUES (");
        sbCols.append(sbValues);
        sbCols.append(")");
        final int affectedRows;
        // Identity ids are unknown until the insert runs, so this path executes through JDBC with
        // generated keys and stores the returned key as a string in row. The tuple holds the row
        // count first and the key second.
        if (idTypeEnum == IDTypeEnum.ID_AUTO) {
            Tuple tuple;
            try {
                tuple = rawJdbcUpdate(sbCols.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            row.put(idName, tuple.get(1).toString());
            affectedRows = (Integer) tuple.get(0);
        } else {
            affectedRows = sqlAction.exec("EntityService@doInsert", sbCols.toString());
        }

        // special super class ext process
        if (md.containsKey("subclasses")) {
            // Picks the subclass the same way as doUpdate. The matched subclass table receives, in
            // order: its key column set to the new row's id, submitted subclass columns except the
            // parent foreign key, many-to-one keys from inverseid, and the parent id for each
            // association column the subclass also maps. Subclass-only links are saved after the
            // insert.
            Map<String, SubClasses> subclasses = (LinkedHashMap<String, SubClasses>) md.get("subclasses");

            // loop for subclasses
            for (String sentity : subclasses.keySet()) {
                SubClasses p = subclasses.get(sentity);
                if (row.isNull(p.col)) {
                    // 鉴别字段为空，结束处理
                    break;
                }
                String dv = row.getString(p.col);
                String pTypeStr = p.type;
                // check disc = dv in any position
                if (pTypeStr.equals(dv) || pTypeStr.contains(dv + ",") || pTypeStr.contains("," + dv)) {
                    StringBuilder fields = new StringBuilder();
                    StringBuilder vals = new StringBuilder();
                    Map<String, Object> smd = getMetaMapItemByKey(sentity);
                    String keyCol = (String) smd.get("idColName");
                    fields.append(keyCol).append(", ");
                    vals.append(normalizeValue(row.get(idName), idType)).append(", ");
                    Map<String, Pair> attrs = (Map<String, Pair>) smd.get("columns");
                    for (String attr : attrs.keySet()) {
                        if (row.has(attr)) {
                            Pair a = attrs.get(attr);
                            if (!a.col.equals(foreignkey)) {
                                fields.append(a.col).append(", ");
                                vals.append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
                            }
                        }
                    }

                    if (smd.containsKey("inverseid")) {
                        Map<String, Pair> lookup = (Map<String, Pair>) smd.get("inverseid");
                        for (String property : lookup.keySet()) {
                            if (row.has(property) && !row.isNull(property)) {
                                Object obj = row.get(property);

                                Pair pair = lookup.get(property);
                                // A nested object supplies its key only if it has a non-null field
                                // named by the key column; otherwise the column is left out.
                                if (obj instanceof JSONObject record) {
                                    if (record.has(pair.col) && !record.isNull(pair.col)) {
                                        fields.append(pair.col).append(", ");
                                        vals.append(normalizeValue(record.get(pair.col), pair.type)).append(", ");
                                    }
                                } else {
                                    fields.append(pair.col).append(", ");
                                    vals.append(normalizeValue(row.get(property), pair.type)).append(", ");
                                }
                            }
                        }
                    }

                    Map<String, Pair> associations = (Map<String, Pair>) md.get("associations");
                    if (associations != null) {
                        for (String ass : associations.keySet()) {
                            Pair pair = associations.get(ass);
                            foreignkey = pair.col;
                            // Adds the parent id only for a nested save, and only once per column
                            // even when several associations share that column.
                            if (attrs.containsKey(foreignkey)) {
                                if (pIdValue != null) {
                                    if (fields.indexOf(foreignkey + ", ") == -1) {
                                        fields.append(foreignkey).append(", ");
                                        vals.append(normalizeValue(pIdValue, pair.type)).append(", ");
                                    }
                                }
                            }
                        }
                    }

                    // Never empty here, because the key column is always added first.
                    fields.delete(fields.length() - 2, fields.length());
                    vals.delete(vals.length() - 2, vals.length());
                    fields.insert(0, "INSERT INTO " + smd.get("tableName") + " (");
                    fields.append(") VALUES (");
                    fields.append(vals);
                    fields.append(")");

                    sqlAction.exec("EntityService@doInsert-child", fields.toString());
                    // do child
                    HashMap<String, Pair> links = (HashMap<String, Pair>) smd.get("links");
                    HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md.get("links");
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        if (!pLinks.containsKey(attr) && links.containsKey(attr) && row.has(attr)) {
                            //判断row是否还在，如果被自保护过滤掉进入下一次循环
                            Pair pair = links.get(attr);
                            Map<String, Object> cmd = getMetaMapItemByKey(pair.col);
                            String cEntityName = (String) smd.get("entityName");

                            if (row.isNull(attr)) {
                                if (pair.col.equals(attr)) {
                                    this.delete((String) cmd.get("tableName"), row.get(idName));
                                }
                            } else {
                                doSave(row, row.get(idName), attr, cmd, cEntityName);
                            }
                        }
                    }

                    break;
                }
            }
        }
        // Saves nested many-to-one objects, as in doUpdate, after the row and any subclass row
        // exist.
        handleInverses(row, md);
        return affectedRows;
    }

    /**
     * Returns true whenever entity has any entry in the current data source's lift map, and false
     * otherwise. In doInsert an association keyed by a registered subclass therefore always
     * matches.
     */
    private boolean hasParent(String entity, String pEntityName) {
        if (getEntityLiftMap().containsKey(entity)) {
            return true;
        }
        while (getEntityLiftMap().containsKey(entity)) {
            String pEntity = getEntityLiftValueByKey(entity);
            if (pEntity.equals(pEntityName)) {
                return true;
            }
            entity = pEntity;
        }
        return false;
    }

    /**
     * AtomicReference carries the result out of the doWork lambda, which cannot assign a local
     * variable. The statement runs on the session's own JDBC connection and requests generated
     * keys; the first key is read as a long and stringified. When no row is affected the reference
     * stays unset and null is returned.
     */
    private Tuple rawJdbcUpdate(String sql) {
        // autoId 新增数据时使用原声jdbc操作，获取新增数据的id
        AtomicReference<Tuple> tuple = new AtomicReference<>();
        sessionPool.getSession().doWork(connection -> {
            LOGGER.info("执行原生SQL：{\n{}\n}", sql);
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

            int affectedRows = statement.executeUpdate();
            if (affectedRows != 0) {
                ResultSet rs = statement.getGeneratedKeys();
                if (rs.next()) {
                    String idValue = String.valueOf(rs.getLong(1));
                    tuple.set(new Tuple(affectedRows, idValue));
                } else {
                    throw new RuntimeException("得到插入记录id失败。");
                }
            }
        });
        return tuple.get();
    }

    /**
     * PostgreSQL uses nextval('seq'); every other type uses the seq.nextval FROM dual form. The
     * value is read through the newid alias as a string, and each call consumes one sequence
     * number.
     */
    private String getLastSeqId(String seq) {
        DbType dbType = DynamicDataSource.getDbType();
        String sql;
        if (dbType == DbType.postgresql) {
            sql = "SELECT nextval('" + seq + "') newid";
        } else {
            sql = "select " + seq + ".nextval newid from dual";
        }

        return sqlAction.queryAll("EntityService@getLastSeqId", sql).getJSONObject(0).get("newid").toString();
    }

    /**
     * Time versions ignore the submitted value: Oracle gets current_timestamp, other databases get
     * the JVM's current time as a quoted yyyy-MM-dd HH:mm:ss string. Numeric versions start at 1
     * when absent and otherwise add one, so "3" becomes 4. A non-integer value throws
     * NumberFormatException.
     */
    private String normalizeVer(Object verValue, ColumnTypeEnum verType) {
        DbType dbType = DynamicDataSource.getDbType();

        if (verType == ColumnTypeEnum.COL_TIME) {
            if (dbType == DbType.oracle) {
                return "current_timestamp";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "'" + sdf.format(new Date()) + "'";
        } else if (verValue == null) {
            return "1";
        } else {
            return String.valueOf(Integer.parseInt(String.valueOf(verValue)) + 1);
        }
    }

    /**
     * Renders a value as a SQL literal for its column type and the current database. null always
     * becomes the keyword null. text has each single quote doubled, so strings, dates and times
     * such as ab'c render as 'ab''c'. Types without a case throw ServiceException 506.
     */
    private String normalizeValue(Object value, ColumnTypeEnum valType) {
        if (value == null) {
            return "null";
        }
        DbType dbType = DynamicDataSource.getDbType();
        // 字符串字面量中的单引号需转义
        String text = String.valueOf(value).replace("'", "''");
        switch (valType) {
            case COL_STRING -> {
                return "'" + text + "'";
            }
            case COL_INTEGER, COL_DOUBLE, COL_LONG, COL_DECIMAL -> {
                // Turns an empty string for a numeric column into null. Other values are trimmed
                // and parsed as BigDecimal, so " 1E3 " renders as 1000, and non-numeric text
                // throws NumberFormatException before any SQL is built.
                if ("".equals(value)) {
                    return "null";
                }
                // 数值按数字解析，非数字的文本不进入 SQL
                return new BigDecimal(String.valueOf(value).trim()).toPlainString();
            }
            case COL_BOOLEAN -> {
                // Oracle stores 'Y' or 'N' and casts the value to Boolean, so a Byte or Integer
                // there throws ClassCastException. Elsewhere Byte and Integer pass through
                // unchanged and a Boolean maps to 1 or 0.
                if (dbType == DbType.oracle) {
                    return "'" + ((Boolean) value ? "Y" : "N") + "'";
                }

                if (value instanceof Byte) {
                    return value.toString();
                }
                if (value instanceof Integer) {
                    return value.toString();
                }

                return ((Boolean) value ? "1" : "0");
            }
            case COL_DATE -> {
                // Oracle keeps only the first 10 characters, the date part, and parses them as
                // YYYY-MM-DD; other databases receive the quoted text.
                if (dbType == DbType.oracle) {
                    return "TO_DATE(SUBSTR('" + text + "', 1, 10), 'YYYY-MM-DD')";
                } else {
                    return "'" + text + "'";
                }
            }
            case COL_TIME -> {
                // Oracle parses the text with the YYYY-MM-DD HH24:MI:SS mask, so the value must
                // have that shape.
                if (dbType == DbType.oracle) {
                    return "TO_TIMESTAMP('" + text + "', 'YYYY-MM-DD HH24:MI:SS')";
                } else {
                    return "'" + text + "'";
                }
            }
            case COL_CLOB -> {
                // Cuts the raw value into 2000-character pieces, escapes each, wraps it in TO_CLOB
                // and joins the pieces with ||; 4500 characters give pieces of 2000, 2000 and 500.
                // Escaping after splitting keeps a doubled quote from straddling two pieces. The
                // final trim removes the last ||.
                if (dbType == DbType.oracle) {
                    StringBuilder sql = new StringBuilder();
                    String[] parts = StrUtil.split(value.toString(), 2000);
                    for (String part : parts) {
                        sql.append("TO_CLOB('").append(part.replace("'", "''")).append("')||");
                    }
                    int length = sql.length();
                    sql.delete(length - 2, length);

                    return sql.toString();
                } else {
                    return "'" + text + "'";
                }
            }
            default -> {
            }
        }
        throw new ServiceException("传递数据类型出错", 506);
    }

    /**
     * Loads rows through the SQL Server bulk copy API. A CachedRowSet takes the table's shape, and
     * each JSON row is appended with the id column and the mapped properties. Each key is used
     * both to read the JSON row and as the row set's column label. Missing values fall back to 0,
     * an empty string, false or the current time; types without a case stay unset.
     */
    public void sqlserverBulkInsert(String entityName, JSONArray rowArray) {
        Map<String, Object> map = getMetaMapItemByKey(entityName);
        String tableName = map.get("tableName").toString();
        String idColName = map.get("idColName").toString();
        ColumnTypeEnum typeEnum = (ColumnTypeEnum) map.get("idType");
        Map<String, Pair> normalColumns = (Map<String, Pair>) map.get("columns");
        Map<String, Pair> allColumns = new HashMap<>(normalColumns.size() + 1);
        allColumns.put(idColName, new Pair(idColName, typeEnum));
        allColumns.putAll((Map<String, Pair>) map.get("columns"));

        sessionPool.getSession().doWork(connection -> {
            // WHERE 1 = 0 returns no rows but full column metadata, which populate copies into the
            // row set.
            PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0");
            try (ResultSet rs = statement.executeQuery();
                 CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();) {
                crs.populate(rs);
                for (Object rowItem : rowArray) {
                    JSONObject params = (JSONObject) rowItem;

                    crs.moveToInsertRow();
                    for (Map.Entry<String, Pair> entry : allColumns.entrySet()) {
                        String key = entry.getKey();
                        Object value = params.opt(key);
                        Pair pair = entry.getValue();
                        ColumnTypeEnum columnTypeEnum = pair.type;
                        switch (columnTypeEnum) {
                            case COL_INTEGER -> crs.updateInt(key, Integer.parseInt(value == null ? "0" : value.toString()));
                            case COL_LONG -> crs.updateLong(key, Long.parseLong(value == null ? "0" : value.toString()));
                            case COL_DOUBLE -> crs.updateDouble(key, Double.parseDouble(value == null ? "0" : value.toString()));
                            case COL_STRING -> crs.updateString(key, value == null ? "" : value.toString());
                            case COL_DATE ->
                                    crs.updateDate(key, (value == null ? DateTime.now() : DateUtil.parse(value.toString())).toSqlDate());
                            case COL_TIME ->
                                    crs.updateTimestamp(key, new Timestamp((value == null ? DateTime.now() : DateUtil.parse(value.toString())).toSqlDate().getTime()));
                            case COL_BOOLEAN ->
                                    crs.updateBoolean(key, Boolean.parseBoolean(value == null ? "false" : value.toString()));
                            case COL_DECIMAL ->
                                    crs.updateBigDecimal(key, new BigDecimal(value == null ? "0" : value.toString()));
                            default -> {
                            }
                        }
                    }
                    crs.insertRow();
                    crs.moveToCurrentRow();
                }

                // Keeps supplied identity values, sends 8000 rows per batch and has the bulk copy
                // run each batch in its own internal transaction.
                SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                copyOptions.setKeepIdentity(true);
                copyOptions.setBatchSize(8000);
                copyOptions.setUseInternalTransaction(true);

                // The bulk copy opens its own connection from the current data source's URL, with
                // the credentials appended as properties, so it runs outside the session's
                // transaction.
                AfDataSourceConfig dataSource = DynamicDataSource.getWrapper().getConfig();
                String jdbcUrl = dataSource.getUrl();
                if (!jdbcUrl.endsWith(";")) {
                    jdbcUrl += ";";
                }
                jdbcUrl += "username=" + dataSource.getUsername() + ";password=" + dataSource.getPassword() + ";";
                try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(jdbcUrl);) {
                    bulkCopy.setBulkCopyOptions(copyOptions);
                    bulkCopy.setDestinationTableName(tableName);
                    bulkCopy.writeToServer(crs);
                }
            }
        });
    }

    /**
     * Maps each configured module name to a one-entry map {name: module}. With nothing configured
     * the map is empty, and loadMetaData then reads only the root file.
     */
    public void loadSubclassMap() {
        SUBCLASS_MODULE_MAP = new LinkedHashMap<>();

        List<String> subClassList = dynamicDataSourceConfig.getSubClass();
        if (subClassList != null) {
            for (String name : subClassList) {
                Map<String, String> module = new HashMap<>(1);
                module.put("name", name);
                SUBCLASS_MODULE_MAP.put(name, module);
            }
        }
    }

    /**
     * loadmeta data,need to process how ot add subclasses mete info
     */
    public void loadMetaData() {
        // For each data source, the first pass builds metadata for every entity; getMetaData
        // recurses into collection targets and records associations on them. The second pass adds
        // many-to-one properties as inverses and inverseid. It must come second because it reads
        // the target's id type from stored metadata. Subclass files are read after the loop, so
        // their entries go into the maps of whichever data source is current at that point.
        Set<String> dataSourceNameList = DynamicDataSource.getDataSourceMap().keySet();
        for (String dataSource : dataSourceNameList) {
            DynamicDataSource.withDataSource(dataSource, () -> {
                Map<String, ClassMetadata> map = getStringClassMetadataMap();
                for (String entityName : map.keySet()) {
                    // 收集各实体的表、主键、字段及关联信息
                    getMetaData(entityName);
                }
                // 收集多对一关系
                for (String entityName : map.keySet()) {
                    Map<String, Object> hash = getMetaMap().get(entityName);
                    // Entities for which getMetaData returned null were never stored and get no
                    // inverse maps.
                    if (hash == null) {
                        // getMetaData 已跳过的实体
                        continue;
                    }
                    ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);
                    HashMap<String, String> inverses = new HashMap<>(16);
                    hash.put("inverses", inverses);
                    HashMap<String, Pair> inverseMap = new HashMap<>(16);
                    hash.put("inverseid", inverseMap);
                    for (String property : cmd.getPropertyNames()) {
                        Type type = cmd.getPropertyType(property);
                        if (type instanceof ManyToOneType mto) {
                            String linkedEntity = mto.getAssociatedEntityName();
                            // Uses the first key column of the target entity's persister as the
                            // column stored in inverseid.
                            String colName = mto.getAssociatedJoinable(sessionPool.getSessionFactory()).getKeyColumnNames()[0];
                            inverses.put(property, linkedEntity);
                            inverseMap.put(property, new Pair(colName, (ColumnTypeEnum) getMetaMapItemByKey(linkedEntity).get("idType")));
                        }
                    }
                }
            });
        }

        SAXReader reader = new SAXReader();
        // Reads the root subclass.xml first, then one file per module.
        IOTools.getStream("subclass.xml", (stream) -> {
            loadSubclass(reader, stream);
        });

        Map<String, Map<String, String>> maps = getSubClassMap();
        for (String moduleName : maps.keySet()) {

            // An empty module name resolves to /subclass.xml and a name mod to /mod/subclass.xml.
            // A missing module file is only logged.
            if (!"".equals(moduleName)) {
                moduleName = moduleName + "/";
            }
            String finalModuleName = moduleName;
            IOTools.getStream("/" + finalModuleName + "subclass.xml", (stream) -> {
                loadSubclass(reader, stream);
            }, (notFindPath) -> {
                LOGGER.info("{}模块下无subclass.xml文件", finalModuleName);
            });
        }
    }

    /**
     * Maps each entity name to its persister in metamodel order. The cast assumes every persister
     * extends AbstractEntityPersister, which also serves as the ClassMetadata.
     */
    private Map<String, ClassMetadata> getStringClassMetadataMap() {
        MetamodelImplementor metaModelImpl = sessionPool.getSessionFactory().getMetamodel();
        Map<String, EntityPersister> entityPersisterMap = metaModelImpl.entityPersisters();
        Collection<EntityPersister> val = entityPersisterMap.values();
        Map<String, ClassMetadata> map = new LinkedHashMap<>(val.size());
        for (EntityPersister ep : val) {
            AbstractEntityPersister aep = (AbstractEntityPersister) ep;
            map.put(aep.getEntityName(), aep);
        }
        return map;
    }

    /**
     * Each <entity> element must carry the name, parentEntity, discProperty and discriminator
     * attributes; otherwise attribute() returns null and getValue fails. Entries whose parent has
     * no metadata in the current data source are ignored. A matched entry is added to the parent's
     * subclasses map and recorded in the lift map as child to parent; a repeated entity name
     * replaces the earlier entry. Parse errors abort loading as a RuntimeException.
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        try {
            Document document = reader.read(input);
            Element root = document.getRootElement();
            Iterator<Element> it = root.elementIterator("entity");
            while (it.hasNext()) {
                Element elm = it.next();
                String entityName = elm.attribute("name").getValue();
                String parentEntity = elm.attribute("parentEntity").getValue();
                String discProperty = elm.attribute("discProperty").getValue();
                String discriminator = elm.attribute("discriminator").getValue();
                if (getMetaMap().containsKey(parentEntity)) {
                    Map<String, Object> em = getMetaMapItemByKey(parentEntity);
                    Map<String, SubClasses> subclasses;
                    if (em.containsKey("subclasses")) {
                        subclasses = (LinkedHashMap<String, SubClasses>) em.get("subclasses");
                    } else {
                        subclasses = new LinkedHashMap<>();
                        em.put("subclasses", subclasses);
                    }
                    subclasses.put(entityName, new SubClasses(discProperty, discriminator));
                    putEntityLiftValue(entityName, parentEntity);
                }
            }
        } catch (DocumentException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the cached map when present. Otherwise builds one with entityName, tableName,
     * idName, idColName, idType and idGenerator, plus sequence for sequence ids, verName,
     * verColName and verType for versioned entities, and columns, links, onetoone and onetomany.
     * Collection owners add associations to the linked entity's map. An entity without an
     * identifier property is logged and skipped with null. The map is stored only at the end.
     */
    private Map<String, Object> getMetaData(String entityName) {
        if (getMetaMap().containsKey(entityName)) {
            return getMetaMapItemByKey(entityName);
        }
        Map<String, Object> map = new HashMap<>(12);
        map.put("entityName", entityName);
        ClassMetadata cmd = sessionPool.getSessionFactory().getClassMetadata(entityName);

        AbstractEntityPersister aep = (AbstractEntityPersister) cmd;
        map.put("tableName", aep.getTableName());

        String attr = cmd.getIdentifierPropertyName();
        if (attr == null) {
            LOGGER.warn("停止处理【{}】的映射，可能含有不支持的映射结构", entityName);
            return null;
        }
        map.put("idName", attr);

        String idColName = aep.getPropertyColumnNames(attr)[0];
        map.put("idColName", idColName);

        ColumnTypeEnum idType = ColumnTypeEnum.toType(cmd.getIdentifierType().getName());
        map.put("idType", idType);

        // Maps the generator class to a strategy: the three UUID-style generators to GUID,
        // sequence style to SEQ with its rendered physical name kept, identity to AUTO, and
        // assigned and foreign to their own kinds. Any other generator throws and stops startup.
        IdentifierGenerator idg = aep.getIdentifierGenerator();

        if ((idg instanceof GUIDGenerator) || (idg instanceof UUIDGenerator) || (idg instanceof UUIDHexGenerator)) {
            map.put("idGenerator", IDTypeEnum.ID_GUID.getValue());
        } else if (idg instanceof SequenceStyleGenerator generator) {
            String name = generator.getDatabaseStructure().getPhysicalName().render();
            map.put("sequence", name);
            map.put("idGenerator", IDTypeEnum.ID_SEQ.getValue());
        } else if (idg instanceof IdentityGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_AUTO.getValue());
        } else if (idg instanceof Assigned) {
            map.put("idGenerator", IDTypeEnum.ID_ASSIGNED.getValue());
        } else if (idg instanceof ForeignGenerator) {
            map.put("idGenerator", IDTypeEnum.ID_FOREIGNER.getValue());
        } else {
            throw new RuntimeException("Unsupported id generator strategy:" + idg.getClass().getName());
        }

        if (cmd.isVersioned()) {
            // verName is null or version coulumn name
            attr = cmd.getPropertyNames()[cmd.getVersionProperty()];
            // Finds the version property by its index among the property names. Its column and
            // type are kept beside it for doUpdate's WHERE check and for normalizeVer.
            map.put("verName", attr);
            map.put("verColName", aep.getPropertyColumnNames(attr)[0]);
            map.put("verType", ColumnTypeEnum.toType(cmd.getPropertyType(attr).getName()));
        }

        Map<String, Pair> columns = new LinkedHashMap<>(8);
        map.put("columns", columns);
        Map<String, Pair> links = new HashMap<>(1);
        map.put("links", links);
        Map<String, Pair> onetoone = new HashMap<>(1);
        map.put("onetoone", onetoone);
        Map<String, Pair> onetomany = new HashMap<>(1);
        map.put("onetomany", onetomany);

        for (String property : cmd.getPropertyNames()) {
            Type type = cmd.getPropertyType(property);
            // Collections and one-to-ones become links, each a Pair of linked entity name and
            // foreign key column, so pair.col in the save code is an entity name. A one-to-one's
            // link name is its property name. A collection's link name is its role minus the
            // owning entity name and dot, so role pkg.Order.items on pkg.Order gives items. A
            // collection also registers this entity in the linked entity's associations, with the
            // foreign key and this entity's id type.
            if (type instanceof CollectionType || type instanceof OneToOneType) {
                SessionFactoryImplementor sf = sessionPool.getSessionFactory();
                String linkEntity;
                Joinable ja;
                if (type instanceof CollectionType collectionType) {
                    ja = collectionType.getAssociatedJoinable(sf);
                    linkEntity = collectionType.getAssociatedEntityName(sf);
                } else {
                    OneToOneType oneToOneType = (OneToOneType) type;
                    ja = oneToOneType.getAssociatedJoinable(sf);
                    linkEntity = oneToOneType.getAssociatedEntityName(sf);
                }

                String foreignKey = ja.getKeyColumnNames()[0];
                String link;
                if (type instanceof OneToOneType) {
                    link = property;
                } else {
                    link = ja.getName().substring(entityName.length() + 1);
                    Map<String, Object> linkedMap;
                    // A self-referencing collection writes associations into the map still being
                    // built, since that map is not cached yet.
                    if (linkEntity.equals(entityName)) {
                        linkedMap = map;
                    } else {
                        linkedMap = getMetaData(linkEntity);
                    }
                    assert linkedMap != null;
                    if (linkedMap.containsKey("associations")) {
                        Map<String, Object> pkfk = (HashMap<String, Object>) linkedMap.get("associations");
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                    } else {
                        Map<String, Object> pkfk = new HashMap<>();
                        pkfk.put(entityName, new Pair(foreignKey, idType));
                        linkedMap.put("associations", pkfk);
                    }
                }
                links.put(link, new Pair(linkEntity, foreignKey));
                if (type instanceof CollectionType) {
                    onetomany.put(link, new Pair(linkEntity, foreignKey));
                } else {
                    onetoone.put(link, new Pair(linkEntity, foreignKey));
                }
            } else if (!(type instanceof ManyToOneType)) {
                // Every other property that is not many-to-one becomes a plain column keyed by
                // property name, holding its first column and type name. Many-to-one properties
                // are handled in loadMetaData's second pass.
                String columnName = aep.getPropertyColumnNames(property)[0];
                columns.put(property, new Pair(columnName, type.getName()));
            }
        }
        putMetaMapItem(entityName, map);
        return map;
    }

    /**
     * Copies an object by serializing it to bytes and reading it back, so the whole reachable
     * graph is duplicated and shares nothing with the original. Any non-serializable value throws
     * NotSerializableException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T deepClone(T o) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(o);
        out.flush();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
        return (T) o.getClass().cast(in.readObject());
    }

    /**
     * Merges a subclass's metadata into the parent copy made in partialSave. Links, subclasses and
     * inverse ids are deep-cloned in; inverses, whose values are strings, are copied directly.
     * Keys the parent already has are overwritten by the subclass's entries.
     */
    private void enchanceMetaData(Map<String, Object> pmd, String entityName) throws IOException, ClassNotFoundException {
        Map<String, Object> md = getMetaMapItemByKey(entityName);
        HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
        HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");

        for (String key : links.keySet()) {
            plinks.put(key, deepClone(links.get(key)));
        }

        Map<String, SubClasses> sub;
        if (md.containsKey("subclasses")) {
            sub = (LinkedHashMap<String, SubClasses>) md.get("subclasses");
        } else {
            sub = new LinkedHashMap<>();
        }

        Map<String, SubClasses> psub;
        if (pmd.containsKey("subclasses")) {
            psub = (LinkedHashMap<String, SubClasses>) pmd.get("subclasses");
        } else {
            psub = new LinkedHashMap<>();
        }
        for (String key : sub.keySet()) {
            psub.put(key, deepClone(sub.get(key)));
        }

        HashMap<String, String> inv = (HashMap<String, String>) md.get("inverses");
        HashMap<String, String> pinv = (HashMap<String, String>) pmd.get("inverses");
        for (String key : inv.keySet()) {
            pinv.put(key, inv.get(key));
        }

        HashMap<String, Pair> invid;
        if (md.containsKey("inverseid")) {
            invid = (HashMap<String, Pair>) md.get("inverseid");
        } else {
            invid = new HashMap<>(0);
        }
        HashMap<String, Pair> pinvid;
        if (pmd.containsKey("inverseid")) {
            pinvid = (HashMap<String, Pair>) pmd.get("inverseid");
        } else {
            pinvid = new HashMap<>(invid.size());
        }
        for (String key : invid.keySet()) {
            pinvid.put(key, deepClone(invid.get(key)));
        }
    }

    /**
     * Deletes on another service through its Feign client, sending the id as a string and "inner"
     * as the last argument, and returns the parsed response body.
     */
    public JSONObject remoteDelete(String serviceName, String entityName, Object id) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.deleteById(entityName, String.valueOf(id), "inner");
        return result.parseResponseJson();
    }

    /**
     * Sends the ids wrapped in a JSON object under ids, serialized as a string.
     */
    public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.deleteAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Sends columns and ids together as one JSON string. When columns is null, org.json's put
     * leaves no columns field at all.
     */
    public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Passes null columns, so the request carries only ids.
     */
    public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids) {
        return remoteFindAllByIds(serviceName, null, entityName, ids);
    }

    /**
     * Asks the remote service for the entity's row count and returns the parsed response.
     */
    public JSONObject remoteGetCount(String serviceName, String entityName) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.getCount(entityName, "inner");
        return result.parseResponseJson();
    }

    /**
     * Sends columns in a JSON string and returns the remote result list, parsed into a JSONObject.
     */
    public JSONObject remoteFindAll(String serviceName, String columns, String entityName) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAll(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Defaults columns to *.
     */
    public JSONObject remoteFindAll(String serviceName, String entityName) {
        return remoteFindAll(serviceName, "*", entityName);
    }

    /**
     * Sends the id as a string and columns in a JSON string, as the local getById expects.
     */
    public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id) {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.getById(entityName, String.valueOf(id), params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Defaults columns to * and stringifies the id before delegating.
     */
    public JSONObject remoteGetById(String serviceName, String entityName, Object id) {
        return remoteGetById(serviceName, "*", entityName, String.valueOf(id));
    }

    /**
     * Packs the row, key names and isCover flag into one JSON payload, matching the parameters of
     * the local saveByKey.
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray, Boolean isCover) {
        JSONObject params = new JSONObject();
        params.put("entity", row);
        params.put("keyArray", keyArray);
        params.put("isCover", isCover);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.saveByKey(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Defaults isCover to true, like the local overload.
     */
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray) {
        return remoteSaveByKey(serviceName, entityName, row, keyArray, true);
    }

    /**
     * Sends a single row as a JSON string to the remote save endpoint.
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.save(entityName, row.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * Sends the whole array in one call to the remote batch save endpoint.
     */
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray) {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory.getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.saveBatch(entityName, rowArray.toString(), "inner");
        return result.parseResponseJson();
    }
}
