package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the persistence framework's metadata access (no registry serves it). Table
 * definitions come from the database's INFORMATION_SCHEMA (tables of schema PUBLIC); table names
 * are given as written in schema.sql (the database keeps them upper case).
 */
public class MetaDataUtil {

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
    private static Map<String, String> writtenNames;

    public static List getTableDefinitions() {
        return new ArrayList<>(load().values());
    }

    /** The definition of a table (name without regard to case), or null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        TableDefinition td = CACHE.get(tableName.toUpperCase());
        if (td == null) {
            td = load().get(tableName.toUpperCase());
        }
        return td;
    }

    private static synchronized Map<String, TableDefinition> load() {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = null;
        try {
            con = api.getConnection();
            Map<String, List<String>> columns = new LinkedHashMap<>();
            Map<String, List<String>> keys = new HashMap<>();
            try (Statement st = con.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
                    while (rs.next()) {
                        columns.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
                    }
                }
                try (ResultSet rs = st.executeQuery("SELECT K.TABLE_NAME, K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                        + " ON C.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = K.CONSTRAINT_NAME"
                        + " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND C.TABLE_SCHEMA = 'PUBLIC' ORDER BY K.TABLE_NAME, K.ORDINAL_POSITION")) {
                    while (rs.next()) {
                        keys.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
                    }
                }
            }
            Map<String, String> names = writtenNames();
            Map<String, TableDefinition> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : columns.entrySet()) {
                String name = names.getOrDefault(e.getKey().toUpperCase(), e.getKey());
                TableDefinition td = new TableDefinition(name, e.getValue(), keys.getOrDefault(e.getKey(), new ArrayList<>()));
                result.put(e.getKey().toUpperCase(), td);
                CACHE.put(e.getKey().toUpperCase(), td);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read table metadata: " + e.getMessage(), e);
        } finally {
            api.release(con);
        }
    }

    private static Map<String, String> writtenNames() {
        if (writtenNames == null) {
            Map<String, String> names = new HashMap<>();
            try (InputStream in = MetaDataUtil.class.getResourceAsStream("/schema.sql")) {
                if (in != null) {
                    Matcher m = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        names.put(m.group(1).toUpperCase(), m.group(1));
                    }
                }
            } catch (Exception e) {
                // names stay as the database gives them
            }
            writtenNames = names;
        }
        return writtenNames;
    }
}
