/*
 * Turns a JSON array of rows into a single multi-row INSERT with inline values and runs it through
 * SqlAction. The entity's metadata from EntityService.getMetaMapItemByKey gives the table name and
 * column list. Each row is rendered in that same column order, and each value goes through literal
 * according to its column type. Numeric columns are parsed by BigDecimal, so text that is not a
 * number throws instead of reaching the SQL. Other values are quoted, with quotes doubled and
 * backslashes escaped.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.utils.Pair;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** clickhouse 数据保存：当前数据源下一条带字面值的 INSERT **/
@Service
@Transactional(rollbackFor = Exception.class)
public class ClickhouseService {

    private final SqlAction sqlAction;

    public ClickhouseService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    /**
     * Reads the metadata keys idName, idColName, idType, columns and tableName. The unchecked cast
     * assumes that "columns" holds attribute name to Pair entries.
     */
    @SuppressWarnings("unchecked")
    public void save(String entityName, JSONArray rowArray) {
        Map<String, Object> md = EntityService.getMetaMapItemByKey(entityName);
        Map<String, Pair> columns = new LinkedHashMap<>();
        String idName = (String) md.get("idName");
        // Only the first row decides whether the id column is written, so all rows should agree on
        // carrying the id. An empty rowArray throws here, because getJSONObject(0) has no element
        // to return.
        if (rowArray.getJSONObject(0).has(idName)) {
            // The id goes in before putAll, so the LinkedHashMap keeps it as the first column of
            // the list.
            columns.put(idName, new Pair((String) md.get("idColName"), (ColumnTypeEnum) md.get("idType")));
        }
        columns.putAll((Map<String, Pair>) md.get("columns"));

        // For a table t_event with columns id, name and amount, this gives "INSERT INTO t_event
        // (id, name, amount) VALUES ".
        StringJoiner cols = new StringJoiner(", ", "INSERT INTO " + md.get("tableName") + " (", ") VALUES ");
        columns.values().forEach(pair -> cols.add(pair.col));
        StringJoiner rows = new StringJoiner(", ");
        for (int i = 0; i < rowArray.length(); i++) {
            JSONObject row = rowArray.getJSONObject(i);
            StringJoiner values = new StringJoiner(", ", "(", ")");
            // row.opt gives null for a missing attribute, so that column becomes the literal null.
            // Every row still gets one value per column, in the same order as the column list.
            columns.forEach((attr, pair) -> values.add(literal(row.opt(attr), pair.type)));
            rows.add(values.toString());
        }
        // Joining the two pieces gives, for example, "INSERT INTO t_event (id, name, amount)
        // VALUES (1, 'x', 5), (2, 'x', 6)".
        sqlAction.exec("ClickhouseService@save", cols + rows.toString());
    }

    private static String literal(Object value, ColumnTypeEnum type) {
        // org.json stores an explicit JSON null as JSONObject.NULL rather than Java null, so both
        // must map to SQL null.
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        return switch (type) {
            case COL_INTEGER, COL_LONG, COL_DOUBLE, COL_DECIMAL -> number(value);
            // A Boolean prints as true or false. Anything else, such as 1 or "0", must parse as a
            // number, and the text "true" throws a NumberFormatException.
            case COL_BOOLEAN -> value instanceof Boolean ? value.toString() : number(value);
            // clickhouse 字符串中的反斜杠为转义符
            default -> "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
        };
    }

    /** 按数字解析，非数字的文本不进入 SQL **/
    private static String number(Object value) {
        // Surrounding blanks are trimmed and exponents are written out, so " 3 " gives 3 and 1E+3
        // gives 1000. Non-numeric text throws a NumberFormatException.
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }
}
