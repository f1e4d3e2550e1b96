/*
 * Tests the archive phase of SDArchiveUtil.runWorkOrderArchive end to end against the shared
 * database, the file store under the root directory and the Lucene index. Each test inserts
 * requests and their child rows with SQL, writes the matching files, sets DataArchiving rules in
 * GlobalConfig, runs the archive, and then checks three places: rows moved to the Arc_ tables,
 * files moved under archive/, and index keys switched. Settings are cleared after each test, and
 * every test gives its requests a status of its own, so no run picks up another test's requests.
 */
package com.adventnet.servicedesk.archive.util;

import static com.adventnet.servicedesk.TestDatabase.count;
import static com.adventnet.servicedesk.TestDatabase.sql;
import static com.adventnet.servicedesk.TestDatabase.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive phase of SDArchiveUtil.runWorkOrderArchive over requests made by hand (ids 5000-5999).
 * The rule selects only the test statuses, so other rows of the shared database are never archived.
 */
public class SDArchiveUtilArchiveTest {

    /**
     * Forty days back is older than the 30-day OlderThanDays rule: 40L*24*3600*1000 =
     * 3,456,000,000 ms. The L keeps that product from overflowing int.
     */
    private static final String OLD = String.valueOf(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
    private static String root;

    @BeforeClass
    public static void statuses() throws Exception {
        // The root directory prefixes every attachment, archive and index path used below.
        root = SDDataManager.getInstance().getRootDir();
        // With the index folder removed, the index checks only see documents written by these
        // runs.
        FileUtils.deleteQuietly(new File(root + "index"));
        // 5001 is not pending and 5002 is pending. This flag drives the CI count check, where only
        // the pending request lowers the counts.
        sql("INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (5001, 'ArcTestClosed', FALSE), (5002, 'ArcTestPending', TRUE)");
    }

    @After
    public void settingsOff() throws Exception {
        // Runs after every test, so one test's rules, exceptions, CMDB flag or migration flag
        // never reach the next run. The trigger is dropped here because a leftover trigger would
        // block every later delete of notes.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY IN ('DataArchiving', 'CMDB', 'Request_Conversation_Migration')",
            "DELETE FROM Archive_Exceptions WHERE EXCEPTION_TYPE = 'ARCHIVE'", "DROP TRIGGER IF EXISTS ArcTestRefuse");
    }

    /** Refuses to delete the notes of request 5013. */
    public static class RefuseDelete extends org.h2.tools.TriggerAdapter {
        /**
         * Throwing from fire aborts the DELETE, which makes the archive's removal of request
         * 5013's notes fail inside its transaction.
         */
        @Override
        public void fire(Connection con, ResultSet oldRow, ResultSet newRow) throws SQLException {
            // Every deleted note row reaches this check, and only those of request 5013 are
            // refused.
            if (oldRow.getLong("WORKORDERID") == 5013L) {
                throw new SQLException("notes of 5013 are locked");
            }
        }
    }

