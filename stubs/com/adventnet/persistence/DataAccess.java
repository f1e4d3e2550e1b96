package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the persistence framework's data access engine (no registry serves it): reads a
 * select query into a DataObject, inserts the rows added to a DataObject (generated keys written
 * back into the Row), updates the changed rows of a DataObject by primary key, runs update queries.
 * Every call takes its connection from RelationalAPI.getConnection() and gives it back.
 */
public class DataAccess {

    public static DataObject get(SelectQuery query) throws SQLException {
        List<String[]> layout = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(layout, params);
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = api.getConnection();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return DataObject.fromResultSet(ps.executeQuery(), layout);
        } finally {
            api.release(con);
        }
    }

    public static void add(DataObject dataObject) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = api.getConnection();
        try {
            for (Row row : new ArrayList<>(dataObject.newRows)) {
                List<String> key = MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey();
                StringBuilder cols = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (String c : row.values.keySet()) {
                    cols.append(cols.length() > 0 ? ", " : "").append(c);
                    marks.append(marks.length() > 0 ? ", ?" : "?");
                }
                String sql = "INSERT INTO " + row.getTableName() + (cols.length() == 0 ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")");
                try (PreparedStatement ps = key.isEmpty() ? con.prepareStatement(sql) : con.prepareStatement(sql, key.toArray(new String[0]))) {
                    bind(ps, new ArrayList<>(row.values.values()));
                    ps.executeUpdate();
                    api.tableChanged(row.getTableName());
                    if (!key.isEmpty()) {
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            if (rs.next()) {
                                for (int i = 0; i < key.size(); i++) {
                                    row.values.put(key.get(i).toUpperCase(), rs.getObject(i + 1));
                                }
                            }
                        }
                    }
                }
                row.persisted = true;
                row.changed.clear();
                dataObject.newRows.remove(row);
            }
        } finally {
            api.release(con);
        }
    }

    public static void update(DataObject dataObject) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = api.getConnection();
        try {
            for (Row row : dataObject.allRows()) {
                if (!row.persisted || row.changed.isEmpty()) {
                    continue;
                }
                List<String> key = MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey();
                if (key.isEmpty()) {
                    throw new SQLException("Table " + row.getTableName() + " has no primary key");
                }
                StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
                List<Object> params = new ArrayList<>();
                for (String c : row.changed) {
                    sql.append(params.isEmpty() ? "" : ", ").append(c).append(" = ?");
                    params.add(row.values.get(c));
                }
                for (int i = 0; i < key.size(); i++) {
                    sql.append(i == 0 ? " WHERE " : " AND ").append(key.get(i)).append(" = ?");
                    params.add(row.get(key.get(i)));
                }
                try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                    bind(ps, params);
                    ps.executeUpdate();
                    api.tableChanged(row.getTableName());
                }
                row.changed.clear();
            }
        } finally {
            api.release(con);
        }
    }

    public static int update(UpdateQuery query) throws SQLException {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection con = api.getConnection();
        try {
            return ((UpdateQueryImpl) query).execute(con);
        } finally {
            api.release(con);
        }
    }

    static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }
}
