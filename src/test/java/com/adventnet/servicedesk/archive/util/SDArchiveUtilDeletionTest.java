/*
 * Tests the deletion phase of SDArchiveUtil.runWorkOrderArchive against the shared database,
 * covering both live requests and archived (Arc_) requests. Each test builds requests with
 * request(), enables DataDeletion rules and TO-email exceptions, runs the job, and then uses
 * rowsOf to count what is left of each request. The active pass selects by status and age. The
 * archived pass only runs when a saved query id is configured, and it also removes archived files.
 * A trigger makes chosen deletes fail, to check rollback and paging. The API and
 * exception-matching tests call SDPAPIUtil and SDArchiveRuleUtil directly.
 */
package com.adventnet.servicedesk.archive.util;

import static com.adventnet.servicedesk.TestDatabase.count;
import static com.adventnet.servicedesk.TestDatabase.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deletion phase of SDArchiveUtil.runWorkOrderArchive over requests made by hand (ids 6000-6999, 60000-61001).
 * The rule selects only the test status, the saved query only the test titles.
 */
public class SDArchiveUtilDeletionTest {

    /**
     * Forty days back, older than the 30-day rule; the long arithmetic gives 3,456,000,000 ms with
     * no int overflow.
     */
    private static final long OLD = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
    /** Every row a request is made with below: "Table.COLUMN" holding the request id. */
    private static final String[] REQUEST_ROWS = { "WorkOrder.WORKORDERID", "WorkOrderStates.WORKORDERID", "WorkOrder_Recipients.WORKORDERID",
        "WorkOrder_Notes.WORKORDERID", "WorkOrderHistory.WORKORDERID", "WorkOrderHistoryDiff.HISTORYID", "Notify_WorkOrder.WORKORDERID",
        "RequestNotification.NOTIFICATIONID", "Notify_Recipients.NOTIFICATIONID", "WO_ToTaskDetails.WORKORDERID", "TaskDetails.TASKID",
        "TaskComments.TASKID", "TaskComments.PARENTID", "RequestResolution.REQUESTID", "Request_ApprovalLevel.ENTITYID", "ApprovalDetails.APPROVAL_LEVEL_ID" };
    private static String root;

    @BeforeClass
    public static void statuses() throws Exception {
        root = SDDataManager.getInstance().getRootDir();
        // Only DelTestClosed is listed in the deletion rule; DelTestOpen exists so one request
        // fails it.
        sql("INSERT INTO StatusDefinition (STATUSID, STATUSNAME) VALUES (6001, 'DelTestClosed'), (6002, 'DelTestOpen')");
    }

