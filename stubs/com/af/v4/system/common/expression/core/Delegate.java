// Stand-in for the framework's expression module (Delegate): evaluates a parsed expression against variables;
// an inline map comes back as JSONObject.
package com.af.v4.system.common.expression.core;

import com.af.v4.system.common.expression.Expression;

import java.util.Map;

import org.json.JSONObject;

public class Delegate {
    private final org.springframework.expression.Expression expression;

    public Delegate(org.springframework.expression.Expression expression) {
        this.expression = expression;
    }

    public Object invoke(JSONObject vars) {
        Object value = expression.getValue(Expression.context(vars.toMap()));
        return value instanceof Map<?, ?> map ? new JSONObject(map) : value;
    }
}
