/*
 * Reads the archiving and deletion rules from GlobalConfig, turns one rule into a WorkOrder select
 * query, and records when archiving last ran. getSchedulingSelectQueryForRequests picks the
 * category from the exception type and reads that category's date column, age and status list. It
 * then builds a query that joins WorkOrder through WorkOrderStates to StatusDefinition.
 * saveLastArchiveTime writes a single setting row, inserting it the first time and updating it
 * afterwards. The class keeps no state besides the lazily created singleton and the setting names,
 * which other classes read as public static fields.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the scheduled archiving and deletion of requests: GlobalConfig rows (PARAMETER within
 * CATEGORY). The rule of each category is three settings: dateParameter names the WorkOrder time
 * column the age is measured on (e.g. CREATEDTIME, COMPLETEDTIME), durationParameter the age in
 * days, statusParameter the comma-separated status names (StatusDefinition.STATUSNAME).
 * Archive_Exceptions.EXCEPTION_TYPE holds archiveExceptionType or deletionExceptionType.
 */
public class SDArchiveConfigUtil {
    /**
     * These are the category, type and parameter names as stored in GlobalConfig; other classes
     * read these fields, so changing a value changes which rows every reader looks up.
     */
    public static String archiveCategory = "DataArchiving";
    public static String deletionCategory = "DataDeletion";
    public static String archiveExceptionType = "ARCHIVE";
    public static String deletionExceptionType = "DELETION";
    public static String scheduleArchiveParameter = "ScheduleArchive";
    public static String scheduleDeletionParameter = "ScheduleDeletion";
    public static String dateParameter = "DateColumn";
    public static String durationParameter = "OlderThanDays";
    public static String statusParameter = "Statuses";
    public static String archiveMaxCountParameter = "SegmentMaxCount";
    public static String archiveTimeLimitParameter = "TimeLimitHours";
    public static String archiveRequestDeletionSQID = "ArchivedRequestsQueryID";

    /**
     * Private because only saveLastArchiveTime uses it, always within the archive category.
     */
    private static final String LAST_ARCHIVE_TIME_PARAMETER = "LastArchiveTime";
    /**
     * One day is 86,400,000 milliseconds; the 24L literal keeps the whole product in long
     * arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Logger logger = Logger.getLogger(SDArchiveConfigUtil.class.getName());
    private static SDArchiveConfigUtil sdArchiveConfigUtil = null;

    private SDArchiveConfigUtil() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SDArchiveConfigUtil getInstance() {
        if (sdArchiveConfigUtil == null) {
            sdArchiveConfigUtil = new SDArchiveConfigUtil();
        }
        return sdArchiveConfigUtil;
    }

    /**
     * The WorkOrder query of the rule of the category that the exception type belongs to (deletion
     * for deletionExceptionType, else archive): requests whose date column is older than the
     * duration and whose status is one of the listed ones, ordered by WORKORDERID. With details the
     * WorkOrder columns and the status name are selected too, else only WORKORDERID. An incomplete or
     * malformed rule throws.
     */
    public SelectQuery getSchedulingSelectQueryForRequests(String exceptionType, boolean withDetails) throws Exception {
        // Any type other than deletionExceptionType, including null, falls back to the archive
        // category.
        String category = deletionExceptionType.equals(exceptionType) ? deletionCategory : archiveCategory;
        GlobalConfigUtil globalConfig = GlobalConfigUtil.getInstance();
        String dateColumn = globalConfig.getGlobalConfigValue(dateParameter, category);
        String duration = globalConfig.getGlobalConfigValue(durationParameter, category);
        String statuses = globalConfig.getGlobalConfigValue(statusParameter, category);
        // The date column is put into the query as a column name, so it may hold only letters and
        // underscores. A missing setting, or a name with digits, spaces or punctuation, stops here
        // before any query is built.
        if (dateColumn == null || duration == null || statuses == null || !dateColumn.trim().matches("[A-Za-z_]+")) {
            throw new IllegalStateException("Incomplete or invalid request rule in GlobalConfig category " + category);
        }
        // A non-numeric duration throws NumberFormatException from parseLong. Example: a duration
        // of "30" gives olderThan = now − 30 × 86,400,000 = now − 2,592,000,000 ms.
        long olderThan = System.currentTimeMillis() - Long.parseLong(duration.trim()) * DAY_MILLIS;

        ArrayList<String> statusNames = new ArrayList<String>();
        // Blank entries are dropped, so "Closed, Resolved," yields [Closed, Resolved].
        for (String status : statuses.split(",")) {
            if (!status.trim().isEmpty()) {
                statusNames.add(status.trim());
            }
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Both joins are INNER, so a request without a state row or without a status definition
        // never matches a rule.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", withDetails ? "*" : "WORKORDERID"));
        if (withDetails) {
            query.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        }
        // The comparison is strictly older: a time equal to olderThan does not match. The status
        // names are compared without regard to case because of the false flag.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", dateColumn.trim()), olderThan, QueryConstants.LESS_THAN);
        criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusNames.toArray(), QueryConstants.IN, false));
        query.setCriteria(criteria);
        // Sorting by ascending WORKORDERID makes repeated runs over unchanged data return the rows
        // in the same order.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));
        logger.log(Level.FINE, "Request rule of {0}: {1}", new Object[] { category, criteria });
        return query;
    }

    /** Stores the time in the archive category (LastArchiveTime), updating the row if there is one. */
    public void saveLastArchiveTime(long time) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), archiveCategory, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), LAST_ARCHIVE_TIME_PARAMETER, QueryConstants.EQUAL));
        DataObject dataObj = ResourcesUtil.getInstance().get("GlobalConfig", criteria);
        // When no row exists yet, a new GlobalConfig row is added; later calls take the update
        // branch.
        if (dataObj.isEmpty()) {
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", archiveCategory);
            row.set("PARAMETER", LAST_ARCHIVE_TIME_PARAMETER);
            // The time is stored as the decimal text of the milliseconds value.
            row.set("PARAMVALUE", String.valueOf(time));
            dataObj.addRow(row);
            ResourcesUtil.getInstance().add(dataObj);
        } else {
            Row row = dataObj.getRow("GlobalConfig");
            row.set("PARAMVALUE", String.valueOf(time));
            dataObj.updateRow(row);
            ResourcesUtil.getInstance().update(dataObj);
        }
    }
}
