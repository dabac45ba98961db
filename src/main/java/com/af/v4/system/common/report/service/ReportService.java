/*
 * Runs a named report by loading its resource and adding environment values, the resource
 * definition and shared plugin functions to the caller's params. It then executes the report's SQL
 * entries in order, storing each result in the report variables for later entries and the final
 * render. The whole run is one transaction, rolled back on any exception.
 */
package com.af.v4.system.common.report.service;

import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.expression.report.core.Report;
import com.af.v4.system.common.expression.report.core.Sql;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.resource.mapper.ReportMapper;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ReportService {

    private final ApplicationUtils applicationUtils;

    private final ReportMapper reportMapper;

    private final SqlService sqlService;

    public ReportService(ApplicationUtils applicationUtils, ReportMapper reportMapper, SqlService sqlService) {
        this.applicationUtils = applicationUtils;
        this.reportMapper = reportMapper;
        this.sqlService = sqlService;
    }

    /**
     * The caller's params object is changed in place, and plugin keys, added last, overwrite
     * same-named ENV or RESOURCE entries.
     */
    public Object run(String reportName, JSONObject params) {
        ReportMapper.ReportResource resource = reportMapper.getResource(reportName);
        String source = resource.getSource();

        // 系统环境变量
        params.put("ENV", applicationUtils.getValues());

        // 模型资源定义
        params.put("RESOURCE", resource.getJsonParams());

        // 公共函数
        PluginMapper.getPluginMap().forEach(params::put);

        // 执行
        Report report = new Report(source, params);
        return this.runExpression(report);
    }

    public Object runExpression(Report report) {
        // An entry's parameter expression can read the results of earlier entries through
        // report.vars.
        for (Sql item : report.sqls) {
            Program proc = new Program(item.param);
            Delegate delegate = proc.parse();
            // A non-JSONObject result makes this cast throw, which rolls back the transaction.
            JSONObject json = (JSONObject) delegate.invoke(report.vars);
            Object ret = sqlService.query(item.sql, json);
            report.vars.put(item.name, ret);
        }
        return report.render();
    }
}
