// Stand-in for the framework's expression module (Report): a report file
// <report><sql name="" sql="" param=""/>...<template>...</template></report>, whose template render() fills.
package com.af.v4.system.common.expression.report.core;

import com.af.v4.system.common.expression.Expression;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class Report {
    public final List<Sql> sqls = new ArrayList<>();
    public final JSONObject vars;
    private final String template;

    public Report(String source, JSONObject vars) {
        this.vars = vars;
        try {
            Document document = DocumentHelper.parseText(source);
            Element root = document.getRootElement();
            for (Element item : root.elements("sql")) {
                sqls.add(new Sql(item.attributeValue("name"), item.attributeValue("sql"), item.attributeValue("param")));
            }
            template = root.elementText("template");
        } catch (DocumentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object render() {
        return Expression.run(template, vars.toMap());
    }
}
