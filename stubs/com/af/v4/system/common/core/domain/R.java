// Stand-in for the framework's core module (R): the answer of a service call, code, msg and data.
package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

public class R<T> {
    public int code;
    public String msg;
    public T data;

    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.code = 200;
        r.msg = "success";
        r.data = data;
        return r;
    }

    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", JSONObject.wrap(data));
    }
}
