/*
 * Maps an edited task field to its field-update trigger id, answering null for fields that have no
 * trigger.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;

import java.util.Set;

/**
 * Field triggers of tasks: an edit that changes one of these fields adds the trigger id "FIELD_UPDATE:<field>".
 */
public class TaskCustomTriggerImpl implements CustomTriggerConfig {

    private static TaskCustomTriggerImpl taskTriggerImpl = null;
    /**
     * Set.of makes the set immutable, and its contains throws NullPointerException for a null
     * field.
     */
    private static final Set<String> TRIGGER_FIELDS = Set.of("status", "priority", "owner", "percentage_completion", "scheduled_end_time");

    private TaskCustomTriggerImpl() {

    }

    public static synchronized TaskCustomTriggerImpl getInstance() {
        if (taskTriggerImpl == null) {
            taskTriggerImpl = new TaskCustomTriggerImpl();
        }
        return taskTriggerImpl;
    }

    public String getFieldTriggerId(String field) {
        // Example: "percentage_completion" gives "FIELD_UPDATE:percentage_completion"; "risk"
        // gives null.
        return TRIGGER_FIELDS.contains(field) ? "FIELD_UPDATE:" + field : null;
    }
}
