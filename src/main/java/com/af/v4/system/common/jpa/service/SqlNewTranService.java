/*
 * Wraps SqlAction.query so that Spring runs it in a fresh transaction and suspends any caller
 * transaction. The transaction applies only when the method is called through the Spring bean.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.action.SqlAction;

import org.json.JSONArray;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** 在新事务中执行查询，供并发分片查询的各线程使用 **/
@Service
public class SqlNewTranService {

    private final SqlAction sqlAction;

    public SqlNewTranService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    /**
     * rollbackFor makes checked exceptions roll back the new transaction as well.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public JSONArray action(String name, String sql, Integer pageNo, Integer pageSize) {
        return sqlAction.query(name, sql, pageNo, pageSize);
    }
}
