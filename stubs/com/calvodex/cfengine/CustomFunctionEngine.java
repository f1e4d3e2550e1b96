/*
 * Every call is appended to one static, synchronized list that nothing ever clears, and getCalls
 * returns a copy of it.
 */
package com.calvodex.cfengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the custom-function scripting engine, which no registry serves. It runs no language:
 * it records each call (function name, script, arguments) and reports success with the script as output.
 */
public final class CustomFunctionEngine {

    private static final List<JSONObject> CALLS = Collections.synchronizedList(new ArrayList<>());

    private CustomFunctionEngine() {
    }

    public static JSONObject execute(String functionName, String script, JSONObject arguments) throws Exception {
        if (script == null || script.trim().isEmpty()) {
            throw new Exception("Custom function " + functionName + " has no script");
        }
        CALLS.add(new JSONObject().put("name", functionName).put("script", script).put("arguments", arguments));
        return new JSONObject().put("result", "success").put("output", script);
    }

    /** The calls recorded so far, oldest first. */
    public static List<JSONObject> getCalls() {
        return new ArrayList<>(CALLS);
    }
}
