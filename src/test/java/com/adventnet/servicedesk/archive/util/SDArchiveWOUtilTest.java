/*
 * Tests SDArchiveWOUtil against the shared test database. The one-time fixture inserts users, two
 * archived requests, tasks and attachments, and each test adds its own rows through sql() before
 * calling the singleton. Because access rights decide what comes back, every call is made after
 * SignInFilter.setCurrentUser picks the viewer. After each test, signOut clears that user and
 * deletes the GlobalConfig rows the tests add, so one test's settings cannot change another's
 * results. A proxy request stores attributes in a map, which lets the test read back what
 * setDetailsInRequest put into it.
 */
package com.adventnet.servicedesk.archive.util;

import static com.adventnet.servicedesk.TestDatabase.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.iam.security.SignInFilter;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Views of archived requests made by hand (ids 7000-7999): request 7100 of requester 7001 (VIP),
 * technician 7002, on behalf of 7003 (VIP); request 7110 of requester 7004.
 */
public class SDArchiveWOUtilTest {

    /**
     * Fixed epoch-millisecond time reused for created, signed, started and sent times; the tests
     * check only the year of the sign-off time formatted from it.
     */
    private static final long T = 1700000000000L;
    private static SDArchiveWOUtil util;

    @BeforeClass
    public static void archivedRequests() throws Exception {
        util = SDArchiveWOUtil.getInstance();
        // Request 7110 has no owner, OBO user, priority or template, and task 7802 has empty
        // fields, which drives the "" and "N/A" cases later. Both requests share ASSETID 7500,
        // which the workstation count relies on. Users 7003 and 7004 have no email and no login
        // row.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7001, 'Rita'), (7002, 'Tom'), (7003, 'Olga'), (7004, 'Otto')",
            "INSERT INTO SDUser (USERID, EMAILID, ISVIPUSER, ISTECHNICIAN) VALUES (7001, 'rita@x', TRUE, FALSE), (7002, 'tom@x', FALSE, TRUE), (7003, NULL, TRUE, FALSE), (7004, NULL, FALSE, FALSE)",
            "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (7001, 'rita7'), (7002, 'tom7')",
            "INSERT INTO ServiceDefinition (SERVICEID, NAME, TABLENAME) VALUES (7650, 'Email7', 'SvcFields7650')",
            "CREATE TABLE Arc_SvcFields7650 (WORKORDERID BIGINT PRIMARY KEY, LAPTOPMODEL VARCHAR(50))",
            "INSERT INTO Arc_SvcFields7650 VALUES (7100, 'X1')",
            "INSERT INTO RequestTemplate (TEMPLATEID, NAME, IS_CATALOG_TEMPLATE, SERVICEID) VALUES (7600, 'Laptop', TRUE, 7650)",
            "INSERT INTO Arc_WorkOrder (WORKORDERID, REQUESTERID, OWNERID, OBOID, TITLE, STATUSNAME, PRIORITYNAME, CREATEDTIME, HASCHANGE, CLOSEACCEPTED, ISFCR, SERVICENAME, ASSETID, TEMPLATEID, IS_CATALOG_TEMPLATE)"
                + " VALUES (7100, 7001, 7002, 7003, 'Printer', 'Closed', 'High', " + T + ", TRUE, 'YES', TRUE, 'Email7', 7500, 7600, TRUE),"
                + " (7110, 7004, NULL, NULL, 'Other', 'Open', NULL, " + T + ", FALSE, NULL, FALSE, 'Web', 7500, NULL, FALSE)",
            "INSERT INTO Arc_WorkOrder_Recipients (RECIPIENTID, WORKORDERID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (7101, 7100, 'a@x', 'TO'), (7102, 7100, 'b@x', 'TO'), (7103, 7100, 'c@x', 'CC')",
            "INSERT INTO Arc_WorkOrder_Signoff (WORKORDERID, SIGNEDBY, SIGNEDTIME, COMMENTS) VALUES (7100, 7002, " + T + ", 'done')",
            "INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTKEY, CREATEDBY, CREATEDTIME) VALUES"
                + " (7701, 'log.txt', './fileAttachments/7701', 'k7701', 7002, " + T + "), (7702, 'shot.png', './fileAttachments/7702', 'k7702', 7002, NULL)",
            "INSERT INTO Arc_WO_ToTaskDetails (TASKID, WORKORDERID) VALUES (7801, 7100), (7802, 7110)",
            "INSERT INTO Arc_TaskDetails (TASKID, TITLE, DESCRIPTION, STATUSNAME, OWNERID, ACTUALSTARTTIME) VALUES (7801, 'Swap toner', '<img src=\"/api/v3/archive_requests/7100/archive_task/7801/inline_images/7303\">', 'Closed', 7002, " + T + "), (7802, 'Hidden', NULL, NULL, NULL, NULL)");
    }

    @After
    public void signOut() throws Exception {
        // Clears the signed-in user so a later test cannot run under the rights of the previous
        // one.
        SignInFilter.setCurrentUser(null);
        // Removes only the categories the tests insert, so switches such as ENABLE_SIGNOFF set by
        // one test do not show up in another.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY IN ('Signoff', 'RequestClosure', 'Personalize')");
    }

    private static HttpServletRequest request() {
        Map<Object, Object> attributes = new HashMap<Object, Object>();
        // Only setAttribute, getAttribute and getLocale are answered, and every other method
        // returns null. A proxy returning null for a method with a primitive return type throws on
        // unboxing, so the tested paths must call no such method.
        return (HttpServletRequest) Proxy.newProxyInstance(SDArchiveWOUtilTest.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
            if ("setAttribute".equals(method.getName())) {
                // Mirrors Map.put, so the previous value is what setAttribute's proxy call
                // returns.
                return attributes.put(args[0], args[1]);
            }
            return "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : "getLocale".equals(method.getName()) ? Locale.ENGLISH : null;
        });
    }

    /**
     * Signs in the given user, asserts that setDetailsInRequest reports the expected found flag,
     * and returns the "ArchiveWOProp" Hashtable. That table is read even when found is false,
     * because the method still fills it with empty values then.
     */
    private static Hashtable details(Long user, Long woId, boolean found) throws Exception {
        SignInFilter.setCurrentUser(user);
        HttpServletRequest request = request();
        assertEquals(found, util.setDetailsInRequest(woId, request));
        return (Hashtable) request.getAttribute("ArchiveWOProp");
    }

    @Test
    public void detailsOfAnArchivedRequestGoIntoTheRequest() throws Exception {
        // Turning on sign-off and close confirmation is what makes the SIGNOFF_* and
        // CLOSE_COMMENTS_ENABLED entries appear below.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Signoff', 'ENABLE_SIGNOFF', 'true'), ('RequestClosure', 'CLOSE_CONFIRMATION', 'true'), ('Personalize', 'DATE_FORMAT', '')");
        // Technician 7002 is the owner of request 7100, so the full view is expected.
        Hashtable wo = details(7002L, 7100L, true);
        assertEquals("Printer", wo.get("TITLE"));
        assertEquals("Rita", wo.get("REQUESTERNAME"));
        assertEquals("Tom", wo.get("OWNERNAME"));
        assertEquals("Olga", wo.get("OBOUSERNAME"));
        assertEquals("High", wo.get("PRIORITY"));
        assertEquals(T, wo.get("CREATEDTIME_LONG"));
        // The stored value 'YES' comes back as "Yes".
        assertEquals("Yes", wo.get("CLOSEACCEPTED"));
        // No close comments were stored, so the placeholder "N/A" appears.
        assertEquals("N/A", wo.get("CLOSE_COMMENTS"));
        assertEquals(true, wo.get("CLOSE_COMMENTS_ENABLED"));
        // The two TO recipients are joined by a comma without spaces, and the CC recipient goes
        // into its own key.
        assertEquals("a@x,b@x", wo.get("TOADDRESS"));
        assertEquals("c@x", wo.get("CCADDRESS"));
        // ISVIPUSER reflects requester 7001, and OBUSERISVIP reflects the on-behalf user 7003.
        assertEquals(true, wo.get("ISVIPUSER"));
        assertEquals(true, wo.get("OBUSERISVIP"));
        assertEquals("Tom", wo.get("SIGNOFF_BY"));
        assertEquals("done", wo.get("SIGNOFF_COMMENTS"));
        assertTrue((String) wo.get("SIGNOFF_TIME"), ((String) wo.get("SIGNOFF_TIME")).contains("2023"));
        // HASCHANGE is true, yet technician 7002 gets no change link; user 2 does, as the next
        // test shows.
        assertEquals(false, wo.get("VIEW_CHANGE"));
        assertEquals(false, wo.get("EDIT_CHANGE_LINK"));
        // No due time was stored, so the value is empty rather than "N/A".
        assertEquals("", wo.get("DUEBYTIME"));
        // the catalog template's service brings its archived field table along
        DataObject arcDO = util.getArchiveWorkOrder(7100L);
        assertEquals("X1", arcDO.getFirstValue("Arc_SvcFields7650", "LAPTOPMODEL"));
    }

    @Test
    public void detailsFollowTheUsersRights() throws Exception {
        // The requester's own view omits the VIP flag and the sign-off keys.
        Hashtable requester = details(7001L, 7100L, true);
        assertFalse(requester.containsKey("ISVIPUSER"));
        assertFalse(requester.containsKey("SIGNEDOFF"));
        // User 2 is not created by the fixture, yet it is expected to see the change.
        assertEquals(true, details(2L, 7100L, true).get("VIEW_CHANGE"));
        // User 7004 is not the requester, owner or on-behalf user of 7100, so the lookup reports
        // not found and leaves an empty TITLE.
        Hashtable other = details(7004L, 7100L, false);
        assertEquals("", other.get("TITLE"));
        // Still signed in as 7004 from the previous call, so access is refused; with no user at
        // all it is refused too.
        assertFalse(util.checkUserAccessPersmission(7100L));
        SignInFilter.setCurrentUser(null);
        assertFalse(util.checkUserAccessPersmission(7100L));
        // 7004 is the requester of 7110, whose null OBOID gives an empty name.
        assertEquals("", details(7004L, 7110L, true).get("OBOUSERNAME"));
        // A request with no parent is reported as its own parent, and an unknown id gives null.
        assertEquals(Long.valueOf(7100), util.getParentArchivedRequest(7100L));
        assertNull(util.getParentArchivedRequest(7999L));
    }

    @Test
    public void notesShowMentionsAndTokenizedImagesOfTheNote() throws Exception {
        // Prefix of inline-image links that point at note 7203.
        String img = "<img src=\"/api/v3/archive_requests/7100/archive_notes/7203/inline_images/";
        sql("INSERT INTO Arc_WorkOrder_Notes (NOTESID, WORKORDERID, NOTESTEXT, ISPUBLIC, CREATEDBY, CREATEDTIME) VALUES (7201, 7100, 'ask @[7002]\nand @[7998] @[99999999999999999999]', TRUE, 7001, 1000),"
                + " (7202, 7100, 'private', FALSE, 7002, 2000), (7203, 7100, '" + img + "7301\">" + img + "7302\">', TRUE, 7001, 3000)",
            "UPDATE Arc_WorkOrder_Notes SET UPDATEDBY = 7002, UPDATEDTIME = 4000 WHERE NOTESID = 7203",
            "INSERT INTO MediaDetails (MEDIAID, MODULE) VALUES (7301, 'archive_note'), (7302, 'archive_note')",
            "INSERT INTO Arc_NotesImages (MEDIAID, NOTESID) VALUES (7301, 7203)");
        // Without the private flag only public notes 7201 and 7203 come back, keyed by NOTESID in
        // ascending order.
        TreeMap notes = util.getNotes(7100L, false);
        assertEquals("[7201, 7203]", notes.keySet().toString());
        Properties mention = (Properties) notes.get(7201L);
        // Only @[7002] names a known user and becomes a mention span. The unknown id and the
        // number too large for a long stay as written, and the newline becomes <br>.
        assertEquals("ask <span class=\"user-mention\" data-user-id=\"7002\">@Tom</span><br>and @[7998] @[99999999999999999999]", mention.get("NOTESTEXT"));
        assertEquals("Rita", mention.get("USERNAME"));
        // NOTESDATE is the raw millisecond value rendered as a string.
        assertEquals("1000", mention.get("NOTESDATE"));
        Properties images = (Properties) notes.get(7203L);
        // Note 7203 was created by Rita but updated by Tom, and the updater's name is the one
        // shown.
        assertEquals("Tom", images.get("USERNAME"));
        String text = (String) images.get("NOTESTEXT");
        // Media 7301 is linked to note 7203 and gets a token. Media 7302 exists only in
        // MediaDetails and keeps its plain link.
        assertTrue(text, text.contains("inline_images/7301?token="));
        assertTrue(text, text.contains("inline_images/7302\""));
        assertEquals(3, util.getNotes(7100L, true).size());
    }

    @Test
    public void costsOfTheRequestAndItsTasks() throws Exception {
        // Charge 7401 belongs to request 7100, 7402 to its task 7801, and 7403 to the other
        // request. The model must therefore hold two rows, the request's own charge and its
        // task's.
        sql("INSERT INTO Arc_ChargesTable (CHARGEID, TECHNICIANID, TOTAL_CHARGE) VALUES (7401, 7002, 10), (7402, NULL, 5), (7403, 7002, 7)",
            "INSERT INTO Arc_WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (7401, 7100), (7403, 7110)",
            "INSERT INTO Arc_TaskToCharge (CHARGEID, TASKID) VALUES (7402, 7801)");
        CVTableModelImpl model = (CVTableModelImpl) util.getCostCVModel(7100L);
        assertEquals(Long.valueOf(2), model.getTotalRecordsCount());
        List<String> columns = new ArrayList<String>();
        // Collects the first ten column names so values are located by name rather than by
        // position; the model must have at least ten columns.
        for (int i = 0; columns.size() < 10; i++) {
            columns.add(model.getColumnName(i));
        }
        assertEquals("Tom", model.getValueAt(0, columns.indexOf("TechnicianName")));
        assertEquals(7002L, ((Number) model.getValueAt(0, columns.indexOf("TechnicianID"))).longValue());
        // The task charge sorts after the request charge.
        assertEquals(7402L, ((Number) model.getValueAt(1, columns.indexOf("Rcid"))).longValue());
    }

    @Test
    public void resolutionComesFromTheArchiveFileElseFromTheRow() throws Exception {
        // Database row used while no resolution file exists.
        sql("INSERT INTO Arc_RequestResolution (REQUESTID, RESOLUTION, TECHNICIANID, LASTUPDATEDTIME) VALUES (7100, 'stored', 7002, 5)");
        assertEquals("stored", util.getResolutionProp(7100L).get("RESOLUTION"));
        assertEquals("Tom", util.getResolutionProp(7100L).get("RESOLVER"));
        // Path is rootDir + archive/arcResolution/ + the request's description folder + <id>.html.
        File file = new File(SDDataManager.getInstance().getRootDir() + "archive/arcResolution/" + SDArchiveUtil.getInstance().getDescFolder(7100L) + "/7100.html");
        FileUtils.writeStringToFile(file, "<p>from\nfile</p>", StandardCharsets.UTF_8);
        try {
            // Once the file exists it takes precedence over the row, and its line breaks are
            // removed.
            assertEquals("<p>fromfile</p>", util.getResolutionProp(7100L).get("RESOLUTION"));
        } finally {
            // Deleted so later runs fall back to the row again.
            FileUtils.deleteQuietly(file);
        }
        // A request with neither a file nor a row yields null.
        assertNull(util.getResolutionProp(7110L));
    }

    @Test
    public void historyInTimeOrderWithPreviousValues() throws Exception {
        // Inserted out of time order on purpose.
        sql("INSERT INTO Arc_WorkOrderHistory (HISTORYID, WORKORDERID, OPERATION, OPERATIONTIME) VALUES (7501, 7100, 'UPDATE', 20), (7502, 7100, 'CREATE', 10)",
            "INSERT INTO Arc_WorkOrderHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (7511, 7501, 'STATUS', 'Open', 'Closed')");
        DataObject history = util.getHistory(7100L);
        Iterator rows = history.getRows("Arc_WorkOrderHistory");
        // The CREATE entry at time 10 comes first, so rows are ordered by OPERATIONTIME.
        assertEquals(7502L, ((Row) rows.next()).get("HISTORYID"));
        assertEquals("Closed", history.getFirstValue("Arc_WorkOrderHistoryDiff", "CURRENT_VALUE"));
        // The previous value is taken from the diff row of history 7501.
        assertEquals("Open", util.getArchiveHistoryPreviousValue(7501L));
    }

    @Test
    public void conversationsWithRecipientsAttachmentsAndDeniedPaths() throws Exception {
        // 7601 is a public reply with an attachment, 7602 a private forward, and 7603 a public
        // notification that names merged request 7199.
        sql("INSERT INTO Arc_Notify_WorkOrder (NOTIFICATIONID, WORKORDERID, CHILD_WOID) VALUES (7601, 7100, NULL), (7602, 7100, NULL), (7603, 7100, 7199)",
            "INSERT INTO Arc_Notification (NOTIFICATIONID, NOTIFICATIONTYPE, NOTIFICATIONTITLE, NOTIFICATIONDATE, SENDERID, ISPUBLIC, MESSAGEID) VALUES"
                + " (7601, 'Reply', 'Re: Printer', 1000, 7002, TRUE, 'm1'), (7602, 'forward', 'Fw', 2000, 7002, FALSE, 'm2'), (7603, 'notification', 'N', 3000, 7001, TRUE, 'm3')",
            "INSERT INTO Arc_Notify_Attachments (NOTIFICATIONID, ATTACHMENTID) VALUES (7601, 7701)",
            "INSERT INTO Arc_Notify_Recipients (RECIPIENTID, NOTIFICATIONID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (7611, 7601, 'x@y', 'TO'), (7612, 7601, 'z@y', 'CC'), (7613, 7601, 'w@y', 'BCC')",
            "INSERT INTO Arc_Conv_Recipients (RECIPIENTID, CONVERSATIONID, RECIPIENT_EMAIL, TO_CC_BCC) VALUES (7621, 7601, 'q@y', 'TO')");
        // Results are keyed by NOTIFICATIONDATE; with these flags the reply and forward come back
        // but not the notification.
        TreeMap replies = util.getConversationDetails(7100L, true, true);
        assertEquals("[1000, 2000]", replies.keySet().toString());
        assertEquals(true, ((Hashtable) replies.get(1000L)).get("HASATTACHMENTS"));
        assertEquals("Tom", ((Hashtable) replies.get(1000L)).get("USERNAME"));
        // HASATTACHMENTS is absent, not false, when a notification has no attachment row.
        assertFalse(((Hashtable) replies.get(2000L)).containsKey("HASATTACHMENTS"));
        // With both flags false, public 7601 and 7603 come back and private 7602 does not.
        assertEquals("[1000, 3000]", util.getConversationDetails(7100L, false, false).keySet().toString());

        SignInFilter.setCurrentUser(7001L);
        HashMap conversation = util.getRequestConversationDetails("7601");
        assertEquals("Re: Printer", conversation.get("TITLE"));
        assertEquals("x@y", conversation.get("TOADDRESS"));
        assertEquals("w@y", conversation.get("BCCADDRESS"));
        JSONArray attachments = (JSONArray) conversation.get("CONATTDETAILS");
        assertEquals("log.txt", attachments.getJSONObject(0).getString("name"));
        // The content URL carries the attachment's ID and KEY taken from SDeskAttachment.
        assertTrue(attachments.getJSONObject(0).getString("content_url").endsWith("ID=7701&KEY=k7701"));
        // With false, recipients come from Arc_Notify_Recipients and BCC is left out. With true,
        // they come from Arc_Conv_Recipients.
        assertEquals("z@y", util.getArcNotificationRecipientDetails(7601L, false).get("CCADDRESS"));
        assertFalse(util.getArcNotificationRecipientDetails(7601L, false).containsKey("BCCADDRESS"));
        assertEquals("q@y", util.getArcNotificationRecipientDetails(7601L, true).get("TOADDRESS"));
        // Found through CHILD_WOID of notification 7603.
        assertEquals(Long.valueOf(7100), util.getMergedArchivedRequest(7199L));

        // Requester 7001 may not read the private forward or a missing notification, and 7004 may
        // not read a notification on someone else's request.
        denied(7001L, "7602");
        denied(7001L, "7999");
        denied(7004L, "7601");
        SignInFilter.setCurrentUser(7002L);
        // Technician 7002 may read the private forward.
        assertEquals("Fw", util.getRequestConversationDetails("7602", true).get("TITLE"));
    }

    /**
     * Passes only when UnauthorizedAccessException is thrown; any other exception propagates and
     * fails the test.
     */
    private static void denied(Long user, String notificationId) throws Exception {
        SignInFilter.setCurrentUser(user);
        try {
            util.getRequestConversationDetails(notificationId, true);
            fail("notification " + notificationId + " shown to " + user);
        } catch (UnauthorizedAccessException e) {
            // expected
        }
    }

    @Test
    public void countsOfArchivedRequestsOfAWorkstationAndAService() throws Exception {
        // Both archived requests share asset 7500.
        assertEquals(Long.valueOf(2), util.getAssociatedArcRequestsCount("7500"));
        // The lower-case name still matches 'Email7', so the service match ignores case.
        assertEquals(Long.valueOf(1), util.getAssociatedServiceArcRequestsCount("email7"));
    }

    @Test
    public void taskWithCommentsAttachmentsAndHistory() throws Exception {
        // Comment 7812 is a reply to 7811. Diff STATUSID has a display label and COLOUR has none.
        // Attachment 7702 has no created time.
        sql("INSERT INTO Arc_TaskComments (COMMENTID, TASKID, PARENTID, COMMENT, COMMENTOWNER, CREATEDTIME) VALUES (7811, 7801, NULL, 'first', 7001, 1), (7812, 7801, 7811, 'answer', 7002, 2)",
            "INSERT INTO Arc_TaskDetailsHistory (HISTORYID, TASKID, OPERATION, OPERATIONOWNERID, OPERATIONTIME) VALUES (7821, 7801, 'UPDATE', 7002, " + T + ")",
            "INSERT INTO Arc_TaskDetailsHistoryDiff (HISTORYDIFFID, HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (7831, 7821, 'STATUSID', 'Open', 'Closed'), (7832, 7821, 'COLOUR', 'a', 'b')",
            "INSERT INTO Arc_TaskAttachments (TASKID, ATTACHMENTID) VALUES (7801, 7702)",
            "INSERT INTO MediaDetails (MEDIAID, MODULE) VALUES (7303, 'archive_task')", "INSERT INTO Arc_TaskImages (MEDIAID, TASKID) VALUES (7303, 7801)");
        SignInFilter.setCurrentUser(7001L);
        // Requester 7001 owns request 7100 and may read its task 7801.
        Hashtable task = util.getArcTaskDetail(7801L, request());
        assertEquals("Swap toner", task.get("TITLE"));
        // WORKORDERID is returned as a string.
        assertEquals("7100", task.get("WORKORDERID"));
        assertEquals("Tom", task.get("OWNERNAME"));
        // Image 7303 is linked to task 7801 in Arc_TaskImages, so its link gets a token.
        assertTrue((String) task.get("DESCRIPTION"), ((String) task.get("DESCRIPTION")).contains("inline_images/7303?token="));
        // Null times become "N/A", while the stored ACTUALSTARTTIME is formatted.
        assertEquals("N/A", task.get("SCHEDULEDSTARTTIME"));
        assertFalse("N/A".equals(task.get("ACTUALSTARTTIME")));
        // Each comment is a list with its text at index 0 and a list of replies at index 3.
        List comment = (List) ((List) task.get("Comments")).get(0);
        assertEquals("first", comment.get(0));
        assertEquals("answer", ((List) ((List) comment.get(3)).get(0)).get(0));
        // Each attachment is a list of name at index 1, creator name at 3 and time at 4.
        List attachment = (List) ((List) task.get("Attachments")).get(0);
        assertEquals("shot.png", attachment.get(1));
        assertEquals("Tom", attachment.get(3));
        assertEquals("N/A", attachment.get(4));
        // Element 4 of a history entry is its diff list, and element 4 of a diff is the column
        // label: STATUSID becomes "Status" while COLOUR stays raw.
        List diffs = (List) ((List) ((List) task.get("History")).get(0)).get(4);
        assertEquals("Status", ((List) diffs.get(0)).get(4));
        assertEquals("COLOUR", ((List) diffs.get(1)).get(4));
        try {
            // Task 7802 belongs to request 7110 of user 7004.
            util.getArcTaskDetail(7802L, request());
            fail("task of another requester's request shown");
        } catch (UnauthorizedAccessException e) {
            // expected
        }
        // An unknown task gives an empty table, not an exception.
        assertTrue(util.getArcTaskDetail(7998L, request()).isEmpty());
    }

    @Test
    public void approvalLevelsAndTheirApprovers() throws Exception {
        // Levels are inserted in reverse order: level 2 'Finance' and level 1 'Manager'.
        sql("INSERT INTO Arc_Request_ApprovalLevel (LEVELID, ENTITYID, LEVEL, NAME, STATUS_ID) VALUES (7901, 7100, 2, 'Finance', 2), (7902, 7100, 1, 'Manager', 1)",
            "INSERT INTO OrgRoleDefinition (ORG_ROLEID, NAME) VALUES (7950, 'Department Head')",
            "INSERT INTO ApprovalDetails (APPROVALID, APPROVAL_LEVEL_ID, APPROVERID, OBO_APPROVERID, ORG_ROLEID, STATUSID, COMMENTS, SENT_TIME) VALUES"
                + " (7911, 7902, 7002, NULL, NULL, 2, 'fine', " + T + "), (7912, 7902, 7002, 7003, NULL, NULL, NULL, NULL), (7913, 7902, NULL, NULL, 7950, 3, NULL, NULL)");
        // Ordered by LEVEL, so Manager comes first. STATUS_ID 1 shows as "Pending Approval" and 2
        // as "Approved".
        ArrayList levels = util.getApprovalsForArcRequest(7100L, request());
        assertEquals("Manager", ((Properties) levels.get(0)).get("NAME"));
        assertEquals("Pending Approval", ((Properties) levels.get(0)).get("STATUS"));
        assertEquals("Approved", ((Properties) levels.get(1)).get("STATUS"));
        // A request without levels gives null rather than an empty list.
        assertNull(util.getApprovalsForArcRequest(7110L, request()));
        // Approvers of level 7902 are a direct approver, one with an on-behalf approver, and an
        // organisation role.
        ArrayList approvers = util.getDetailsForApproval(7902L, request());
        assertEquals("tom@x", ((Properties) approvers.get(0)).get("EMAIL"));
        assertEquals("fine", ((Properties) approvers.get(0)).get("COMMENTS"));
        assertFalse("N/A".equals(((Properties) approvers.get(0)).get("SENT_TIME")));
        // On-behalf approver 7003 has no email, so the name Olga is shown.
        assertEquals("Olga", ((Properties) approvers.get(1)).get("EMAIL"));
        assertEquals("N/A", ((Properties) approvers.get(1)).get("SENT_TIME"));
        // A role-based approval shows the role name, and its STATUSID 3 shows as "Denied".
        assertEquals("Department Head", ((Properties) approvers.get(2)).get("EMAIL"));
        assertEquals("Denied", ((Properties) approvers.get(2)).get("STATUS"));
        // An unknown level gives null.
        assertNull(util.getDetailsForApproval(7999L, request()));
    }
}