    /**
     * The status names go into the SQL literal as given, as a comma-separated list; COMPLETEDTIME
     * is the column compared against the 30 days.
     */
    private static void archiveSettings(String statuses) throws Exception {
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataArchiving', 'ScheduleArchive', 'true'), "
            + "('DataArchiving', 'DateColumn', 'COMPLETEDTIME'), ('DataArchiving', 'OlderThanDays', '30'), ('DataArchiving', 'Statuses', '" + statuses + "')");
    }

    /** A closed request with description, resolution, note, notification and history; n = 1..99 gives ids 5000+n etc. */
    private static void request(int n, long status) throws Exception {
        // The ids are laid out in blocks of 100. For n = 1: request 5001, notification 5101,
        // history 5201, history diff 5301, note 5401, notification recipient 5501, request image
        // 5601, note image 5701.
        long wo = 5000 + n, notify = 5100 + n;
        // The note holds a live request link, which the archive is expected to rewrite to an
        // archive_requests/archive_notes link.
        String img = "<p>see <img src=\"/api/v3/requests/" + wo + "/notes/" + (5400 + n) + "/inline_images/1\"></p>";
        // SERVICEID 5001 ties every request to CI 5001, the service CI used in the CI count check.
        // The diff's PREV_VALUE '1' and CURRENT_VALUE are status ids, which the archive resolves
        // to names.
        sql("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, COMPLETEDTIME, SERVICEID) VALUES (" + wo + ", 2, 'Printer " + wo + "', " + OLD + ", 5001)",
            "INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, OWNERID, EMAIL_CC) VALUES (" + wo + ", " + status + ", 2, 'cc" + n + "@local.test')",
            "INSERT INTO WorkOrderToDescription (WORKORDERID, FULLDESCRIPTION) VALUES (" + wo + ", '<div><img src=\"/api/v3/requests/" + wo + "/inline_images/2\"> broken</div>')",
            "INSERT INTO RequestResolution (REQUESTID, RESOLUTION, TECHNICIANID) VALUES (" + wo + ", 'Replaced toner', 2)",
            "INSERT INTO WorkOrder_Notes (NOTESID, WORKORDERID, NOTESTEXT) VALUES (" + (5400 + n) + ", " + wo + ", '" + img + "')",
            "INSERT INTO MediaDetails (MEDIAID, MODULE) VALUES (" + (5600 + n) + ", 'request')",
            "INSERT INTO WorkOrderImages (MEDIAID, WORKORDERID) VALUES (" + (5600 + n) + ", " + wo + ")",
            "INSERT INTO MediaDetails (MEDIAID, MODULE) VALUES (" + (5700 + n) + ", 'note')",
            "INSERT INTO NotesImages (MEDIAID, NOTESID) VALUES (" + (5700 + n) + ", " + (5400 + n) + ")",
            "INSERT INTO RequestNotification (NOTIFICATIONID, NOTIFICATIONTITLE, NOTIFICATIONTYPE) VALUES (" + notify + ", 'Re: printer', 'reply')",
            "INSERT INTO Notify_WorkOrder (NOTIFICATIONID, WORKORDERID) VALUES (" + notify + ", " + wo + ")",
            "INSERT INTO RequestNotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (" + notify + ", '<p onclick=\"x()\">Hello<script>x()</script></p>')",
            "INSERT INTO Notify_Recipients (RECIPIENTID, NOTIFICATIONID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (" + (5500 + n) + ", " + notify + ", 'user@local.test', 'TO')",
            "INSERT INTO WorkOrderHistory (HISTORYID, WORKORDERID, OPERATION) VALUES (" + (5200 + n) + ", " + wo + ", 'UPDATE')",
            "INSERT INTO WorkOrderHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (" + (5300 + n) + ", " + (5200 + n) + ", 'STATUSID', '1', '" + status + "')");
        // Clearing an archived history folder left by an earlier run means the later file check
        // reflects this run only.
        FileUtils.deleteQuietly(new File(root + "archive/arcHistory/Request/5000-5999/" + wo));
        // The history file sits under the live folder layout that the archive is expected to move;
        // its link is rewritten on the way.
        File history = new File(root + "fileAttachments/History/Request/5000-5999/" + wo + "/5301_1.html");
        FileUtils.writeStringToFile(history, "<p><img src=\"/api/v3/requests/" + wo + "/x.png\"></p>", StandardCharsets.UTF_8);
    }

    /** A task with comment, history diff and worklog, a request worklog, an approval level and a catalog answer for request 5001. */
    private static void taskApprovalAndCatalog() throws Exception {
        // Task 5801 takes status 5001, whose name is expected in Arc_TaskDetails. Charge 5881
        // belongs to the request and 5882 to the task. Of the three catalog answers, 5941 names
        // software 5931, which exists. 5942 names 5939, which has no SoftwareList row, and 5943
        // answers question 5929, which has no Questions row. The archived answers are therefore
        // expected as "Office Suite,5939,Blue one".
        sql("INSERT INTO TaskDetails (TASKID, TITLE, STATUSID) VALUES (5801, 'Order toner', 5001)",
            "INSERT INTO WO_ToTaskDetails (TASKID, WORKORDERID) VALUES (5801, 5001)",
            "INSERT INTO TaskComments (COMMENTID, TASKID, COMMENT) VALUES (5851, 5801, 'ordered')",
            "INSERT INTO TaskDetailsHistory (HISTORYID, TASKID, OPERATION) VALUES (5861, 5801, 'UPDATE')",
            "INSERT INTO TaskDetailsHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE) VALUES (5871, 5861, 'Description', '<img src=\"/api/v3/requests/5001/tasks/5801/a.png\">')",
            "INSERT INTO ChargesTable (CHARGEID, DESCRIPTION) VALUES (5881, 'request work'), (5882, 'task work')",
            "INSERT INTO WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (5881, 5001)",
            "INSERT INTO TaskToCharge (CHARGEID, TASKID) VALUES (5882, 5801)",
            "INSERT INTO Request_ApprovalLevel (LEVELID, ENTITYID, LEVEL, NAME) VALUES (5901, 5001, 1, 'Manager')",
            "INSERT INTO WorkOrder_Resources (MAPPINGID, WORKORDERID, RESOURCENAME) VALUES (5911, 5001, 'Software')",
            "INSERT INTO Questions (QUESTIONID, QUESTION, REFERENCED) VALUES (5921, 'Which product?', 1)",
            "INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME) VALUES (5931, 'Office Suite')",
            "INSERT INTO ResourcesQAMapping (UID, MAPPINGID, QUESTIONID, ANSWER) VALUES (5941, 5911, 5921, '5931'), (5942, 5911, 5921, '5939'), (5943, 5911, 5929, 'Blue one')");
    }

    private static File file(String folder, long id) throws Exception {
        // An archived HTML file lives at archive/<folder>/<getDescFolder(id)>/<id>.html, the same
        // layout the archive writes to.
        return new File(root + "archive/" + folder + "/" + SDArchiveUtil.getInstance().getDescFolder(id) + "/" + id + ".html");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void archiveRunMovesMatchingRequestsAndKeepsExcepted() throws Exception {
        // Request 5001 is closed, 5002 is pending and 5003 is closed. 5003 is later kept back by
        // the CC exception.
        request(1, 5001);
        request(2, 5002);
        request(3, 5001);
        // a long description kept as an attachment is written out and its attachment removed
        File stored = new File(root + "fileAttachments/Request/5002/desc.html");
        // A long description is stored as an attachment file. The archive must read it into the
        // archived description and then remove both the file and attachment row 5951.
        FileUtils.writeStringToFile(stored, "<p>Long description</p>", StandardCharsets.UTF_8);
        sql("UPDATE WorkOrderToDescription SET ATTACHMENTID = 5951 WHERE WORKORDERID = 5002",
            "INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH) VALUES (5951, 'desc.html', '../fileAttachments/Request/5002/desc.html')");
        // TO/CC rule: a CC address at keep.test keeps request 5003; the same address as TO (5002) does not
        sql("INSERT INTO WorkOrder_Recipients (RECIPIENTID, WORKORDERID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (5511, 5002, 'boss@keep.test', 'TO'), (5512, 5003, 'boss@keep.test', 'CC')",
            "INSERT INTO Archive_Exceptions (EXCEPTION_TYPE, RULE_STRING, CONDITION_STRING, VALUE) VALUES ('ARCHIVE', 'CC_EMAIL', 'CONTAIN', 'keep.test')",
            "INSERT INTO CI (CIID, CINAME, SERVICEID, RESOURCEID) VALUES (5001, 'Mail service', 5001, NULL), (5002, 'Laptop', NULL, 5090)",
            "INSERT INTO CIModuleCount (CIID, MODULE, ITEMCOUNT) VALUES (5001, 'Request', 3), (5002, 'Request', 3)",
            "INSERT INTO WorkOrderToAsset (WORKORDERID, ASSETID) VALUES (5001, 5090), (5002, 5090)",
            "UPDATE WorkOrder SET ASSETID = 5090 WHERE WORKORDERID IN (5001, 5002)",
            "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('CMDB', 'IS_CMDB_ENABLED', 'true')");
        // Both test statuses are selected, so 5001 and 5002 qualify on status and age, and only
        // the exception saves 5003.
        archiveSettings("ArcTestClosed,ArcTestPending");
        taskApprovalAndCatalog();
        // Archived files left by an earlier run are deleted, so each existence check speaks for
        // this run. 5101 and 5102 are notification ids.
        for (long id : new long[]{5001, 5002, 5101, 5102}) {
            FileUtils.deleteQuietly(file("arcDescription", id));
            FileUtils.deleteQuietly(file("arcResolution", id));
            FileUtils.deleteQuietly(file("arcNotification", id));
        }

        // the active requests are in the search index before the run
        LuceneIndexUtil.getInstance().addToIndexRecord(DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[]{5001L, 5003L}, QueryConstants.IN)));
        // The timestamp limits the ErrorLog counts below to entries written by this run.
        long before = System.currentTimeMillis();

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        // Two of the three requests are archived, because the CC exception keeps 5003 active.
        assertEquals(2, count("FROM Arc_WorkOrder WHERE WORKORDERID IN (5001, 5002, 5003)"));
        assertEquals(0, count("FROM WorkOrder WHERE WORKORDERID IN (5001, 5002)"));
        assertEquals(1, count("FROM WorkOrder WHERE WORKORDERID = 5003"));
        assertEquals(1, count("FROM WorkOrderStates WHERE WORKORDERID = 5003"));
        // The archived row holds the status name, resolved from the status id in WorkOrderStates.
        assertEquals("ArcTestPending", value("SELECT STATUSNAME FROM Arc_WorkOrder WHERE WORKORDERID = 5002"));
        // EMAIL_CC comes from WorkOrderStates and ends up on the archived request row.
        assertEquals("cc1@local.test", value("SELECT EMAIL_CC FROM Arc_WorkOrder WHERE WORKORDERID = 5001"));
        // No live child rows remain for the archived requests in any table keyed by WORKORDERID.
        for (String table : new String[]{"WorkOrderStates", "WorkOrder_Notes", "WorkOrderHistory", "WorkOrderToDescription", "Notify_WorkOrder", "WorkOrder_Recipients"}) {
            assertEquals(table, 0, count("FROM " + table + " WHERE WORKORDERID IN (5001, 5002)"));
        }
        assertEquals(0, count("FROM RequestNotification WHERE NOTIFICATIONID IN (5101, 5102)"));
        assertEquals(0, count("FROM WorkOrderHistoryDiff WHERE HISTORYDIFFID IN (5301, 5302)"));
        assertEquals(2, count("FROM Arc_Notification WHERE NOTIFICATIONID IN (5101, 5102)"));
        // 5501 is the recipient of notification 5101, and 5511 is the TO recipient of request
        // 5002.
        assertEquals(1, count("FROM Arc_Notify_Recipients WHERE RECIPIENTID = 5501"));
        assertEquals(1, count("FROM Arc_WorkOrder_Recipients WHERE RECIPIENTID = 5511"));
        assertEquals(2, count("FROM Arc_RequestResolution WHERE REQUESTID IN (5001, 5002)"));
        // history diff ids resolved to names; note image links rewritten; request images re-moduled
        assertEquals("Open", value("SELECT PREV_VALUE FROM Arc_WorkOrderHistoryDiff WHERE HISTORYDIFFID = 5301"));
        assertEquals("ArcTestClosed", value("SELECT CURRENT_VALUE FROM Arc_WorkOrderHistoryDiff WHERE HISTORYDIFFID = 5301"));
        assertTrue(((String) value("SELECT NOTESTEXT FROM Arc_WorkOrder_Notes WHERE NOTESID = 5401")).contains("/api/v3/archive_requests/5001/archive_notes/5401/"));
        // Media 5701 is a note image and 5601 a request image, so both take archive modules. 5603
        // belongs to the kept request 5003 and keeps 'request'.
        assertEquals("archive_note", value("SELECT MODULE FROM MediaDetails WHERE MEDIAID = 5701"));
        assertEquals("archive_request", value("SELECT MODULE FROM MediaDetails WHERE MEDIAID = 5601"));
        assertEquals("request", value("SELECT MODULE FROM MediaDetails WHERE MEDIAID = 5603"));
        // The archived task carries its status name; the task comment, history and charges move
        // with it.
        assertEquals("ArcTestClosed", value("SELECT STATUSNAME FROM Arc_TaskDetails WHERE TASKID = 5801"));
        assertEquals(0, count("FROM TaskDetails WHERE TASKID = 5801"));
        assertEquals(1, count("FROM Arc_TaskComments WHERE COMMENTID = 5851"));
        assertEquals(1, count("FROM Arc_TaskDetailsHistory WHERE HISTORYID = 5861"));
        assertTrue(((String) value("SELECT PREV_VALUE FROM Arc_TaskDetailsHistoryDiff WHERE HISTORYDIFFID = 5871")).contains("/api/v3/archive_requests/5001/archive_task/5801/"));
        assertEquals(2, count("FROM Arc_ChargesTable WHERE CHARGEID IN (5881, 5882)"));
        assertEquals(0, count("FROM ChargesTable WHERE CHARGEID IN (5881, 5882)"));
        assertEquals(1, count("FROM Arc_TaskToCharge WHERE CHARGEID = 5882"));
        assertEquals("Manager", value("SELECT NAME FROM Arc_Request_ApprovalLevel WHERE ENTITYID = 5001"));
        // a software removed from the list since, and a question deleted since, keep the stored answer
        assertEquals("Office Suite,5939,Blue one", value("SELECT LISTAGG(ANSWER, ',') WITHIN GROUP (ORDER BY UID) FROM Arc_WorkOrder_CatResQuestions WHERE RESOURCEID = 5911"));
        // The answer row leaves the live mapping table once it has been copied.
        assertEquals(0, count("FROM ResourcesQAMapping WHERE UID = 5941"));
        // only the pending request lowers the CI counts of its service and asset
        assertEquals(2L, value("SELECT ITEMCOUNT FROM CIModuleCount WHERE CIID = 5001"));
        assertEquals(2L, value("SELECT ITEMCOUNT FROM CIModuleCount WHERE CIID = 5002"));

        // The description file's inline image link is rewritten from /requests/ to
        // /archive_requests/.
        String description = read(file("arcDescription", 5001));
        assertTrue(description, description.contains("src=\"/api/v3/archive_requests/5001/inline_images/2\""));
        assertTrue(read(file("arcResolution", 5002)).contains("Replaced toner"));
        assertTrue(read(file("arcDescription", 5002)).contains("Long description"));
        // The attachment file and its row are removed once the long description has been written
        // to the archive file.
        assertFalse(stored.exists());
        assertEquals(0, count("FROM SDeskAttachment WHERE ATTACHMENTID = 5951"));
        String notification = read(file("arcNotification", 5101));
        assertTrue(notification.contains("Hello"));
        // Script tags and event attributes are stripped from the archived notification HTML, while
        // its text stays.
        assertFalse(notification, notification.contains("script") || notification.contains("onclick"));
        // The excepted request gets no archived description file.
        assertFalse(file("arcDescription", 5003).exists());
        // The history folder is moved: the archived copy has rewritten links, 5001's live folder
        // is gone, and the kept 5003's live folder stays.
        File history = new File(root + "archive/arcHistory/Request/5000-5999/5001/5301_1.html");
        assertTrue(read(history).contains("/api/v3/archive_requests/5001/x.png"));
        assertFalse(new File(root + "fileAttachments/History/Request/5000-5999/5001").exists());
        assertTrue(new File(root + "fileAttachments/History/Request/5000-5999/5003").exists());

        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(root + "index")))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // In the index, archived request 5001 appears under an arc_workorder key and no longer
            // under workorder. Kept 5003 keeps its key, and notification 5102 is indexed with its
            // stored title.
            assertEquals(1, searcher.count(new TermQuery(new Term("key", "arc_workorder:5001"))));
            int notificationDoc = searcher.search(new TermQuery(new Term("key", "arc_notification:5102")), 1).scoreDocs[0].doc;
            assertEquals("Re: printer", searcher.storedFields().document(notificationDoc).get("NOTIFICATIONTITLE"));
            assertEquals(0, searcher.count(new TermQuery(new Term("key", "workorder:5001"))));
            assertEquals(1, searcher.count(new TermQuery(new Term("key", "workorder:5003"))));
        }
        // Exactly one start entry and one completion entry are logged since the timestamp.
        assertEquals(1, count("FROM ErrorLog WHERE MESSAGE = 'Scheduled Data Archiving started.' AND OCCURREDTIME >= " + before));
        assertEquals(1, count("FROM ErrorLog WHERE MESSAGE = 'Scheduled Data Archiving/Deletion completed.' AND OCCURREDTIME >= " + before));

        // a second run finds nothing more to do
        SDArchiveUtil.getInstance().runWorkOrderArchive();
        // A second run changes nothing and logs no archive failure for any 500x request.
        assertEquals(2, count("FROM Arc_WorkOrder WHERE WORKORDERID IN (5001, 5002, 5003)"));
        assertEquals(1, count("FROM WorkOrder WHERE WORKORDERID = 5003"));
        assertEquals(0, count("FROM ErrorLog WHERE MESSAGE LIKE 'Archivinig Failed for WorkOrder : 500_'"));
    }

    @Test
    public void failingBatchIsRetriedOneRequestAtATime() throws Exception {
        // A status of its own means only 5011–5013 match this run's rule.
        sql("INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (5003, 'ArcTestRetry', FALSE)");
        request(11, 5003);
        request(12, 5003);
        request(13, 5003);
        // an archived note with the id of request 5012's note makes its copy fail; 5013's notes refuse the delete
        sql("INSERT INTO Arc_WorkOrder_Notes (NOTESID, WORKORDERID) VALUES (5412, 5999)",
            "CREATE TRIGGER ArcTestRefuse BEFORE DELETE ON WorkOrder_Notes FOR EACH ROW CALL '" + RefuseDelete.class.getName() + "'");
        // Only ArcTestRetry is selected, so requests from the other test stay out.
        archiveSettings("ArcTestRetry");
        // The file is removed first, so its absence afterwards shows that nothing was written for
        // the failed request.
        FileUtils.deleteQuietly(file("arcDescription", 5012));

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        // After the batch fails, requests are retried one at a time. 5011 is archived alone, 5012
        // fails on the duplicate note id and stays live with its description, and the failure is
        // logged once as an Error.
        assertEquals(1, count("FROM Arc_WorkOrder WHERE WORKORDERID = 5011"));
        assertEquals(0, count("FROM WorkOrder WHERE WORKORDERID = 5011"));
        assertEquals(0, count("FROM Arc_WorkOrder WHERE WORKORDERID = 5012"));
        assertEquals(1, count("FROM WorkOrder WHERE WORKORDERID = 5012"));
        assertEquals(1, count("FROM WorkOrderToDescription WHERE WORKORDERID = 5012"));
        assertTrue(file("arcDescription", 5011).exists());
        assertFalse(file("arcDescription", 5012).exists());
        assertEquals(1, count("FROM ErrorLog WHERE MESSAGE = 'Archivinig Failed for WorkOrder : 5012' AND TYPE = 'Error'"));
        // a batch that fails after its history folder was copied keeps the folder
        assertEquals(1, count("FROM WorkOrder WHERE WORKORDERID = 5013"));
        // Request 5013 fails on the refused note delete, and its history folder is kept in place.
        assertTrue(new File(root + "fileAttachments/History/Request/5000-5999/5013/5301_1.html").exists());
        // the rolled-back batch left nothing in the search index
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(root + "index")))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // Only 5011, archived in its own retry, is indexed; the failed 5012 left no
            // arc_workorder document.
            assertEquals(1, searcher.count(new TermQuery(new Term("key", "arc_workorder:5011"))));
            assertEquals(0, searcher.count(new TermQuery(new Term("key", "arc_workorder:5012"))));
        }
    }

    @Test
    public void runIsSkippedWhileConversationMigrationIsPending() throws Exception {
        sql("INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (5004, 'ArcTestSkip', FALSE)");
        request(21, 5004);
        archiveSettings("ArcTestSkip");
        // IS_COMPLETED 'false' makes the run stop before archiving anything.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Request_Conversation_Migration', 'IS_COMPLETED', 'false')");
        long before = System.currentTimeMillis();

        SDArchiveUtil.getInstance().runWorkOrderArchive();

        assertEquals(1, count("FROM WorkOrder WHERE WORKORDERID = 5021"));
        assertEquals(0, count("FROM Arc_WorkOrder WHERE WORKORDERID = 5021"));
        // Even a skipped run logs a message and stores LastArchiveTime no earlier than the start
        // of the test.
        assertEquals(1, count("FROM ErrorLog WHERE MESSAGE LIKE 'Scheduled Data Archiving/Deletion skipped%' AND OCCURREDTIME >= " + before));
        assertTrue(Long.parseLong((String) value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DataArchiving' AND PARAMETER = 'LastArchiveTime'")) >= before);
    }

    @Test
    public void modifyContentValueRewritesRequestImageLinksPerTable() throws Exception {
        SDArchiveUtil util = SDArchiveUtil.getInstance();
        String note = "<img src=\"/api/v3/requests/7/notes/9/inline_images/1\">";
        // The target table decides the rewrite. For Arc_NotesImages both segments change, to
        // archive_requests and archive_notes; for Arc_WorkOrder only the request segment changes;
        // with no table the text comes back unchanged.
        assertEquals("<img src=\"/api/v3/archive_requests/7/archive_notes/9/inline_images/1\">", util.modifyContentValue(null, note, "Arc_NotesImages"));
        assertEquals("<img src=\"/api/v3/archive_requests/7/notes/9/inline_images/1\">", util.modifyContentValue(null, note, "Arc_WorkOrder"));
        assertEquals(note, util.modifyContentValue(null, note, null));
        // Task worklog and task comment links get archive_task plus archive_worklogs or
        // archive_task_comment. For history diffs the first argument, such as "Comments" or
        // "NOTE", picks the rewrite.
        assertEquals("<img src=\"/api/v3/archive_requests/7/archive_task/3/archive_worklogs/4\">",
            util.modifyContentValue(null, "<img src=\"/api/v3/requests/7/tasks/3/worklogs/4\">", "Arc_ChargesImages"));
        assertEquals("<img src=\"/api/v3/archive_requests/7/archive_task/3/archive_task_comment/5\">",
            util.modifyContentValue("Comments", "<img src=\"/api/v3/requests/7/tasks/3/comments/5\">", "Arc_TaskDetailsHistoryDiff"));
        assertEquals("<img src=\"/api/v3/archive_requests/7/archive_notes/9\">",
            util.modifyContentValue("NOTE", "<img src=\"/api/v3/requests/7/notes/9\">", "Arc_WorkOrderHistoryDiff"));
        // A link outside /api/v3/requests/ is left as it is, and null content returns null.
        assertEquals("<img src=\"/images/logo.png\">", util.modifyContentValue(null, "<img src=\"/images/logo.png\">", "Arc_NotesImages"));
        assertNull(util.modifyContentValue(null, null, "Arc_Notification"));
    }
}
