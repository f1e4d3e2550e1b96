/*
 * Runs plain SQL against the test database through connections borrowed from RelationalAPI, so
 * tests can insert rows by hand and read single values back. Each call takes its own connection
 * and returns it in a finally block, even when a statement throws.
 */
package com.adventnet.servicedesk;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** Plain SQL on the test database, for making rows by hand and reading them back. */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void sql(String... statements) throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        try (Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        } finally {
            RelationalAPI.getInstance().release(con);
        }
    }

    public static Object value(String query) throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            // Only the first column of the first row is returned, and an empty result gives null.
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            RelationalAPI.getInstance().release(con);
        }
    }

    /** COUNT(*) of "FROM ..." */
    public static long count(String from) throws Exception {
        // A COUNT(*) without GROUP BY yields exactly one row, so the cast sees a number.
        return ((Number) value("SELECT COUNT(*) " + from)).longValue();
    }
}
