/*
 * Builds the select queries behind the archived-request views and behind the archiving of
 * descriptions and notifications. The detail and task views read the Arc_ tables by request id.
 * The detail view also adds visibility criteria for the signed-in user, based on ServiceDeskUtil
 * roles and user type. The service and workstation lookups share one private list query that fixes
 * the columns and the newest-first order, so they differ only in their criteria. The two archive
 * queries read live tables and leave the criteria to the caller. Each method returns a new query;
 * only the lazily created singleton is shared.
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class SDArchiveQueryUtil {
    /**
     * The archived request with its requester (RequesterTable), technician (ownerTable) and
     * on-behalf-of user (OBOUserTable) names, the VIP flags of requester (SDUser) and on-behalf-of
     * user (SDUSER_ONBEHALFOF), and all columns of arcServiceTable when given. Only requests the
     * signed-in user may see match: all for SDAdmin or ViewRequests, else the user's own requests
     * (requester or on behalf of) and, for technicians, the requests they own.
     */
    public SelectQuery getDetailViewQuery(Long id, String arcServiceTable) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
        // AaaUser is joined once per user column, each time under its own alias, so the three
        // FIRST_NAME columns stay apart. The LEFT joins keep a request whose owner or on-behalf-of
        // user is empty.
        String[][] users = {{"REQUESTERID", "RequesterTable"}, {"OWNERID", "ownerTable"}, {"OBOID", "OBOUserTable"}};
        for (String[] user : users) {
            sq.addJoin(new Join("Arc_WorkOrder", "AaaUser", new String[]{user[0]}, new String[]{"USER_ID"}, "Arc_WorkOrder", user[1], Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(user[1], "FIRST_NAME"));
        }
        // The requester's SDUser row keeps the table's own name. The on-behalf-of row needs the
        // SDUSER_ONBEHALFOF alias because SDUser is joined twice.
        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"OBOID"}, new String[]{"USERID"}, "Arc_WorkOrder", "SDUSER_ONBEHALFOF", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER"));
        // When this is null, no service table is joined and no service columns are selected.
        if (arcServiceTable != null) {
            sq.addJoin(new Join("Arc_WorkOrder", arcServiceTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(arcServiceTable, "*"));
        }
        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // With no signed-in user, the added WORKORDERID-equals-null condition cannot hold together
        // with the id match, so the query returns no row.
        if (userId == null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), null, QueryConstants.EQUAL));
        } else if (!sdUtil.isUserContainsRole("SDAdmin") && !sdUtil.isUserContainsRole("ViewRequests")) {
            Criteria own = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
            own = own.or(new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), userId, QueryConstants.EQUAL));
            // getUserType makes another database read of SDUser for the signed-in user.
            if ("Technician".equals(sdUtil.getUserType())) {
                own = own.or(new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, QueryConstants.EQUAL));
            }
            criteria = criteria.and(own);
        }
        sq.setCriteria(criteria);
        return sq;
    }
    private static SDArchiveQueryUtil sdArchiveQueryUtil = null;

    /**
     * The instance is created lazily under synchronization; the class declares no constructor, so
     * new also works.
     */
    public static synchronized SDArchiveQueryUtil getInstance() {
        if (sdArchiveQueryUtil == null) {
            sdArchiveQueryUtil = new SDArchiveQueryUtil();
        }
        return sdArchiveQueryUtil;
    }
    /** Full descriptions of requests; the caller sets the criteria on WorkOrderToDescription.WORKORDERID. */
    public com.adventnet.ds.query.SelectQuery getSelectQueryForDescriptionArchive() {
        // This selects all columns of the description rows; no criteria or sort is set here.
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrderToDescription"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrderToDescription", "*"));
        return query;
    }
    /** Notification contents of requests; the caller sets the criteria on WorkOrder.WORKORDERID. */
    public com.adventnet.ds.query.SelectQuery getSelectQueryForNotificationArchive() {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrder"));
        // Both joins are INNER, so only requests that have a notification with a description row
        // appear, one row per notification.
        query.addJoin(new com.adventnet.ds.query.Join("WorkOrder", "Notify_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("Notify_WorkOrder", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("RequestNotificationToDesc", "*"));
        return query;
    }
    /** The archived requests of a service, by service name without regard to case. */
    public SelectQuery getServiceArcRequestSQ(String service) {
        // A null service name goes into the criterion as it is.
        return getArcRequestListQuery(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, QueryConstants.EQUAL, false));
    }
    /**
     * The archived tasks of a request with their owner's name (OwnerTable); with details also
     * their comments (oldest first) and history entries (oldest first) with the changed fields.
     */
    public SelectQuery getTaskViewQuery(Long woID, boolean withDetails) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WO_ToTaskDetails"));
        sq.addJoin(new Join("Arc_WO_ToTaskDetails", "Arc_TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        // The owner is LEFT joined under the OwnerTable alias, so a task with no owner still
        // appears, with a null name.
        sq.addJoin(new Join("Arc_TaskDetails", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, "Arc_TaskDetails", "OwnerTable", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "*"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME"));
        // TASKID is the first sort column, so the rows of one task stay together whatever sorts
        // the details add.
        sq.addSortColumn(new SortColumn(Column.getColumn("Arc_TaskDetails", "TASKID"), true));
        if (withDetails) {
            // Comments and history are both LEFT joined on TASKID, so each task row repeats once
            // per comment and history-diff pair. For example, 2 comments and 3 diffs give 6 rows,
            // and a task with neither still gives one row.
            sq.addJoin(new Join("Arc_TaskDetails", "Arc_TaskComments", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("Arc_TaskDetails", "Arc_TaskDetailsHistory", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "*"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistory", "*"));
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistoryDiff", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("Arc_TaskComments", "CREATEDTIME"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Arc_TaskDetailsHistory", "OPERATIONTIME"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Arc_TaskDetailsHistoryDiff", "HISTORYDIFFID"), true));
        }
        sq.setCriteria(new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), woID, QueryConstants.EQUAL));
        return sq;
    }
    /** The archived requests raised for a workstation (asset id, as text). */
    public SelectQuery getWsArcRequestSQ(String wsIdStr) {
        // The text is trimmed before parsing, so " 15 " means asset 15. Null or non-numeric text
        // throws NullPointerException or NumberFormatException before any query is built.
        return getArcRequestListQuery(new Criteria(Column.getColumn("Arc_WorkOrder", "ASSETID"), Long.valueOf(wsIdStr.trim()), QueryConstants.EQUAL));
    }

    /** The list view of archived requests matching the criteria, newest first. */
    private SelectQuery getArcRequestListQuery(Criteria criteria) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        // These are the fixed list-view columns; the service and workstation lookups both get
        // exactly these.
        String[] columns = {"WORKORDERID", "TITLE", "REQUESTERID", "OWNERID", "STATUSNAME", "CREATEDTIME"};
        for (String column : columns) {
            sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", column));
        }
        // false sorts descending, so the newest CREATEDTIME comes first.
        sq.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrder", "CREATEDTIME"), false));
        sq.setCriteria(criteria);
        return sq;
    }
}
