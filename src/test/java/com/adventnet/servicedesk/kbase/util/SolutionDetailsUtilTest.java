/*
 * Exercises SolutionDetailsUtil against a shared test database that fixture() seeds once. The seed
 * holds users, a topic, seven solutions with different visibility, status, hit counts and user
 * groups, plus keywords and group memberships, all with ids from 8000 to 8999. Each test reads or
 * changes these rows through the single util instance and checks what comes back. ids() drops rows
 * outside that range so order assertions see only this class's data. Tests that change rows (hit
 * count, approvers, status) use ids that no other test here asserts on. Global settings are put
 * back in finally blocks.
 */
package com.adventnet.servicedesk.kbase.util;

import static com.adventnet.servicedesk.TestDatabase.sql;

import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SignInFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SolutionDetailsUtilTest {

    /**
     * The one instance from getInstance(), taken after the rows exist and shared by every test.
     */
    private static SolutionDetailsUtil util;

    @BeforeClass
    public static void fixture() throws Exception {
        // users: 8001 Kim technician with the edit role, 8002 a requester with the role, 8003 Bob technician
        // without it, 8004 an inactive technician with it
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (8001, 'Kim'), (8002, 'Ann & Co'), (8003, 'Bob'), (8004, 'Zed')",
            "INSERT INTO SDUser (USERID, ISTECHNICIAN, STATUS) VALUES (8001, TRUE, 'ACTIVE'), (8002, FALSE, 'ACTIVE'), (8003, TRUE, 'ACTIVE'), (8004, TRUE, 'INACTIVE')",
            "INSERT INTO AaaUserRole SELECT U.ID, R.ROLE_ID FROM AaaRole R, (VALUES 8001, 8002, 8004) U(ID) WHERE R.NAME = 'ModifySolutions'",
            "INSERT INTO KB_Topics (TOPICID, TOPICNAME) VALUES (8001, 'Printers')",
            "INSERT INTO Solution (SOLUTIONID, TITLE, DESCRIPTION, TOPICID, STATUSID) VALUES (8001, 'Reset printer', 'd1', 8001, 1), "
                + "(8002, 'Clear jam', 'd2', 8001, 1), (8003, 'Private', 'd3', NULL, 1), (8004, 'Draft', 'd4', NULL, 2), "
                + "(8005, 'Group A', 'd5', NULL, 1), (8006, 'Group B', 'd6', NULL, 1), (8007, 'Counted', 'd7', NULL, 1)",
            "INSERT INTO SolutionInfo (SOLUTIONID, NOOFHITS, ISPUBLIC, HAS_USER_GROUP) VALUES (8001, 40, TRUE, FALSE), (8002, 90, TRUE, FALSE), "
                + "(8003, 1000, FALSE, FALSE), (8004, 1000, TRUE, FALSE), (8005, 500, TRUE, TRUE), (8006, 600, TRUE, TRUE), (8007, 5, FALSE, FALSE)",
            "INSERT INTO Solution_Keywords (KEYWORDID, SOLUTIONID, KEYWORD) VALUES (8001, 8001, 'printer'), (8002, 8001, 'reset')",
            "INSERT INTO UserGroup (GROUPID, GROUPNAME) VALUES (8001, 'A'), (8002, 'B')",
            "INSERT INTO UserGroupMembers (GROUPID, USERID) VALUES (8001, 8001), (8002, 8003)",
            "INSERT INTO SolutionToUserGroup (SOLUTIONID, GROUPID) VALUES (8005, 8001), (8006, 8002)");
        util = SolutionDetailsUtil.getInstance();
    }

    /** Solution ids of this test's range in the order of the data object. */
    private static List<Long> ids(DataObject dob) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Iterator itr = dob.getRows("Solution"); itr.hasNext();) {
            // The cast expects SOLUTIONID to come back as a Long; the comparison below unboxes it.
            Long id = (Long) ((Row) itr.next()).get("SOLUTIONID");
            // Rows from other test classes in the same database are skipped, and the data object's
            // order is kept, so callers can assert on order.
            if (id >= 8000 && id < 9000) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void statusLookupsFollowTheStatusTable() throws Exception {
        assertEquals("Approved", util.getSolutionStatusName(1L));
        assertNull(util.getSolutionStatusName(null));
        assertEquals(Long.valueOf(1), util.getSolutionStatusId("Approved"));
        // The name lookup is case-sensitive: "approved" does not match "Approved".
        assertNull(util.getSolutionStatusId("approved"));
        assertEquals(1L, util.getSolutionStatusAsJson(1L).getLong("id"));
        assertEquals("Approved", util.getSolutionStatusAsJson(1L).get("name"));
        // A null status id gives null rather than an exception.
        assertNull(util.getSolutionStatusAsJson(null));
        // This overload takes a solution id and returns its STATUSID; solution 8004 was inserted
        // with status 2.
        assertEquals(Long.valueOf(2), util.getSolutionStatusId(8004L));

        // a status added and renamed through the data layer reaches the cached lookups
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("Sol_StatusDefinition");
        row.set("STATUSID", 8001L);
        row.set("STATUSNAME", "Obsolete");
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
        assertEquals(Long.valueOf(8001), util.getSolutionStatusId("Obsolete"));
        UpdateQuery uq = new UpdateQueryImpl("Sol_StatusDefinition");
        uq.setCriteria(new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"), 8001L, QueryConstants.EQUAL));
        uq.setUpdateColumn("STATUSNAME", "Retired");
        ResourcesUtil.getInstance().update(uq);
        assertEquals("Retired", util.getSolutionStatusName(8001L));
        // After the rename, the old name must no longer map to 8001, so a stale name-to-id entry
        // would fail here.
        assertNull(util.getSolutionStatusId("Obsolete"));

        // a rename read inside a transaction that rolls back does not stay in the cache
        uq.setUpdateColumn("STATUSNAME", "Undone");
        try {
            // The lambda's exception makes the transaction roll back and then propagates out,
            // where the empty catch absorbs it.
            SDTxHandler.runInTransaction(() -> {
                ResourcesUtil.getInstance().update(uq);
                // Inside the transaction the uncommitted name is already visible to the lookup.
                assertEquals("Undone", util.getSolutionStatusName(8001L));
                throw new IllegalStateException("roll back");
            });
        } catch (IllegalStateException expected) {
        }
        // After rollback the committed name comes back, so a value read during the transaction
        // cannot have stayed in the cache; status 8001 stays in the table as "Retired".
        assertEquals("Retired", util.getSolutionStatusName(8001L));
    }

    @Test
    public void incrementHitCountRaisesDatabaseAndForm() throws Exception {
        SolutionForm form = new SolutionForm();
        form.setSolutionID(8007L);
        // Matches the NOOFHITS of 5 seeded for solution 8007, which is private and so never
        // appears in the popular-solution assertions.
        form.setViewCount(5);
        util.incrementHitCount(form);
        // Both the form and the stored row go from 5 to 6.
        assertEquals(6L, form.getViewCount());
        assertEquals(6L, ((Number) util.getSolutionDataObject(8007L).getFirstValue("SolutionInfo", "NOOFHITS")).longValue());
        // a second viewer's form still holds the old count: the hit is added, not written over
        form.setViewCount(5);
        util.incrementHitCount(form);
        // Trace: stored 6 + 1 = 7, whereas writing the form's 5 + 1 would have left 6.
        assertEquals(7L, ((Number) util.getSolutionDataObject(8007L).getFirstValue("SolutionInfo", "NOOFHITS")).longValue());
    }

    @Test
    public void associatedProblemsJoinResolutionsAndWorkarounds() throws Exception {
        // Solution 8001 gets resolution links 8101 and 8102 and workaround links 8102 and 8103;
        // 8104 belongs to 8002 and must not appear.
        sql("INSERT INTO SolutionToResolution (SOLUTIONID, PROBLEMID) VALUES (8001, 8101), (8001, 8102)",
            "INSERT INTO SolutionToWorkAround (SOLUTIONID, PROBLEMID) VALUES (8001, 8102), (8001, 8103), (8002, 8104)");
        List<Long> problems = util.getAssociatedProblems(8001L);
        Collections.sort(problems);
        // 8102 sits in both tables but appears once, so the two sources are merged without
        // duplicates; sorting first keeps the check independent of result order.
        assertEquals(Arrays.asList(8101L, 8102L, 8103L), problems);
        // A solution with no links gives an empty list, not null.
        assertTrue(util.getAssociatedProblems(8006L).isEmpty());
    }

    @Test
    public void popularSolutionsArePublicApprovedAndOrderedByHits() throws Exception {
        // The current user is static state read by the util, so each test that depends on it sets
        // it first; user 2 belongs to neither group A nor group B.
        SignInFilter.setCurrentUser(2L);
        // Only 8001 (40 hits) and 8002 (90 hits) qualify: 8003 and 8007 are private, 8004 has
        // status 2, and 8005 and 8006 carry groups. With false they come most-hit first; true
        // reverses the order.
        assertEquals(Arrays.asList(8002L, 8001L), ids(util.getPopularSolutions(50, false)));
        assertEquals(Arrays.asList(8001L, 8002L), ids(util.getPopularSolutions(50, true)));
        // A limit of 1 must give exactly one Solution row; next() would throw if there were none.
        DataObject top = util.getPopularSolutions(1, false);
        Iterator rows = top.getRows("Solution");
        rows.next();
        assertFalse(rows.hasNext());
    }

    @Test
    public void groupRestrictedSolutionsShowOnlyToTheirGroups() throws Exception {
        SignInFilter.setCurrentUser(8001L);
        // User 8001 is in group A, so 8005 (500 hits) comes before 8002 and 8001, while 8006 of
        // group B stays hidden.
        assertEquals(Arrays.asList(8005L, 8002L, 8001L), ids(util.getPopularSolutions(50, false)));
        SignInFilter.setCurrentUser(8003L);
        // User 8003 is in group B and sees 8006 (600 hits) instead of 8005.
        assertEquals(Arrays.asList(8006L, 8002L, 8001L), ids(util.getPopularSolutions(50, false)));
    }

    @Test
    public void solutionReadsJoinInfoTopicAndKeywords() throws Exception {
        // One call returns the solution joined with its SolutionInfo, KB_Topics and
        // Solution_Keywords rows.
        DataObject dob = util.getSolutionDataObject(8001L);
        assertEquals("Reset printer", dob.getFirstValue("Solution", "TITLE"));
        assertEquals(Boolean.TRUE, dob.getFirstValue("SolutionInfo", "ISPUBLIC"));
        assertEquals("Printers", dob.getFirstValue("KB_Topics", "TOPICNAME"));
        int keywords = 0;
        // Counts rows only; the iterator advances in the loop update.
        for (Iterator itr = dob.getRows("Solution_Keywords"); itr.hasNext(); itr.next()) {
            keywords++;
        }
        assertEquals(2, keywords);
        // An unknown id gives an empty data object rather than null.
        assertTrue(util.getSolutionDataObject(8999L).isEmpty());

        // Copied into a list so it can be sorted; solutions 8003 to 8007 have no topic, so only
        // 8001 and 8002 belong to topic 8001.
        List<Long> topicSolutions = new ArrayList<Long>(util.getSolutionsForTopic(8001L));
        Collections.sort(topicSolutions);
        assertEquals(Arrays.asList(8001L, 8002L), topicSolutions);
    }

    @Test
    public void latestCommentIsReadAndItsKeysReplaced() throws Exception {
        // Solution 8001 has two entries, and the latest (time 2000) is by user 8003. The owner
        // 8999 of 8002's entry has no AaaUser row. 8003's text is a single space, and 8006 has no
        // history at all.
        sql("INSERT INTO SolutionHistory (HISTORYID, SOLUTIONID, OPERATIONOWNERID, OPERATIONTIME, DESCRIPTION) VALUES "
            + "(8001, 8001, 8001, 1000, 'old'), (8002, 8001, 8003, 2000, 'sdp.kbase.comment.saveandapprove sdp.solutions.attachments.addedby a.txt'), "
            + "(8003, 8002, 8999, 3000, 'by nobody'), (8004, 8003, 8001, 3000, ' ')");
        SignInFilter.setCurrentUser(2L);
        ArrayList latest = util.getLatestSolutionComment(8001L);
        // The list holds the owner's first name, the operation time and the raw text, with
        // resource keys still in it.
        assertEquals(Arrays.asList("Bob", 2000L, "sdp.kbase.comment.saveandapprove sdp.solutions.attachments.addedby a.txt"), latest);
        SDResourceBundle bundle = new SDResourceBundle(2L);
        String comment = util.constructRecentComment(latest);
        // Each key is replaced by its text from user 2's bundle; the second key is set off as
        // "<br><br><strong>…</strong>" before the file name.
        assertEquals(bundle.getString("sdp.kbase.comment.saveandapprove") + " <br><br><strong>" + bundle.getString("sdp.solutions.attachments.addedby") + "</strong> a.txt", comment);
        assertFalse(comment.contains("sdp."));
        // no user joined, blank text, no history: "-"
        assertEquals(2, util.getLatestSolutionComment(8002L).size());
        // The shortened two-element list from an unjoined owner still renders as "-".
        assertEquals("-", util.constructRecentComment(util.getLatestSolutionComment(8002L)));
        assertEquals("-", util.constructRecentComment(util.getLatestSolutionComment(8003L)));
        assertEquals("-", util.constructRecentComment(util.getLatestSolutionComment(8006L)));
    }

    @Test
    public void approversAreReplacedListedAndDeleted() throws Exception {
        // Approvers are passed as a comma-separated string of user ids.
        util.addApproversToSolution(8003L, "8001,8002");
        // Two names joined by "<br><br>" with a trailing "<br>", and "&" escaped to "&amp;".
        assertEquals("Kim<br><br>Ann &amp; Co<br>", util.getListOfApprovers(8003L));
        util.addApproversToSolution(8003L, "8003");
        // The second call replaces the earlier approvers rather than adding to them.
        assertEquals("Bob<br>", util.getListOfApprovers(8003L));
        util.deletePendingSolutionApprovers(8003L);
        // With no approvers left the list reads "-".
        assertEquals("-", util.getListOfApprovers(8003L));
    }

    @Test
    public void nonNumericApproverFailsAfterOldApproversAreGone() throws Exception {
        util.addApproversToSolution(8004L, "8001");
        try {
            // "bob" cannot be parsed as a number, and the call throws NumberFormatException.
            util.addApproversToSolution(8004L, "8003,bob");
            fail("non-numeric approver id accepted");
        } catch (NumberFormatException expected) {
        }
        // The earlier approver 8001 is gone and 8003 was not added, so the old rows are removed
        // before the ids are parsed.
        assertEquals("-", util.getListOfApprovers(8004L));
    }

    @Test
    public void ownersAreActiveTechniciansWithEditPermission() throws Exception {
        // The name match ignores case, and user 2 also qualifies under the name "administrator".
        assertEquals(Long.valueOf(8001), util.getSolutionOwnerIdByName("kim"));
        assertEquals(Long.valueOf(2), util.getSolutionOwnerIdByName("administrator"));
        // 8002 has the role but is not a technician, 8003 is a technician without the role, and
        // 8004 is inactive.
        assertNull(util.getSolutionOwnerIdByName("Ann & Co"));
        assertNull(util.getSolutionOwnerIdByName("Bob"));
        assertNull(util.getSolutionOwnerIdByName("Zed"));
        assertEquals("Kim", util.getSolutionOwnerAsJson(8001L).get("name"));
        assertEquals(8001L, util.getSolutionOwnerAsJson(8001L).getLong("id"));
        // A user who fails these checks gets null instead of an owner object.
        assertNull(util.getSolutionOwnerAsJson(8003L));
    }

    @Test
    public void nonLoginAccessNeedsSettingApprovalPublicAndNoGroup() throws Exception {
        String setting = "UPDATE GlobalConfig SET PARAMVALUE = '%s' WHERE PARAMETER = 'SOLUTION_VIEW_NONLOGIN'";
        // With the setting at its default, even public approved solution 8001 is refused.
        assertFalse(util.isSolutionAuthorizedForNonLogin(8001L));
        sql(String.format(setting, "TRUE"));
        try {
            assertTrue(util.isSolutionAuthorizedForNonLogin(8001L));
            // Under the enabled setting 8003 fails as private, 8004 as status 2, and 8005 because
            // it has a user group.
            assertFalse(util.isSolutionAuthorizedForNonLogin(8003L));
            assertFalse(util.isSolutionAuthorizedForNonLogin(8004L));
            assertFalse(util.isSolutionAuthorizedForNonLogin(8005L));
        } finally {
            // Reset in finally so a failed assertion cannot leave non-login viewing on for later
            // tests.
            sql(String.format(setting, "false"));
        }
    }

    @Test
    public void trimmedStringDropsMarkupAndCutsAt100() throws Exception {
        // Tags are removed and the text around them is joined.
        assertEquals("abcdef", util.getTrimmedString("ab<b>cd</b>ef"));
        // A lone "<" is not treated as a tag; it is kept, escaped as "&lt;".
        assertEquals("a&lt;b", util.getTrimmedString("a<b"));
        // 150 characters of digits.
        String longText = String.join("", Collections.nCopies(15, "0123456789"));
        // Cut to the first 100 characters.
        assertEquals(longText.substring(0, 100), util.getTrimmedString(longText));
        // Markup is stripped before cutting, so the 14 tag characters do not count toward the 100.
        assertEquals(longText.substring(0, 100), util.getTrimmedString("<p>" + longText.substring(0, 60) + "</p><p>" + longText.substring(60) + "</p>"));
    }
}
