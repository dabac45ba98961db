// Stand-in for the framework's expression module (Expression): fills a template whose {...} parts are
// evaluated against the given values, handed on to Spring's SpEL.
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Expression {
    public static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{", "}");

    public static Object run(String source, Map<String, Object> vars) {
        return PARSER.parseExpression(source, TEMPLATE).getValue(context(vars));
    }

    /** 变量名直接取 Map 中的值 **/
    public static StandardEvaluationContext context(Map<String, Object> vars) {
        StandardEvaluationContext context = new StandardEvaluationContext(vars);
        context.addPropertyAccessor(new MapAccessor());
        return context;
    }
}
