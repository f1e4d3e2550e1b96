/*
 * Maps an edited change field to its field-update trigger id, answering null for fields that have
 * no trigger.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;

import java.util.Set;

/**
 * Field triggers of changes: an edit that changes one of these fields adds the trigger id "FIELD_UPDATE:<field>".
 */
public class ChangeCustomTriggerImpl implements CustomTriggerConfig {

    private static ChangeCustomTriggerImpl changeTriggerImpl = null;
    /**
     * Set.of makes the set immutable, and its contains throws NullPointerException for a null
     * field.
     */
    private static final Set<String> TRIGGER_FIELDS = Set.of("stage", "status", "priority", "change_type", "risk", "change_manager", "change_owner");

    private ChangeCustomTriggerImpl() {

    }

    public static synchronized ChangeCustomTriggerImpl getInstance() {
        if (changeTriggerImpl == null) {
            changeTriggerImpl = new ChangeCustomTriggerImpl();
        }
        return changeTriggerImpl;
    }

    public String getFieldTriggerId(String field) {
        // Example: "risk" gives "FIELD_UPDATE:risk"; "title" gives null.
        return TRIGGER_FIELDS.contains(field) ? "FIELD_UPDATE:" + field : null;
    }
}
