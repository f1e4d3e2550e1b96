/*
 * Tests how HdAttachmentUtil ties SDeskAttachment to each module's link table. addModuleJoins must
 * restrict a query to one record's attachments, addModuleRow must insert the link row and touch
 * parent records, and readHistoryFiles reads snapshot HTML from disk. The fixture gives every
 * module in QUERY_MODULES two records, 3101 and 3102, each linked to the attachment with the same
 * id. Attachment 3103 stays unlinked for the insert test.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.adventnet.servicedesk.TestDatabase.sql;
import static com.adventnet.servicedesk.TestDatabase.value;

public class HdAttachmentUtilTest {

    // module name, link table, module id column
    private static final String[][] QUERY_MODULES = {
        {"Solutions", "SolutionsAttachment", "SOLUTIONID"}, {"Product", "ComponentAttachment", "COMPONENTID"},
        {"Problem", "ProblemFileAttachment", "PROBLEMID"}, {"Problem_Attach", "ProblemFileAttachment", "PROBLEMID"},
        {"Change", "ChangeFileAttachment", "CHANGEID"}, {"ChangeAssess", "AssessmentFileAttachment", "ASSESSMENTID"},
        {"ReleaseNotifications", "ReleaseNotify_Attachments", "NOTIFICATIONID"},
        {"Notification", "Notify_Attachments", "NOTIFICATIONID"}, {"problem_notification", "Notify_Attachments", "NOTIFICATIONID"},
        {"Project", "ProjectAttachments", "PROJECTID"}, {"MileStone", "MileStoneAttachments", "MILESTONEID"},
        {"Task", "TaskAttachments", "TASKID"}, {"Problem_IMPACTDESC", "ImpactDetailsAttachment", "IMPACTID"},
        {"impact_details", "ImpactDetailsAttachment", "IMPACTID"}, {"Problem_ROOTCAUSE", "RootCauseAttachment", "ROOTCAUSEID"},
        {"root_cause", "RootCauseAttachment", "ROOTCAUSEID"}, {"Problem_SYMPTOMS", "SymptomAttachment", "SYMPTOMID"},
        {"symptoms", "SymptomAttachment", "SYMPTOMID"}};

    private static HdAttachmentUtil util;

    @BeforeClass
    public static void fixture() throws Exception {
        util = HdAttachmentUtil.getInstance();
        // Chat rows link chat 3101 and chat 3102 to their attachments, so the Chat join can be
        // checked separately.
        sql("INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH) VALUES (3101, 'a', '../a'), (3102, 'b', '../b'), (3103, 'c', '../c')",
            "INSERT INTO Chat_Info (CHAT_INFOID, CHATID) VALUES (3101, 3101), (3102, 3102)",
            "INSERT INTO ChatAttachments (CHAT_INFOID, ATTACHMENTID) VALUES (3101, 3101), (3102, 3102)");
        // Several module names share one link table, such as Problem and Problem_Attach. MERGE
        // with a KEY clause therefore writes each pair only once instead of adding it again.
        for (String[] m : QUERY_MODULES) {
            // record 3101 holds attachment 3101, record 3102 holds 3102
            sql("MERGE INTO " + m[1] + " (" + m[2] + ", ATTACHMENTID) KEY (" + m[2] + ", ATTACHMENTID) VALUES (3101, 3101), (3102, 3102)");
        }
    }

    /**
     * Returns the ATTACHMENTID of every row of the table, in the DataObject's order.
     */
    private static List<Object> ids(DataObject dob, String table) {
        List<Object> ids = new ArrayList<>();
        for (Iterator it = dob.getRows(table); it.hasNext();) {
            ids.add(((Row) it.next()).get("ATTACHMENTID"));
        }
        return ids;
    }

    @Test
    public void moduleJoinsSelectTheRecordsAttachments() throws Exception {
        for (String[] m : QUERY_MODULES) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
            query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
            DataObject dob = ResourcesUtil.getInstance().get(util.addModuleJoins(query, m[0], 3101L));
            // Record 3101's join must return only attachment 3101, not 3102 or the unlinked 3103.
            assertEquals(m[0], List.of(3101L), ids(dob, "SDeskAttachment"));
        }
        // No select columns are added here. The result is still expected to include
        // ChatAttachments rows and Chat_Info's CHATID, so the join reaches Chat_Info.
        DataObject chat = ResourcesUtil.getInstance().get(util.addModuleJoins(new SelectQueryImpl(Table.getTable("SDeskAttachment")), "Chat", 3102L));
        assertEquals(List.of(3102L), ids(chat, "ChatAttachments"));
        assertEquals(3102L, chat.getFirstValue("Chat_Info", "CHATID"));
    }

    @Test
    public void moduleRowsAreSavedInTheModulesLinkTable() throws Exception {
        // Differs from QUERY_MODULES: Release is included, and the notification modules are left
        // out.
        String[][] modules = {
            {"Solutions", "SolutionsAttachment", "SOLUTIONID"}, {"Product", "ComponentAttachment", "COMPONENTID"},
            {"Problem", "ProblemFileAttachment", "PROBLEMID"}, {"Change", "ChangeFileAttachment", "CHANGEID"},
            {"Release", "ReleaseAttachments", "RELEASEID"}, {"ReleaseNotifications", "ReleaseNotify_Attachments", "NOTIFICATIONID"},
            {"Project", "ProjectAttachments", "PROJECTID"}, {"MileStone", "MileStoneAttachments", "MILESTONEID"},
            {"Task", "TaskAttachments", "TASKID"}, {"ChangeAssess", "AssessmentFileAttachment", "ASSESSMENTID"},
            {"Problem_Attach", "ProblemFileAttachment", "PROBLEMID"}, {"impact_details", "ImpactDetailsAttachment", "IMPACTID"},
            {"Problem_ROOTCAUSE", "RootCauseAttachment", "ROOTCAUSEID"}, {"symptoms", "SymptomAttachment", "SYMPTOMID"}};
        // Parent rows whose ids equal 3300+i for impact_details (i=11), Problem_ROOTCAUSE (12) and
        // symptoms (13), since addModuleRow updates them.
        sql("INSERT INTO IMPACTDETAIL (IMPACTID) VALUES (3311)", "INSERT INTO ROOTCAUSE (ROOTCAUSEID) VALUES (3312)",
            "INSERT INTO SYMPTOM (SYMPTOMID) VALUES (3313)");
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTID", 3103L);
        // Taken before the inserts so the parents' update time can be bounded below.
        long before = System.currentTimeMillis();
        for (int i = 0; i < modules.length; i++) {
            String[] m = modules[i];
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            // Record id 3300+i is unique per module. The arguments 2 and 77 become the attached-by
            // user and time, and "notes" becomes the title where the table has one.
            ResourcesUtil.getInstance().add(util.addModuleRow(dob, m[0], 3300L + i, attachment, 2L, 77L, "notes"));
            assertEquals(m[0], 1L, value("SELECT COUNT(*) FROM " + m[1] + " WHERE ATTACHMENTID = 3103 AND " + m[2] + " = " + (3300 + i)));
        }
        // The same call writes differently named columns in different link tables.
        assertEquals("2|77", value("SELECT CONCAT_WS('|', ATTACHED_BY, ATTACHED_ON) FROM ComponentAttachment WHERE ATTACHMENTID = 3103"));
        assertEquals("2|77|notes", value("SELECT CONCAT_WS('|', ATTACHEDBY, ATTACHEDON, TITLE) FROM AssessmentFileAttachment WHERE ATTACHMENTID = 3103"));
        String[] parents = {"IMPACTDETAIL WHERE IMPACTID = 3311 AND IMP_", "ROOTCAUSE WHERE ROOTCAUSEID = 3312 AND RC_", "SYMPTOM WHERE SYMPTOMID = 3313 AND SYM_"};
        for (String parent : parents) {
            // The word after the last space gives each parent's column prefix, e.g. "IMP_".
            String prefix = parent.substring(parent.lastIndexOf(' ') + 1);
            // Parents record user 2 but the current clock time, not the 77 passed in.
            assertEquals(parent, 1L, value("SELECT COUNT(*) FROM " + parent + "UPDATED_BY = 2 AND " + prefix + "UPDATED_ON >= " + before));
        }
    }

    @Test
    public void historySnapshotIsReadFromTheRequestOrResolutionFolder() throws Exception {
        // Snapshots live under server.dir in
        // fileAttachments/History/<Request|Resolution>/<thousand range>/<id>/<id>_<position>.html.
        File home = new File(System.getProperty("server.dir"), "fileAttachments/History");
        File request = new File(home, "Request/3000-3999/3001/3001_old.html");
        File resolution = new File(home, "Resolution/3000-3999/3001/3001_old.html");
        request.getParentFile().mkdirs();
        resolution.getParentFile().mkdirs();
        Files.writeString(request.toPath(), "<p>a</p>\n<p>b</p>\n");
        Files.writeString(resolution.toPath(), "fixed");
        // DESCRIPTION reads the Request folder and strips line breaks; RESOLUTION reads the
        // Resolution folder.
        assertEquals("<p>a</p><p>b</p>", util.readHistoryFiles(3001L, "old", 3001L, "DESCRIPTION"));
        assertEquals("fixed", util.readHistoryFiles(3001L, "old", 3001L, "RESOLUTION"));
        // traversal characters are removed from the position before the name is built
        assertEquals("fixed", util.readHistoryFiles(3001L, "../old", 3001L, "RESOLUTION"));
        // A missing snapshot yields an empty string, even with a null type.
        assertEquals("", util.readHistoryFiles(3001L, "new", 3001L, null));
    }
}
