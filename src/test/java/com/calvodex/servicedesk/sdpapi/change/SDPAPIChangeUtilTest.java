/*
 * Exercises the change API utility against a test database seeded once with users, sites, a group,
 * categories, services, assets, two additional fields and several change templates. The tests
 * cover reading changes with template-driven field visibility, scoping by the signed-in user,
 * deletion, attachments, listing change managers, adding changes from name/value properties,
 * updating, and copying. Most calls take a Properties of field names (mostly lower-case) to
 * display values, which props() builds from pairs. Every method reads the signed-in user set
 * through SignInFilter, so each test sets the user before calling. Rows inserted by one test stay
 * in place for the others, so each test works on its own change ids and undoes any shared change
 * it makes.
 */
package com.calvodex.servicedesk.sdpapi.change;

import static com.adventnet.servicedesk.TestDatabase.sql;
import static com.adventnet.servicedesk.TestDatabase.value;

import static org.junit.Assert.*;

import com.adventnet.iam.security.SignInFilter;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SDPAPIChangeUtilTest {

    /**
     * User ids of the fixture users; ADMIN is user 2, and the other four are inserted by
     * fixture().
     */
    private static final Long ADMIN = 2L, TINA = 10001L, ROB = 10002L, SAM = 10003L, CARL = 10004L;
    /**
     * Format used for dates both in results (created time, date UDFs) and in property values sent
     * to add and update.
     */
    private static final String FMT = "dd MMM yyyy, HH:mm:ss";
    private static SDPAPIChangeUtil util;

    /** A change row with its description and additional-field rows. */
    private static String[] change(long id, long template, String title, Long site, long requester, Long technician, long stage, long status) {
        // Every change gets workflow 1, the same created time, a description of "About <title>"
        // and an empty Change_Fields row for additional fields. A null technician or site is
        // concatenated as "null", which the SQL reads as NULL.
        return new String[]{"INSERT INTO ChangeDetails (CHANGEID, TITLE, TEMPLATEID, WFID, WFSTAGEID, WFSTATUSID, INITIATORID, TECHNICIANID, SITEID, CREATEDTIME) VALUES ("
                + id + ", '" + title + "', " + template + ", 1, " + stage + ", " + status + ", " + requester + ", " + technician + ", " + site + ", 1709632800000)",
            "INSERT INTO ChangeToDescription (CHANGEID, FULL_DESCRIPTION) VALUES (" + id + ", 'About " + title + "')",
            "INSERT INTO Change_Fields (CHANGEID) VALUES (" + id + ")"};
    }

    /**
     * Pairs are read as key then value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    /**
     * Runs once for the class. Template 10001 gets every defined field except URGENCYID, IMPACTID
     * and RISKID, in row-number order, and only PRIORITYID is mandatory.
     */
    @BeforeClass
    public static void fixture() throws Exception {
        // Tina: technician and change manager of site North and group Net Team; Rob: requester of North; Sam: technician of
        // North only; Carl: technician without rights. Template 10001 places most fields (priority mandatory) and two
        // additional fields; template 10002 only title and description; template 10003 is deleted.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (10001, 'Tina'), (10002, 'Rob'), (10003, 'Sam'), (10004, 'Carl')",
            "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (10001, 'tina'), (10002, 'rob'), (10003, 'sam'), (10004, 'carl')",
            "INSERT INTO SDUser (USERID, ISTECHNICIAN) VALUES (10001, TRUE), (10002, FALSE), (10003, TRUE), (10004, TRUE)",
            "INSERT INTO AaaUserRole SELECT 10001, ROLE_ID FROM AaaRole WHERE NAME IN ('SDChangeManager', 'CreateRequester')",
            "INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (10001, 'North'), (10002, 'South')",
            "INSERT INTO UserToSite (USERID, SITEID) VALUES (10001, 10001), (10002, 10001), (10003, 10001)",
            "INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (10001, 'Net Team', 10001)",
            "INSERT INTO QueueTechnician (QUEUEID, TECHNICIANID) VALUES (10001, 10001)",
            "INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (10001, 'Network')",
            "INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME) VALUES (10001, 10001, 'Router')",
            "INSERT INTO ItemDefinition (ITEMID, SUBCATEGORYID, NAME) VALUES (10001, 10001, 'Config')",
            "INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME) VALUES (10001, 'P-High')",
            "INSERT INTO ServiceDefinition (SERVICEID, NAME) VALUES (10001, 'Email'), (10002, 'VPN')",
            "INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (10001, 'srv-01'), (10002, 'srv-02')",
            "INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (10001, 10001), (10002, 10002)",
            "INSERT INTO CI (CIID, CINAME, RESOURCEID) VALUES (10011, 'srv-01 CI', 10001), (10012, 'srv-02 CI', 10002)",
            "INSERT INTO Change_FieldDefinition (FIELDNAME, FIELDTYPE, DISPLAYNAME, ISUDF) VALUES ('UDF_CHAR1', 'Pick List', 'Cost Center', TRUE), ('UDF_DATE1', 'Date/Time Field', 'Go Live', TRUE)",
            "INSERT INTO Change_UDFPickList (FIELDNAME, VALUE) VALUES ('UDF_CHAR1', 'Sales'), ('UDF_CHAR1', 'Ops')",
            "INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID, ISDELETED) VALUES (10001, 'Net Template', 1, FALSE), (10002, 'Lean Template', 1, FALSE), (10003, 'Old Template', 1, TRUE)",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION, ISMANDATORY) SELECT 10001, FIELDNAME, ROWNUM(), FIELDNAME = 'PRIORITYID' FROM Change_FieldDefinition WHERE FIELDNAME NOT IN ('URGENCYID', 'IMPACTID', 'RISKID')",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION) VALUES (10002, 'TITLE', 1), (10002, 'FULL_DESCRIPTION', 2)",
            "INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID) VALUES (10004, 'Site Default', 1)",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION, DEFAULTVALUE) VALUES (10004, 'TITLE', 1, NULL), (10004, 'SITEID', 2, NULL), (10004, 'TECHNICIANID', 3, '10001')");
        // Fully filled change in North, with Rob as requester and Tina as technician; the
        // following update adds its category chain, priority, group, manager, UDFs, two services
        // and one asset.
        sql(change(10001, 10001, "Move router", 10001L, ROB, TINA, 1, 1));
        // In South with no technician, so it lies outside Sam's scope.
        sql(change(10002, 10001, "South work", 10002L, ADMIN, null, 1, 1));
        // Uses the lean template, so fields set on it later stay hidden when read.
        sql(change(10003, 10002, "Lean work", null, ADMIN, null, 1, 1));
        sql(change(10005, 10001, "Sam work", 10001L, ADMIN, SAM, 1, 1));
        // No site and no priority under a template that makes priority mandatory, which the copy
        // test relies on.
        sql(change(10006, 10001, "No priority", null, ADMIN, null, 1, 1));
        // Its template is marked deleted, so copying it is refused.
        sql(change(10007, 10003, "Old work", null, ADMIN, null, 1, 1));
        // Only used for refused updates, and must stay unchanged at the end of updateRefusals.
        sql(change(10008, 10001, "Refuse me", 10001L, ADMIN, SAM, 1, 1));
        sql("UPDATE ChangeDetails SET CATEGORYID = 10001, SUBCATEGORYID = 10001, ITEMID = 10001, PRIORITYID = 10001, GROUPID = 10001, CHANGEMANAGERID = 10001 WHERE CHANGEID = 10001",
            "UPDATE ChangeDetails SET CATEGORYID = 10001, PRIORITYID = 10001 WHERE CHANGEID IN (10003, 10005, 10007, 10008)",
            "UPDATE Change_Fields SET UDF_CHAR1 = 'Sales', UDF_DATE1 = 1709632800000 WHERE CHANGEID = 10001",
            "INSERT INTO ChangeToService (CHANGEID, SERVICEID) VALUES (10001, 10001), (10001, 10002)",
            "INSERT INTO ChangeToAsset (CHANGEID, ASSETID) VALUES (10001, 10001)");
        util = SDPAPIChangeUtil.getInstance();
    }

    @Test
    public void readsOneChangeWithItsTemplateFields() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        // The outer map is keyed by change id as Long. The inner map uses field names, plus
        // additional fields under their display names.
        Map details = util.getChangeMap("10001").get(10001L);
        // Built from the same millis as CREATEDTIME and UDF_DATE1 in the fixture, formatted with
        // FMT in the default time zone.
        String date = new SimpleDateFormat(FMT).format(new Date(1709632800000L));
        assertEquals("Move router", details.get("title"));
        assertEquals("About Move router", details.get("description"));
        assertEquals("Net Template", details.get("templatename"));
        // Workflow 1, stage 1 and status 1 are expected to read as these names.
        assertEquals("General Workflow", details.get("workflowname"));
        assertEquals("Submission", details.get("stagename"));
        assertEquals("Requested", details.get("statusname"));
        assertEquals(date, details.get("createdtime"));
        assertEquals("Rob", details.get("requestedBy"));
        assertEquals("Tina", details.get("technician"));
        assertEquals("Tina", details.get("changemanager"));
        assertEquals(Arrays.asList("Network", "Router", "Config", "P-High", "North", "Net Team"), Arrays.asList(details.get("category"),
            details.get("subcategory"), details.get("item"), details.get("priority"), details.get("sitename"), details.get("groupname")));
        assertEquals(Arrays.asList("Email", "VPN"), new ArrayList((java.util.Collection) details.get("servicesaffected")));
        assertEquals(Collections.singletonList("srv-01 CI"), new ArrayList((java.util.Collection) details.get("assets")));
        // The pick-list UDF appears under its label "Cost Center", and the date UDF under "Go
        // Live" as an FMT string.
        assertEquals("Sales", details.get("Cost Center"));
        assertEquals(date, details.get("Go Live"));
        // The requester is given only by name ("requestedBy"); its id is not in the map.
        assertFalse(details.containsKey("requesterid"));
    }

    @Test
    public void listsOnlyChangesInTheUsersScope() throws Exception {
        // Sam can see the North change 10001 through the site even though he is not its
        // technician. South's 10002 and the unknown id 11999 both yield an empty map rather than
        // an error.
        SignInFilter.setCurrentUser(SAM);
        assertTrue(util.getChangeMap("10001").containsKey(10001L));
        assertTrue(util.getChangeMap("10002").isEmpty());
        assertTrue(util.getChangeMap("11999").isEmpty());
        SignInFilter.setCurrentUser(ROB);
        // Rob is the requester of 10009 in South, yet only 10001 is listed for him. "-1" and null
        // both mean "all changes in scope".
        sql(change(10009, 10001, "Rob south", 10002L, ROB, null, 1, 1));
        LinkedHashMap<Long, HashMap> robs = util.getChangeMap("-1");
        assertEquals(Collections.singleton(10001L), robs.keySet());
        assertEquals(robs.keySet(), util.getChangeMap(null).keySet());
    }

    @Test
    public void templateHidesFieldsItDoesNotPlace() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        // The category and priority columns of 10003 are filled, but template 10002 places
        // neither, so both keys are absent.
        Map details = util.getChangeMap("10003").get(10003L);
        assertEquals("Lean work", details.get("title"));
        assertFalse(details.containsKey("category"));
        assertFalse(details.containsKey("priority"));
        assertFalse(details.containsKey("sitename"));
    }

    @Test
    public void deletesWithinScopeOnly() throws Exception {
        // A change with a service link, so the delete must also remove the link row.
        sql(change(10004, 10001, "Doomed", null, ADMIN, null, 1, 1));
        sql("INSERT INTO ChangeToService (CHANGEID, SERVICEID) VALUES (10004, 10001)");
        SignInFilter.setCurrentUser(SAM);
        // Out of scope: the message reports the change as not deleted and the row remains.
        assertEquals("Change with ID : 10002 not deleted", util.deleteChange("10002").get("MESSAGE"));
        assertEquals(1L, value("SELECT COUNT(*) FROM ChangeDetails WHERE CHANGEID = 10002"));
        assertEquals("Change with ID : 10004 Deleted Successfully", util.deleteChange("10004").get("MESSAGE"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ChangeDetails WHERE CHANGEID = 10004"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ChangeToService WHERE CHANGEID = 10004"));
        // A missing numeric id and a non-numeric id get the same "does not exists" message and
        // Failed status.
        for (String id : new String[]{"11998", "abc"}) {
            LinkedHashMap status = util.deleteChange(id);
            assertEquals("Failed", status.get("OPERATIONSTATUS"));
            assertEquals("Change with ID : " + id + " does not exists", status.get("MESSAGE"));
        }
    }

    @Test
    public void attachesAnUploadedFile() throws Exception {
        File upload = File.createTempFile("upload", ".txt");
        Files.write(upload.toPath(), "plan".getBytes());
        SignInFilter.setCurrentUser(SAM);
        // The path part of "../plan.txt" is dropped, so the file is stored as plan.txt under
        // ../fileAttachments/Change/<month and year in US form>/<change id>/.
        assertTrue(util.addAttachment(Collections.singletonList(new UploadedFileItem(upload, "../plan.txt", null)), 10001L, SAM));
        String folder = new SimpleDateFormat("MMMyyyy", Locale.US).format(new Date());
        File stored = new File("../fileAttachments/Change/" + folder + "/10001/plan.txt");
        assertEquals("plan", new String(Files.readAllBytes(stored.toPath())));
        // The stored size is 4, the bytes in "plan".
        assertEquals(4L, value("SELECT A.FILESIZE FROM SDeskAttachment A JOIN ChangeFileAttachment L ON A.ATTACHMENTID = L.ATTACHMENTID WHERE L.CHANGEID = 10001 AND A.ATTACHMENTNAME = 'plan.txt'"));
        // The attachment is logged in the change history with Sam as the owner.
        assertEquals("ATTACHMENT_ADD", value("SELECT OPERATION FROM ChangeHistory WHERE CHANGEID = 10001 AND OPERATIONOWNERID = 10003"));
        // Change 10002 is outside Sam's scope, so the attachment is refused.
        assertFalse(util.addAttachment(Collections.singletonList(new UploadedFileItem(upload, "x.txt", null)), 10002L, SAM));
        // An upload item that carries an exception is refused, and no file is written for it.
        assertFalse(util.addAttachment(Collections.singletonList(new UploadedFileItem(upload, "big.txt", new Exception("too large"))), 10001L, SAM));
        assertFalse(new File(stored.getParentFile(), "big.txt").exists());
    }

    @Test
    public void changeManagersHoldTheRole() throws Exception {
        // Maps user id to first name for users holding the change manager role; Tina was given
        // SDChangeManager in the fixture, and Carl holds no role.
        Map managers = util.getChangeManagers(new Properties());
        assertEquals("Tina", managers.get(TINA));
        assertFalse(managers.containsKey(CARL));
    }

    @Test
    public void addsAChangeWithTheGivenValues() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        // Names are sent in other cases ("net template", "p-high", "ops") and matched without
        // regard to case. Services are a bracketed list, and UDFs are addressed by lower-cased
        // display name.
        LinkedHashMap result = util.addChange(props("templatename", "net template", "title", "New VPN", "description", "Set up VPN",
            "category", "network", "subcategory", "router", "item", "config", "priority", "p-high", "sitename", "North", "groupname", "Net Team",
            "technician", "tina", "requestedby", "rob", "changemanager", "Tina", "servicesaffected", "[Email, VPN]", "assets", "srv-01",
            "cost center", "ops", "go live", "05 Mar 2024, 10:00:00", "scheduledstarttime", "01 Mar 2024, 09:00:00",
            "scheduledendtime", "02 Mar 2024, 09:00:00", "statuscomments", "Ready"));
        assertEquals("Success", result.get("OPERATIONSTATUS"));
        assertEquals("New Change Added Successfully  ", result.get("MESSAGE"));
        // The third key of the result is the new change id. The first two are expected to be
        // OPERATIONSTATUS and MESSAGE, since the map keeps insertion order.
        Long id = (Long) result.keySet().toArray()[2];
        assertEquals(Collections.singletonMap("CHANGEID", id.toString()), result.get(id));
        String where = " WHERE CHANGEID = " + id;
        // Order: title, template, workflow, stage, status, initiator (Rob, 10002), then
        // technician, manager, category, subcategory, item, priority, site and group, all resolved
        // to 10001.
        assertEquals("New VPN|10001|1|1|1|10002|10001|10001|10001|10001|10001|10001|10001|10001", value("SELECT CONCAT_WS('|', TITLE, TEMPLATEID, WFID, WFSTAGEID, WFSTATUSID, "
            + "INITIATORID, TECHNICIANID, CHANGEMANAGERID, CATEGORYID, SUBCATEGORYID, ITEMID, PRIORITYID, SITEID, GROUPID) FROM ChangeDetails" + where));
        SimpleDateFormat format = new SimpleDateFormat(FMT);
        // Dates are parsed with FMT in the default zone and stored as epoch millis.
        assertEquals(format.parse("01 Mar 2024, 09:00:00").getTime(), value("SELECT SCHEDULEDSTARTTIME FROM ChangeDetails" + where));
        assertEquals("Set up VPN", value("SELECT FULL_DESCRIPTION FROM ChangeToDescription" + where));
        assertEquals("10001,10002", value("SELECT LISTAGG(SERVICEID, ',') WITHIN GROUP (ORDER BY SERVICEID) FROM ChangeToService" + where));
        assertEquals(10001L, value("SELECT ASSETID FROM ChangeToAsset" + where));
        // The stored pick-list value is the list's own spelling "Ops", not the "ops" that was
        // sent.
        assertEquals("Ops", value("SELECT UDF_CHAR1 FROM Change_Fields" + where));
        assertEquals(format.parse("05 Mar 2024, 10:00:00").getTime(), value("SELECT UDF_DATE1 FROM Change_Fields" + where));
        assertEquals("Ready", value("SELECT COMMENTS FROM ChangeStatusComments" + where));
    }

    @Test
    public void defaultTechnicianOnlyWithinTheSite() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        for (String site : new String[]{"North", "South"}) {
            // setChangePropToDO returns a JSON with "changeId". Site Default sets technician 10001
            // (Tina) as its default, and that default is kept only for a site she belongs to.
            Long id = (Long) util.setChangePropToDO(props("templatename", "Site Default", "title", site, "sitename", site), null, null, "ADD").get("changeId");
            assertEquals(site.equals("North") ? TINA : null, value("SELECT TECHNICIANID FROM ChangeDetails WHERE CHANGEID = " + id));
        }
    }

    @Test
    public void invalidValuesAreSkippedAndInvalidTemplateFallsBackToDefault() throws Exception {
        SignInFilter.setCurrentUser(SAM);
        // As Sam, with an unknown template: every value that cannot be matched is skipped and
        // reported under valuesNotAdded, and the change still gets added.
        JSONObject result = util.setChangePropToDO(props("templatename", "Nope", "title", "Fallback", "priority", "Zzz",
            "assets", "srv-02", "workflowname", "Emergency Workflow", "stagename", "Nowhere"), null, null, "ADD");
        Long id = (Long) result.get("changeId");
        // The fallback is template 1 with workflow 1, stage 1 and status 1, and Sam (10003) as
        // initiator. The unknown priority is left empty, and srv-02, located in South, is not
        // linked.
        assertEquals("1|1|1|1|10003|null|null", value("SELECT CONCAT_WS('|', TEMPLATEID, WFID, WFSTAGEID, WFSTATUSID, INITIATORID, "
            + "COALESCE(CAST(PRIORITYID AS VARCHAR), 'null'), COALESCE((SELECT CAST(MIN(ASSETID) AS VARCHAR) FROM ChangeToAsset A WHERE A.CHANGEID = D.CHANGEID), 'null')) FROM ChangeDetails D WHERE CHANGEID = " + id));
        assertTrue(result.getJSONObject("valuesNotAdded").keySet().containsAll(Arrays.asList("templatename", "priority", "assets", "workflowname", "stagename")));
        // A pick-list value not in Change_UDFPickList is rejected under its property name.
        JSONObject udf = util.setChangePropToDO(props("templatename", "Net Template", "title", "Bad pick", "priority", "P-High", "cost center", "Nope"), null, null, "ADD");
        assertTrue(udf.getJSONObject("valuesNotAdded").has("cost center"));
        // the template's default item is not kept under a subcategory it does not belong to
        sql("INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME) VALUES (10002, 10001, 'Switch')",
            "INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID) VALUES (10006, 'Item Default', 1)",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION, DEFAULTVALUE) VALUES (10006, 'TITLE', 1, NULL), (10006, 'CATEGORYID', 2, NULL), "
                + "(10006, 'SUBCATEGORYID', 3, NULL), (10006, 'ITEMID', 4, '10001')");
        // The subcategory is Switch (10002), but the template's default item 10001 belongs to
        // Router, so ITEMID stays null.
        Object item = util.setChangePropToDO(props("templatename", "Item Default", "title", "Switch", "category", "Network", "subcategory", "Switch"), null, null, "ADD").get("changeId");
        assertEquals("10002|null", value("SELECT CONCAT_WS('|', SUBCATEGORYID, COALESCE(CAST(ITEMID AS VARCHAR), 'null')) FROM ChangeDetails WHERE CHANGEID = " + item));
    }

    @Test
    public void unknownRequesterIsAddedOnlyWithTheRole() throws Exception {
        SignInFilter.setCurrentUser(CARL);
        // Carl lacks CreateRequester, so the unknown requester is not created, the reason is
        // reported, and Carl becomes the initiator.
        JSONObject refused = util.setChangePropToDO(props("title", "Walk in", "requestedby", "Walk In"), null, null, "ADD");
        assertEquals("User does not have permission", refused.getJSONObject("valuesNotAdded").get("requestedby"));
        assertEquals(CARL, value("SELECT INITIATORID FROM ChangeDetails WHERE CHANGEID = " + refused.get("changeId")));
        SignInFilter.setCurrentUser(TINA);
        // Tina holds CreateRequester, so a new user is created with "Walk In" as both first name
        // and login name, marked as not a technician.
        Object id = util.setChangePropToDO(props("title", "Walk in", "requestedby", "Walk In"), null, null, "ADD").get("changeId");
        assertEquals("Walk In|Walk In|FALSE", value("SELECT CONCAT_WS('|', U.FIRST_NAME, L.NAME, S.ISTECHNICIAN) FROM ChangeDetails D JOIN AaaUser U ON U.USER_ID = D.INITIATORID "
            + "JOIN AaaLogin L ON L.USER_ID = U.USER_ID JOIN SDUser S ON S.USERID = U.USER_ID WHERE D.CHANGEID = " + id));
    }

    @Test
    public void missingTitleOrMandatoryFieldIsRefused() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        try {
            // A missing title is refused before any row is written.
            util.addChange(props("description", "no title"));
            fail();
        } catch (SDPAPIException e) {
            assertEquals("Title is a mandatory field, it should not be empty", e.getMessage());
        }
        try {
            // Template 10001 makes priority mandatory, and none is sent.
            util.addChange(props("templatename", "Net Template", "title", "No priority"));
            fail();
        } catch (SDPAPIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("priority is a mandatory field."));
        }
        // a mandatory group is met by the template's default group of the site
        sql("INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID) VALUES (10007, 'Group Default', 1)",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION, ISMANDATORY, DEFAULTVALUE) VALUES (10007, 'TITLE', 1, TRUE, NULL), (10007, 'SITEID', 2, FALSE, NULL), (10007, 'GROUPID', 3, TRUE, '10001')");
        // The mandatory group is not sent; the template's default group 10001 belongs to site
        // North and satisfies it.
        Object grouped = util.setChangePropToDO(props("templatename", "Group Default", "title", "Grouped", "sitename", "North"), null, null, "ADD").get("changeId");
        assertEquals(10001L, value("SELECT GROUPID FROM ChangeDetails WHERE CHANGEID = " + grouped));
        // a mandatory site of the default template is given as sitename
        sql("UPDATE Change_TemplateFields SET ISMANDATORY = TRUE WHERE TEMPLATEID = 1 AND FIELDNAME = 'SITEID'");
        // The finally block restores template 1, which other tests use as the fallback template.
        try {
            Object id = util.setChangePropToDO(props("title", "Site given", "sitename", "North"), null, null, "ADD").get("changeId");
            assertEquals(10001L, value("SELECT SITEID FROM ChangeDetails WHERE CHANGEID = " + id));
        } finally {
            sql("UPDATE Change_TemplateFields SET ISMANDATORY = FALSE WHERE TEMPLATEID = 1 AND FIELDNAME = 'SITEID'");
        }
    }

    @Test
    public void updatesTheChange() throws Exception {
        SignInFilter.setCurrentUser(SAM);
        // Stage "planning" and status "in progress" resolve to stage 2 and status 4. With no
        // status comment given, a fixed comment is stored.
        LinkedHashMap result = util.updateChange(props("title", "Sam work 2", "stagename", "planning", "statusname", "in progress", "cost center", "Ops"), "10005");
        assertEquals("Change With ID :10005 updated successfully", result.get("MESSAGE"));
        assertEquals("Sam work 2|2|4|10001|Ops", value("SELECT CONCAT_WS('|', TITLE, WFSTAGEID, WFSTATUSID, D.TEMPLATEID, UDF_CHAR1) FROM ChangeDetails D JOIN Change_Fields F ON D.CHANGEID = F.CHANGEID WHERE D.CHANGEID = 10005"));
        assertEquals("Change status updated through the API", value("SELECT COMMENTS FROM ChangeStatusComments WHERE CHANGEID = 10005"));
        // the current site sent again keeps the technician; "NULL" clears the site
        util.updateChange(props("sitename", "North"), "10005");
        // Sending the current site again leaves Sam as technician.
        assertEquals(SAM, value("SELECT TECHNICIANID FROM ChangeDetails WHERE CHANGEID = 10005"));
        SignInFilter.setCurrentUser(ADMIN);
        // The literal "NULL" clears the site rather than being looked up as a name.
        util.updateChange(props("sitename", "NULL"), "10006");
        assertEquals(null, value("SELECT SITEID FROM ChangeDetails WHERE CHANGEID = 10006"));
    }

    @Test
    public void updatesKeepMandatoryFieldsThatAreNotSent() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        // Window Template makes the end time, services and category mandatory. These are sent on
        // add, but later updates do not repeat them.
        sql("INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID) VALUES (10005, 'Window Template', 1)",
            "INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION, ISMANDATORY) VALUES (10005, 'TITLE', 1, TRUE), (10005, 'SCHEDULEDSTARTTIME', 2, FALSE), "
                + "(10005, 'SCHEDULEDENDTIME', 3, TRUE), (10005, 'SERVICEID', 4, TRUE), (10005, 'CATEGORYID', 5, TRUE), (10005, 'SUBCATEGORYID', 6, FALSE), (10005, 'ITEMID', 7, FALSE)");
        LinkedHashMap added = util.addChange(props("templatename", "Window Template", "title", "Window", "servicesaffected", "Email",
            "category", "Network", "subcategory", "Router", "item", "Config", "scheduledstarttime", "01 Apr 2027, 20:00:00", "scheduledendtime", "02 Apr 2027, 04:00:00"));
        String id = added.keySet().toArray()[2].toString();
        String where = " FROM ChangeDetails D WHERE CHANGEID = " + id;
        // An update with only a title passes the mandatory checks because the stored end time and
        // service still count.
        assertEquals("Change With ID :" + id + " updated successfully", util.updateChange(props("title", "Window 2"), id).get("MESSAGE"));
        assertEquals("Window 2|" + new SimpleDateFormat(FMT).parse("02 Apr 2027, 04:00:00").getTime() + "|10001",
            value("SELECT CONCAT_WS('|', TITLE, SCHEDULEDENDTIME, (SELECT MIN(SERVICEID) FROM ChangeToService S WHERE S.CHANGEID = D.CHANGEID))" + where));
        // The item is looked up under the change's current subcategory, Router.
        util.updateChange(props("item", "Config"), id);
        // a new category clears the subcategory, so the item is not looked up under the old one
        util.updateChange(props("category", "Network", "item", "Config"), id);
        // After a new category, the subcategory is cleared, and the item sent with it is not
        // found, so both stay null.
        assertEquals("10001|null|null", value("SELECT CONCAT_WS('|', CATEGORYID, COALESCE(CAST(SUBCATEGORYID AS VARCHAR), 'null'), COALESCE(CAST(ITEMID AS VARCHAR), 'null'))" + where));
        // a field required for closing that the change already holds need not be sent
        sql("INSERT INTO Change_CloseMandFields (TEMPLATEID, WFSTAGEID, FIELDNAME) VALUES (10005, 6, 'CATEGORYID')");
        // CATEGORYID is required for closing at stage 6; the change already holds it, so moving to
        // stage 6 status 13 succeeds.
        util.updateChange(props("stagename", "Close", "statusname", "Completed"), id);
        assertEquals("6|13", value("SELECT CONCAT_WS('|', WFSTAGEID, WFSTATUSID)" + where));
    }

    @Test
    public void updateRefusals() throws Exception {
        SignInFilter.setCurrentUser(SAM);
        // A stage with no status is refused, and so is an approving status for Sam.
        assertRefused(props("title", "Stage", "stagename", "Planning"), "10008", "Stage alone cannot be updated.Please provide appropriate stage and status");
        assertRefused(props("title", "Approve", "stagename", "Submission", "statusname", "Approved"), "10008", "You dont have permission to approve the change");
        SignInFilter.setCurrentUser(CARL);
        // Carl has no edit rights on 10008; the next call uses an id that does not exist.
        assertRefused(props("title", "Mine"), "10008", "You dont have permission to edit this change");
        assertRefused(props("title", "Mine"), "11997", "Change does not exist");
        // None of the refused updates may change the title, stage or status.
        assertEquals("Refuse me|1|1", value("SELECT CONCAT_WS('|', TITLE, WFSTAGEID, WFSTATUSID) FROM ChangeDetails WHERE CHANGEID = 10008"));
    }

    /**
     * Fails when no exception is thrown, and requires the exact message otherwise.
     */
    private void assertRefused(Properties props, String changeId, String message) throws Exception {
        try {
            util.updateChange(props, changeId);
            fail(message);
        } catch (SDPAPIException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void copiesAChange() throws Exception {
        SignInFilter.setCurrentUser(ADMIN);
        // The copy is read back by the third result key, like addChange's result.
        LinkedHashMap result = util.copyChange("10001");
        assertEquals("New Change Added Successfully  ", result.get("MESSAGE"));
        Long copy = (Long) result.keySet().toArray()[2];
        // The copy keeps the template, priority, site and UDF value, and starts again at stage 1
        // and status 1.
        assertEquals("Move router|10001|1|1|10001|10001|Sales", value("SELECT CONCAT_WS('|', TITLE, D.TEMPLATEID, WFSTAGEID, WFSTATUSID, PRIORITYID, SITEID, UDF_CHAR1) "
            + "FROM ChangeDetails D JOIN Change_Fields F ON D.CHANGEID = F.CHANGEID WHERE D.CHANGEID = " + copy));
        assertEquals(2L, value("SELECT COUNT(*) FROM ChangeToService WHERE CHANGEID = " + copy));
        // With its description emptied, 10006 copies with a note that mandatory fields are missing
        // (it also has no priority), and the copy's description reads as an empty string.
        sql("UPDATE ChangeToDescription SET FULL_DESCRIPTION = NULL WHERE CHANGEID = 10006");
        LinkedHashMap skipped = util.copyChange("10006");
        assertTrue(skipped.get("MESSAGE").toString().contains("But some mandatory fields are not set"));
        assertEquals("", util.getChangeMap(skipped.keySet().toArray()[2].toString()).values().iterator().next().get("description"));
        try {
            // 10007's template is marked deleted, so copying it throws.
            util.copyChange("10007");
            fail();
        } catch (SDPAPIException e) {
            assertEquals("Change is not copied as template is set as not for further usage", e.getMessage());
        }
        SignInFilter.setCurrentUser(SAM);
        try {
            // 10002 lies in South, outside Sam's scope.
            util.copyChange("10002");
            fail();
        } catch (SDPAPIException e) {
            assertEquals("Change is not under your scope", e.getMessage());
        }
    }
}
