/*
 * Turns a rule's list of string values into one combined, case-insensitive criterion on a column,
 * wrapping each value in '*' according to the condition.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.Collections;
import java.util.Vector;

/**
 * Builds the criteria of the archive/deletion exception rules.
 */
public class SDArchiveRuleUtil {

    private static SDArchiveRuleUtil sdArchiveRuleUtil = null;

    private SDArchiveRuleUtil() {
    }

    public static synchronized SDArchiveRuleUtil getInstance() {
        if (sdArchiveRuleUtil == null) {
            sdArchiveRuleUtil = new SDArchiveRuleUtil();
        }
        return sdArchiveRuleUtil;
    }

    /**
     * One case-insensitive criterion per value of the list. CONTAIN, BEGINS and ENDS put '*' around
     * the value, D_N_CONTAIN on both sides; IS and IS_NOT take it as is. The values of the positive
     * conditions are ORed (any value matches), those of D_N_CONTAIN and IS_NOT are ANDed (no value
     * matches). Any other condition passes the value and comparator on unchanged. An empty list
     * stands for the empty value, so a criterion is always returned (the caller ANDs it at once).
     */
    public Criteria getStringCriteria(Column column, Vector values, String condition, int comparator) throws Exception {
        boolean isNegative = "D_N_CONTAIN".equals(condition) || "IS_NOT".equals(condition);
        Criteria criteria = null;
        // Example: CONTAIN with [a, b] yields col matching "*a*" OR col matching "*b*".
        // D_N_CONTAIN with the same list ANDs the two, applying the caller's comparator to both.
        for (Object valueObj : values.isEmpty() ? Collections.singletonList("") : values) {
            // String.valueOf turns a null element into "null", which is then matched as text.
            String value = String.valueOf(valueObj).trim();
            if ("CONTAIN".equals(condition) || "D_N_CONTAIN".equals(condition)) {
                value = "*" + value + "*";
            } else if ("BEGINS".equals(condition)) {
                value = value + "*";
            } else if ("ENDS".equals(condition)) {
                value = "*" + value;
            }
            // The comparator is used as given; the condition only shapes the value and decides
            // between AND and OR.
            Criteria valueCriteria = new Criteria(column, value, comparator, false);
            if (criteria == null) {
                criteria = valueCriteria;
            } else {
                // The first value starts the chain, so a one-value list returns a single plain
                // criterion.
                criteria = isNegative ? criteria.and(valueCriteria) : criteria.or(valueCriteria);
            }
        }
        return criteria;
    }
}
