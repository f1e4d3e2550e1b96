/*
 * Maps an edited project field to its field-update trigger id, answering null for fields that have
 * no trigger.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;

import java.util.Set;

/**
 * Field triggers of projects: an edit that changes one of these fields adds the trigger id "FIELD_UPDATE:<field>".
 */
public class ProjectCustomTriggerImpl implements CustomTriggerConfig {

    private static ProjectCustomTriggerImpl projectTriggerImpl = null;
    /**
     * Set.of makes the set immutable, and its contains throws NullPointerException for a null
     * field.
     */
    private static final Set<String> TRIGGER_FIELDS = Set.of("status", "priority", "owner", "scheduled_end_time");

    private ProjectCustomTriggerImpl() {

    }

    public static synchronized ProjectCustomTriggerImpl getInstance() {
        if (projectTriggerImpl == null) {
            projectTriggerImpl = new ProjectCustomTriggerImpl();
        }
        return projectTriggerImpl;
    }

    public String getFieldTriggerId(String field) {
        // Example: "owner" gives "FIELD_UPDATE:owner"; "stage" is not in this set and gives null.
        return TRIGGER_FIELDS.contains(field) ? "FIELD_UPDATE:" + field : null;
    }
}
