package com.adventnet.db.api;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the persistence framework's relational API (no registry serves it).
 * Holds the JDBC settings of the embedded H2 database, creates the schema and seed rows
 * (classpath schema.sql, seed.sql) on the first connection when they are absent, keeps one
 * transaction per thread, and renders select queries as SQL.
 * JDBC URL: system property sdp.jdbc.url, default a file database under <server.dir>/db.
 */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final ThreadLocal<List<Runnable>> AFTER_COMMIT = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<Set<String>> CHANGED_IN_TX = ThreadLocal.withInitial(LinkedHashSet::new);
    private static final String OPTIONS = ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY";
    private volatile boolean initialized;
    private final List<Consumer<String>> tableListeners = new CopyOnWriteArrayList<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static String getURL() {
        String url = System.getProperty("sdp.jdbc.url");
        if (url == null) {
            String home = System.getProperty("server.dir", new File("..").getAbsolutePath());
            url = "jdbc:h2:file:" + new File(home, "db/sdp").getAbsolutePath() + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
        }
        return url + OPTIONS;
    }

    /** The connection of this thread's transaction, else a new auto-commit one; give it back with release(). */
    public Connection getConnection() throws SQLException {
        Connection tx = TRANSACTION.get();
        if (tx != null) {
            return tx;
        }
        Connection con = DriverManager.getConnection(getURL(), "sa", "");
        if (!initialized) {
            initialize(con);
        }
        return con;
    }

    public void release(Connection con) {
        if (con != null && con != TRANSACTION.get()) {
            try {
                con.close();
            } catch (SQLException ignored) {
            }
        }
    }

    private synchronized void initialize(Connection con) throws SQLException {
        if (initialized) {
            return;
        }
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='GLOBALCONFIG'")) {
            rs.next();
            if (rs.getInt(1) == 0) {
                st.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:seed.sql'");
            }
        }
        initialized = true;
    }

    /** Registers a listener that is told the name of every table the data layer writes. */
    public void addTableChangeListener(Consumer<String> listener) {
        tableListeners.add(listener);
    }

    /** Called by the data layer after it inserted, updated or deleted rows of the table; in a transaction told again when it ends. */
    public void tableChanged(String tableName) {
        if (isInTransaction()) {
            CHANGED_IN_TX.get().add(tableName);
        }
        for (Consumer<String> listener : tableListeners) {
            listener.accept(tableName);
        }
    }

    public boolean isInTransaction() {
        return TRANSACTION.get() != null;
    }

    public void beginTransaction() throws SQLException {
        Connection con = getConnection();
        con.setAutoCommit(false);
        TRANSACTION.set(con);
    }

    public void commit() throws SQLException {
        end(true);
    }

    public void rollback() throws SQLException {
        end(false);
    }

    /** Runs the work once this thread's transaction has committed (never, if it rolls back); at once outside one. */
    public void afterCommit(Runnable work) {
        if (isInTransaction()) {
            AFTER_COMMIT.get().add(work);
        } else {
            work.run();
        }
    }

    private void end(boolean commit) throws SQLException {
        Connection con = TRANSACTION.get();
        TRANSACTION.remove();
        List<Runnable> pending = new ArrayList<>(AFTER_COMMIT.get());
        AFTER_COMMIT.remove();
        Set<String> changed = new LinkedHashSet<>(CHANGED_IN_TX.get());
        CHANGED_IN_TX.remove();
        if (con == null) {
            return;
        }
        try {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } finally {
            con.close();
            changed.forEach(this::tableChanged);
        }
        if (commit) {
            pending.forEach(Runnable::run);
        }
    }

    public String getSelectSQL(com.adventnet.ds.query.SelectQuery query) {
        return ((com.adventnet.ds.query.SelectQueryImpl) query).toSQL(null);
    }
}
