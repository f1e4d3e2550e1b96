/*
 * All callers share one static IMPL and one list, and adding and trimming run under the list's
 * lock so the cap holds under concurrent calls.
 */
package com.calvodex.zrmeinteg.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the outside rule-framework integration (no registry serves it). Its implementation
 * only records each updateforAA call it is given (module, field, old value, new value, id field,
 * id), keeping the latest MAX_RECORDED in memory, and logs it.
 */
public class ZRMEFrameWorkHandler {

    private static final Logger LOGGER = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());
    private static final int MAX_RECORDED = 10000;
    private static final List<String[]> RECORDED = Collections.synchronizedList(new ArrayList<String[]>());

    private static final ZRMEFrameWorkIMPL IMPL = new ZRMEFrameWorkIMPL() {
        public void updateforAA(String module, String field, String oldValue, String newValue, String idField, String id) {
            String[] call = new String[] { module, field, oldValue, newValue, idField, id };
            synchronized (RECORDED) {
                RECORDED.add(call);
                if (RECORDED.size() > MAX_RECORDED) {
                    RECORDED.remove(0);
                }
            }
            LOGGER.log(Level.INFO, "updateforAA {0}", Arrays.toString(call));
        }
    };

    public static ZRMEFrameWorkIMPL getZRMEFrameWorkIMPL() {
        return IMPL;
    }

    /** The calls recorded so far, oldest first (a copy). */
    public static List<String[]> getRecordedCalls() {
        synchronized (RECORDED) {
            return new ArrayList<String[]>(RECORDED);
        }
    }
}
