/*
 * Declares the one callback that the handler's recorder implements.
 */
package com.calvodex.zrmeinteg.framework;

/**
 * Stand-in for the outside rule-framework integration: the interface its handler returns.
 */
public interface ZRMEFrameWorkIMPL {
    void updateforAA(String module, String field, String oldValue, String newValue, String idField, String id);
}
