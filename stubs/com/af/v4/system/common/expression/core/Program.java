// Stand-in for the framework's expression module (Program): parses one expression, handed on to Spring's SpEL.
package com.af.v4.system.common.expression.core;

import com.af.v4.system.common.expression.Expression;

public class Program {
    private final String source;

    public Program(String source) {
        this.source = source;
    }

    public Delegate parse() {
        return new Delegate(Expression.PARSER.parseExpression(source));
    }
}