    @After
    public void settingsOff() throws Exception {
        // Only this class's exception ids (6000–6999) are removed, so other rows in
        // Archive_Exceptions stay.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'DataDeletion'", "DELETE FROM Archive_Exceptions WHERE EXCEPTIONID BETWEEN 6000 AND 6999",
            "DROP TRIGGER IF EXISTS DelTestRefuse");
    }

    /** Refuses to delete a note whose text is 'locked'. */
    public static class RefuseDelete extends org.h2.tools.TriggerAdapter {
        @Override
        public void fire(Connection con, ResultSet oldRow, ResultSet newRow) throws SQLException {
            // A note is refused by its text, so a test can lock one request's delete by updating
            // NOTESTEXT to 'locked'.
            if ("locked".equals(oldRow.getString("NOTESTEXT"))) {
                throw new SQLException("notes of " + oldRow.getLong("WORKORDERID") + " are locked");
            }
        }
    }

    /** Rows of the request across REQUEST_ROWS; prefix "Arc_": the archived twins (no states, Arc_Notification, ApprovalDetails shared). */
    private static long rowsOf(long id, String prefix) throws Exception {
        // Every entry of REQUEST_ROWS matches exactly one row of a request built by request();
        // TaskComments.TASKID finds the comment and PARENTID finds the reply. A full active
        // request therefore counts 16, and a full archived one 15.
        long rows = 0;
        for (String tableColumn : REQUEST_ROWS) {
            // Archived requests have no states table, so that entry is skipped for any prefix.
            if (!prefix.isEmpty() && tableColumn.startsWith("WorkOrderStates")) {
                continue;
            }
            // Renaming, for example: "Arc_RequestNotification.NOTIFICATIONID" becomes
            // "Arc_Notification.NOTIFICATIONID", and "Arc_ApprovalDetails" maps back to the shared
            // ApprovalDetails. The escaped dot then splits off the table and the column.
            String[] part = (prefix + tableColumn).replace("Arc_RequestNotification", "Arc_Notification").replace("Arc_ApprovalDetails", "ApprovalDetails").split("\\.");
            rows += count("FROM " + part[0] + " WHERE " + part[1] + " = " + id);
        }
        return rows;
    }

    /** A request with notes, history, a notification, a task with a comment and its reply, a resolution; child ids = request id. */
    private static void request(String prefix, long id, long createdTime, String statusOrTitle, String toEmail) throws Exception {
        // A prefix of "Arc_" builds an archived request titled statusOrTitle; an empty prefix
        // builds a live one whose statusOrTitle names its status.
        boolean archived = !prefix.isEmpty();
        // Archived requests get no WorkOrderStates row, which matches rowsOf. For live ones, the
        // status id is looked up by name, so an unknown name inserts no states row.
        sql(archived ? "INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, CREATEDTIME, STATUSNAME) VALUES (" + id + ", '" + statusOrTitle + "', " + createdTime + ", 'Closed')"
                : "INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME) VALUES (" + id + ", 'Request " + id + "', " + createdTime + ")",
            archived ? "SELECT 1" : "INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) SELECT " + id + ", STATUSID FROM StatusDefinition WHERE STATUSNAME = '" + statusOrTitle + "'",
            "INSERT INTO " + prefix + "WorkOrder_Recipients (RECIPIENTID, WORKORDERID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (" + id + ", " + id + ", '" + toEmail + "', 'TO')",
            "INSERT INTO " + prefix + "WorkOrder_Notes (NOTESID, WORKORDERID, NOTESTEXT) VALUES (" + id + ", " + id + ", 'note')",
            "INSERT INTO " + prefix + "WorkOrderHistory (HISTORYID, WORKORDERID, OPERATION) VALUES (" + id + ", " + id + ", 'UPDATE')",
            "INSERT INTO " + prefix + "WorkOrderHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME) VALUES (" + id + ", " + id + ", 'TITLE')",
            "INSERT INTO " + prefix + "Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (" + id + ", " + id + ")",
            "INSERT INTO " + (archived ? "Arc_Notification" : "RequestNotification") + " (NOTIFICATIONID, NOTIFICATIONTITLE) VALUES (" + id + ", 'Re: " + id + "')",
            "INSERT INTO " + prefix + "Notify_Recipients (RECIPIENTID, NOTIFICATIONID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (" + id + ", " + id + ", 'x@localhost', 'TO')",
            "INSERT INTO " + prefix + "WO_ToTaskDetails (TASKID, WORKORDERID) VALUES (" + id + ", " + id + ")",
            "INSERT INTO " + prefix + "TaskDetails (TASKID, TITLE) VALUES (" + id + ", 'task')",
            "INSERT INTO " + prefix + "TaskComments (COMMENTID, TASKID, PARENTID, COMMENT) VALUES (" + id + ", " + id + ", NULL, 'comment'), (" + (id + 500) + ", NULL, " + id + ", 'reply')",
            "INSERT INTO " + prefix + "RequestResolution (REQUESTID, RESOLUTION) VALUES (" + id + ", 'done')",
            "INSERT INTO " + prefix + "Request_ApprovalLevel (LEVELID, ENTITYID) VALUES (" + id + ", " + id + ")",
            "INSERT INTO ApprovalDetails (APPROVALID, APPROVAL_LEVEL_ID) VALUES (" + id + ", " + id + ")");
    }

    private static void deletionSettings(String savedQueryId) throws Exception {
        // 'NoSuchStatus' matches no status, while ' DelTestClosed', after its space, still selects
        // the closed requests. Exception 6001 is of the DELETION type. 6002 is an ARCHIVE
        // exception on plain.test and must not protect anything here.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataDeletion', 'ScheduleDeletion', 'true'), "
            + "('DataDeletion', 'DateColumn', 'CREATEDTIME'), ('DataDeletion', 'OlderThanDays', '30'), ('DataDeletion', 'Statuses', 'NoSuchStatus, DelTestClosed')",
            "INSERT INTO Archive_Exceptions (EXCEPTIONID, EXCEPTION_TYPE, RULE_STRING, CONDITION_STRING, VALUE) VALUES "
            + "(6001, 'DELETION', 'TO_EMAIL', 'CONTAIN', 'nobody.test, vip.test'), (6002, 'ARCHIVE', 'TO_EMAIL', 'CONTAIN', 'plain.test')");
        if (savedQueryId != null) {
            // The archived pass only runs with a saved query id set here.
            sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataDeletion', 'ArchivedRequestsQueryID', '" + savedQueryId + "')");
        }
    }

    private static boolean recorded(long id) {
        for (String[] call : ZRMEFrameWorkHandler.getRecordedCalls()) {
            // An exact argument-array match: the Request entity, field isDeleted changed from
            // false to true, keyed by RequestID.
            if (Arrays.equals(call, new String[] { "Request", "isDeleted", "false", "true", "RequestID", String.valueOf(id) })) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void activePassDeletesMatchingRequestsWithTheirRows() throws Exception {
        // 6001 is deleted. 6002 is kept by the vip.test exception, 6003 because it is too recent,
        // and 6004 by its status.
        request("", 6001, OLD, "DelTestClosed", "user@plain.test");
        request("", 6002, OLD, "DelTestClosed", "boss@VIP.test");
        request("", 6003, System.currentTimeMillis(), "DelTestClosed", "user@plain.test");
        request("", 6004, OLD, "DelTestOpen", "user@plain.test");
        // The history folder path uses AttachmentUtil's folder name for the id; the whole
        // per-request folder is expected to go.
        File history = new File(root + "fileAttachments/History/Request/" + AttachmentUtil.getInstance().getFolderNameForID(6001L) + "/6001/1.html");
        FileUtils.writeStringToFile(history, "history", "UTF-8");
        deletionSettings(null);

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        assertEquals(0, rowsOf(6001, ""));
        assertFalse(history.getParentFile().exists());
        assertTrue(recorded(6001));
        // kept: TO/CC exception of the deletion type, too recent, other status
        for (long kept : new long[] { 6002, 6003, 6004 }) {
            // All 16 rows of every kept request remain.
            assertEquals(REQUEST_ROWS.length, rowsOf(kept, ""));
        }
        assertFalse(recorded(6002));
        assertTrue(count("FROM ErrorLog WHERE MESSAGE = 'Scheduled Data Deletion started.'") > 0);
    }

    @Test
    public void archivedPassDeletesSavedQueryRequestsWithRowsAndFilesAndLogsThem() throws Exception {
        // 6101 is purged. 6102 matches the saved query but is protected by the vip.test exception,
        // and 6103's title does not match the query.
        request("Arc_", 6101, OLD, "DelTest purge", "user@plain.test");
        request("Arc_", 6102, OLD, "DelTest purge", "boss@vip.test");
        request("Arc_", 6103, OLD, "DelTest keep", "user@plain.test");
        SDArchiveUtil arcUtil = SDArchiveUtil.getInstance();
        String folder = arcUtil.getDescFolder(6101L);
        File[] files = { new File(root + "archive/arcDescription/" + folder + "/6101.html"), new File(root + "archive/arcResolution/" + folder + "/6101.html"),
            new File(root + "archive/arcNotification/" + folder + "/6101.html"),
            new File(root + "archive/arcHistory/Request/" + AttachmentUtil.getInstance().getFolderNameForID(6101L) + "/6101/1.html") };
        for (File file : files) {
            FileUtils.writeStringToFile(file, "archived", "UTF-8");
        }
        // The saved query selects archived requests whose title is 'DelTest purge'; the doubled
        // quotes are SQL escaping inside the literal.
        sql("INSERT INTO SavedQuery (QUERYID, TABLENAME, CRITERIA) VALUES (6001, 'Arc_WorkOrder', 'Arc_WorkOrder.TITLE = ''DelTest purge''')");
        deletionSettings("6001");

        arcUtil.runWorkOrderArchive();

        assertEquals(0, rowsOf(6101, "Arc_"));
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
        // 15 rows remain for each of these, one fewer than REQUEST_ROWS because there is no states
        // row.
        assertEquals(REQUEST_ROWS.length - 1, rowsOf(6102, "Arc_"));
        assertEquals(REQUEST_ROWS.length - 1, rowsOf(6103, "Arc_"));
        // The deleted ids are logged as a comma-terminated list, here '6101,'.
        assertEquals(1, count("FROM ErrorLog WHERE MESSAGE = 'Deleted Archived Requests : 6101,' AND ACTION = 'Delete'"));
    }

    @Test
    public void failedDeleteIsRolledBackAndSteppedOver() throws Exception {
        request("", 6011, OLD, "DelTestClosed", "user@plain.test");
        request("", 6012, OLD, "DelTestClosed", "user@plain.test");
        // The trigger refuses 6011's note, so its delete fails, while 6012 has plain notes.
        sql("UPDATE WorkOrder_Notes SET NOTESTEXT = 'locked' WHERE WORKORDERID = 6011", "CREATE TRIGGER DelTestRefuse BEFORE DELETE ON WorkOrder_Notes FOR EACH ROW CALL '" + RefuseDelete.class.getName() + "'");
        deletionSettings(null);

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        // 6011 keeps all 16 rows, which shows its delete was rolled back, yet the isDeleted call
        // was recorded for it. The run then went on and deleted 6012.
        assertEquals(REQUEST_ROWS.length, rowsOf(6011, ""));
        assertTrue(recorded(6011));
        assertEquals(0, rowsOf(6012, ""));
    }

    @Test
    public void failedDeletesOnTwoPagesAreSteppedOver() throws Exception {
        // page 1: 60000-60999, of which 60000-60002 refuse; page 2: 61000 refuses, 61001 follows it.
        // Requests left by the other tests leave the rule, so the pages hold only these.
        sql("UPDATE WorkOrderStates SET STATUSID = 6002 WHERE STATUSID = 6001");
        for (long id : new long[] { 60000, 60001, 60002, 61000, 61001 }) {
            request("", id, OLD, "DelTestClosed", "user@plain.test");
        }
        // Requests 60003–60999 get only WorkOrder and states rows. Together with 60000–60002 they
        // fill 60000–60999, the 1000 ids the comment above calls page 1. They have no notes, so
        // the trigger never refuses them.
        sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, CREATEDTIME) SELECT X, 'Request', " + OLD + " FROM SYSTEM_RANGE(60003, 60999)",
            "INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) SELECT X, 6001 FROM SYSTEM_RANGE(60003, 60999)",
            "UPDATE WorkOrder_Notes SET NOTESTEXT = 'locked' WHERE WORKORDERID IN (60000, 60001, 60002, 61000)",
            "CREATE TRIGGER DelTestRefuse BEFORE DELETE ON WorkOrder_Notes FOR EACH ROW CALL '" + RefuseDelete.class.getName() + "'");
        deletionSettings(null);

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        // Four remain, the refused 60000–60002 and 61000, which shows both pages were processed
        // past their failures.
        assertEquals(4, count("FROM WorkOrder WHERE WORKORDERID BETWEEN 60000 AND 61001"));
        assertEquals(0, rowsOf(61001, ""));
    }

    @Test
    public void missingIdOrOtherCallIsNotSuccess() throws Exception {
        // DELETE of a missing id 6999 fails for both the live and the archived entity.
        assertEquals(MessageType.FAILED, SDPAPIUtil.invokeAPICall("request", 6999L, EntityOperation.DELETE, null, null, null, true, 1L, false, null).er.getFinalStatus());
        assertEquals(MessageType.FAILED, SDPAPIUtil.invokeAPICall("archive_request", 6999L, EntityOperation.DELETE, null, null, null, true, 1L, false, null).er.getFinalStatus());
        request("", 6031, OLD, "DelTestClosed", "user@plain.test");
        // A GET of existing request 6031 returns status code 4005 and deletes none of its 16 rows.
        assertEquals(4005, SDPAPIUtil.invokeAPICall("request", 6031L, EntityOperation.GET, null, null, null, true, 1L, false, null)
            .result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getInt("status_code"));
        assertEquals(REQUEST_ROWS.length, rowsOf(6031, ""));
    }

    @Test
    public void exceptionConditionsMatchRecipients() throws Exception {
        sql("INSERT INTO WorkOrder_Recipients (RECIPIENTID, WORKORDERID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (6021, 6021, 'alice@corp.test', 'TO')");
        Object[][] cases = { { "CONTAIN", "nobody, CORP", true }, { "BEGINS", "alice", true }, { "BEGINS", "corp", false }, { "ENDS", "corp.test", true },
            { "ENDS", "alice", false }, { "IS", "ALICE@corp.test", true }, { "IS", "alice", false }, { "IS_NOT", "bob@corp.test, carol@corp.test", true },
            { "IS_NOT", "bob@corp.test, alice@corp.test", false }, { "D_N_CONTAIN", "bob, carol", true }, { "D_N_CONTAIN", "bob, ali", false }, { "IS", " ", false } };
        // These comparators pair with the cases by index and are passed through as given.
        int[] comparators = { 2, 2, 2, 2, 2, 0, 0, 1, 1, 3, 3, 0 };
        for (int i = 0; i < cases.length; i++) {
            Vector values = new Vector(Arrays.asList(((String) cases[i][1]).split(",")));
            Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"), values, (String) cases[i][0], comparators[i]);
            // Limiting the criteria to WORKORDERID 6021 keeps recipients of other requests from
            // answering the query.
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), 6021L, QueryConstants.EQUAL));
            assertEquals(cases[i][0] + " " + cases[i][1], cases[i][2], !DataAccessUtil.getInstance().get("WorkOrder_Recipients", criteria).isEmpty());
        }
    }
}
