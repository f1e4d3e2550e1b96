/*
 * Drives the action utility against a test database, covering menu actions, automatic rule actions
 * on request add and edit, failure reporting, webhooks and custom functions, time-window rule
 * choice, module and licence checks, task field triggers and the change-diff builders. Each test
 * inserts its own rows through the shared helpers, using ids that no other test touches. It then
 * calls the utility as the program would and checks the results. Rule and menu actions of type
 * "class" resolve to RecordingAction, which appends "<name>:<item id>" to the static CALLS list.
 * Tests therefore assert which rules fired, and in what order, by comparing CALLS. signIn runs
 * before each test and fixes the signed-in user and an empty CALLS.
 */
package com.calvodex.servicedesk.actionplugin.util;

import static com.adventnet.servicedesk.TestDatabase.sql;
import static com.adventnet.servicedesk.TestDatabase.value;
import static com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil.ADD_OPERATION;
import static com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil.EDIT_OPERATION;
import static org.junit.Assert.*;

import com.adventnet.iam.security.SignInFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.cfengine.CustomFunctionEngine;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.config.TaskCustomTriggerImpl;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.webhook.WebHookUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ActionExecutionUtilTest {

    /**
     * Written by RecordingAction on whatever thread runs the action, so it is synchronized, and it
     * is static because the executor creates its own instance of the action class.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static final String ACTION_CLASS = RecordingAction.class.getName();
    /**
     * Two priority ids used in rule criteria; a request created with HIGH matches only criteria
     * that name HIGH.
     */
    private static final long HIGH = 90, LOW = 91;
    /**
     * Static counter shared by every rule() call, so each rule and action gets an id not used
     * before in the run.
     */
    private static long nextId = 9200;
    private final ActionExecutionUtil util = ActionExecutionUtil.getInstance();

    /** A small action class: records "<menu or rule name>:<item id>". */
    public static class RecordingAction implements ActionInterface {
        public JSONObject execute(String module, Long itemId, HashMap props) {
            // Rule executions pass the rule name as actionName, while menu executions pass the
            // menu name as MENUNAME; this is why the tests see "High9102" for a rule and
            // "Notify9001" for a menu.
            Object name = props.containsKey("actionName") ? props.get("actionName") : props.get("MENUNAME");
            CALLS.add(name + ":" + itemId);
            return new JSONObject().put("result", "success").put("message", name + " ran on " + module + " " + itemId);
        }
    }

    @Before
    public void signIn() {
        SignInFilter.setCurrentUser(2L);
        CALLS.clear();
    }

    /** A request of the site with the priority, loaded as the program loads it. */
    private static DataObject request(long id, long siteId, long priorityId) throws Exception {
        // Both rows are needed: the title is read back in payloads, and the priority criteria
        // saved by rule() look at WorkOrderStates.PRIORITYID.
        sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, SITEID) VALUES (" + id + ", 'Printer " + id + "', " + siteId + ")",
            "INSERT INTO WorkOrderStates (WORKORDERID, PRIORITYID) VALUES (" + id + ", " + priorityId + ")");
        return WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
    }

    /** A request rule of the site with a saved criteria on the priority (null: none) and one action; returns the action id. */
    private static long rule(long siteId, String name, String when, String time, boolean cascade, Long priorityId, String actionType, String command) throws Exception {
        // Each call takes two ids, for example 9200 for the rule and 9201 for its action, with the
        // next call getting 9202 and 9203.
        long ruleId = nextId++, actionId = nextId++;
        // EXECORDER is set to the rule id, so rules run in the order they were created;
        // aCascadingRuleStopsTheLoop depends on this.
        sql("INSERT INTO RuleDefinition (RULEID, MODULE, SITEID, RULENAME, WHENTOEXEC, TIMETOEXECUTE, ISCASCADE, EXECORDER) VALUES ("
                + ruleId + ", 'Request', " + siteId + ", '" + name + "', '" + when + "', '" + time + "', " + cascade + ", " + ruleId + ")",
            "INSERT INTO Rule_ActionsMap (ACTIONID, RULEID, ACTIONTYPE) VALUES (" + actionId + ", " + ruleId + ", '" + actionType + "')");
        // Webhook and custom-function rules pass a null command and are linked by the caller
        // through the returned action id.
        if (command != null) {
            sql("INSERT INTO Rule_ExternalAction (ACTIONID, COMMAND) VALUES (" + actionId + ", '" + command + "')");
        }
        if (priorityId != null) {
            // The saved query reuses the rule id as its QUERYID, and the link row joins the two; a
            // null priority leaves the rule with no criteria, so it matches every request.
            sql("INSERT INTO SavedQuery (QUERYID, TABLENAME, CRITERIA) VALUES (" + ruleId + ", 'WorkOrder', 'WorkOrderStates.PRIORITYID = " + priorityId + "')",
                "INSERT INTO Rule_SelectQuery (RULEID, QUERYID) VALUES (" + ruleId + ", " + ruleId + ")");
        }
        return actionId;
    }

    /**
     * Writes the shell body to a temp file and returns "sh <path>". Callers may append arguments,
     * which the script sees as $1 and onward.
     */
    private static String script(String body) throws Exception {
        File file = File.createTempFile("act", ".sh");
        file.deleteOnExit();
        Files.writeString(file.toPath(), body);
        return "sh " + file.getAbsolutePath();
    }

    @Test
    public void menusAreListedByRoleAndRunOnTheItem() throws Exception {
        File out = File.createTempFile("act", ".json");
        out.deleteOnExit();
        // 9001 has no role and is listed. 9002 names a role nobody holds, so it must be hidden.
        // 9003 needs SDAdmin, which user 2 is expected to hold, and runs a script that copies
        // stdin into the file given as its first argument and prints "exported".
        sql("INSERT INTO ActionMenu (MENUID, MODULE, NAME, EXECUTOR, EXECUTORTYPE, ROLENAME) VALUES (9001, 'Request', 'Notify9001', '" + ACTION_CLASS + "', 'class', NULL),"
            + " (9002, 'Request', 'Hidden9002', 'x', 'class', 'NoSuchRole9002'),"
            + " (9003, 'Request', 'Export9003', '" + script("cat > \"$1\"; echo exported") + " " + out + "', 'script', 'SDAdmin')");
        request(9001, 9001, HIGH);
        Map<Object, JSONObject> menus = new HashMap<>();
        // Menus are keyed by NAME so each one can be looked up and passed back unchanged, with
        // only the item id added.
        JSONArray list = util.getAllowedMenus("Request", new HashMap()).getJSONArray("menus");
        for (int i = 0; i < list.length(); i++) {
            menus.put(list.getJSONObject(i).get("NAME"), list.getJSONObject(i));
        }
        assertTrue(menus.containsKey("Notify9001") && menus.containsKey("Export9003"));
        assertFalse(menus.containsKey("Hidden9002"));

        // invokeAction takes the menu JSON as listed, plus "itemid"; the returned message is
        // RecordingAction's text.
        JSONObject result = util.invokeAction(menus.get("Notify9001").put("itemid", 9001));
        assertEquals("Notify9001 ran on Request 9001", result.getString("message"));
        // The script's stdout "exported" becomes the result message.
        result = util.invokeAction(menus.get("Export9003").put("itemid", 9001));
        assertEquals("exported", result.getString("message"));
        // The file holds what the script received on stdin: a JSON object with the request under
        // "record" and the signed-in user's name.
        JSONObject input = new JSONObject(Files.readString(out.toPath()));
        assertEquals("Printer 9001", input.getJSONObject("record").getString("title"));
        assertEquals("administrator", input.getString("LOGGEDIN_USER_NAME"));
    }

    @Test
    public void addRunsOnlyTheRulesWhoseCriteriaMatch() throws Exception {
        DataObject newDO = request(9102, 9102, HIGH);
        rule(9102, "High9102", ADD_OPERATION, "1", false, HIGH, "class", ACTION_CLASS);
        rule(9102, "Low9102", ADD_OPERATION, "1", false, LOW, "class", ACTION_CLASS);
        rule(9102, "Edit9102", EDIT_OPERATION, "1", false, null, "class", ACTION_CLASS);
        // Of the three rules, only High9102 is both an add rule and has matching criteria; Low9102
        // needs LOW and Edit9102 is an edit rule.
        assertEquals("success", util.invokeAutoActionExecutor(newDO, null, 9102L, "Add", "Request", null));
        assertEquals(List.of("High9102:9102"), CALLS);
    }

    @Test
    public void editFiresOnlyOnTheMoveIntoAMatch() throws Exception {
        DataObject newDO = request(9103, 9103, HIGH);
        rule(9103, "High9103", EDIT_OPERATION, "1", false, HIGH, "class", ACTION_CLASS);
        // The old copy differs only in priority, so the edit moves the request from not matching
        // (LOW) into the HIGH criteria.
        DataObject oldDO = (DataObject) newDO.clone();
        oldDO.set("WorkOrderStates", "PRIORITYID", LOW);
        assertEquals("success", util.invokeAutoActionExecutor(newDO, oldDO, 9103L, "Edit", "Request", null));
        assertEquals(List.of("High9103:9103"), CALLS);
        CALLS.clear();
        // When the old and new copies both match, the rule is skipped and the call returns an
        // empty string rather than "success".
        assertEquals("", util.invokeAutoActionExecutor(newDO, (DataObject) newDO.clone(), 9103L, "Edit", "Request", null));
        assertTrue(CALLS.isEmpty());
    }

    @Test
    public void aCascadingRuleStopsTheLoop() throws Exception {
        DataObject newDO = request(9104, 9104, HIGH);
        // First9104 has the lower EXECORDER and is cascading, so after it runs, Second9104 is
        // never reached even though it also has no criteria.
        rule(9104, "First9104", ADD_OPERATION, "1", true, null, "class", ACTION_CLASS);
        rule(9104, "Second9104", ADD_OPERATION, "1", false, null, "class", ACTION_CLASS);
        util.invokeAutoActionExecutor(newDO, null, 9104L, "Add", "Request", null);
        assertEquals(List.of("First9104:9104"), CALLS);
    }

    @Test
    public void aFailingScriptIsReportedAsASystemError() throws Exception {
        DataObject newDO = request(9105, 9105, HIGH);
        // The script writes to stderr and exits with 3. The call must return "failure" and leave
        // one ErrorLog row whose message holds both the request id and the stderr text.
        rule(9105, "Fail9105", ADD_OPERATION, "1", false, null, "script", script("echo disk full 9105 >&2; exit 3"));
        assertEquals("failure", util.invokeAutoActionExecutor(newDO, null, 9105L, "Add", "Request", null));
        assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE '%requestId: 9105%disk full 9105%'")).longValue());
        // an action that throws, here a script whose program does not exist, is a failure too
        DataObject missing = request(9113, 9113, HIGH);
        // The command names no program on the path, so the action throws rather than returning an
        // exit code.
        rule(9113, "Missing9113", ADD_OPERATION, "1", false, null, "script", "no-such-program-9113");
        assertEquals("failure", util.invokeAutoActionExecutor(missing, null, 9113L, "Add", "Request", null));
    }

    @Test
    public void webhookAndCustomFunctionRulesRun() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back into the webhook URL. Each
        // call adds two entries: the query, then the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/hook", exchange -> {
            received.add(exchange.getRequestURI().getQuery());
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 matches the "ok" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            DataObject newDO = request(9106, 9106, HIGH);
            // The title gets double quotes so the test can check that substitution keeps them in
            // the URL query and escapes them inside the JSON payload, which must still parse.
            sql("UPDATE WorkOrder SET TITLE = 'Printer \"9106\"' WHERE WORKORDERID = 9106", "INSERT INTO WebHook (WEBHOOKID, NAME, URL, PAYLOAD) VALUES (9106, 'Hook9106', 'http://localhost:"
                + server.getAddress().getPort() + "/hook?title=${record.title}', '{\"id\": ${id}, \"title\": \"${record.title}\", \"rule\": \"${actionName}\"}')",
                "INSERT INTO CustomFunction (CFDETAILID, NAME, SCRIPT) VALUES (9106, 'Escalate9106', 'escalate()')");
            // rule() returns the action id, which is what Rule_WebHook links to the webhook row.
            sql("INSERT INTO Rule_WebHook (ACTIONID, WEBHOOKID) VALUES (" + rule(9106, "Hook9106", ADD_OPERATION, "1", false, null, "WEBHOOK", null) + ", 9106)");
            // The custom function mapping uses WFACTIONID for the same action id.
            sql("INSERT INTO RuleCFMapping (WFACTIONID, CFDETAILID) VALUES (" + rule(9106, "CF9106", ADD_OPERATION, "1", false, null, "custom_function", null) + ", 9106)");
            assertEquals("success", util.invokeAutoActionExecutor(newDO, null, 9106L, "Add", "Request", null));
            // Two entries mean exactly one webhook call.
            assertEquals(2, received.size());
            assertEquals("title=Printer \"9106\"", received.get(0));
            JSONObject body = new JSONObject(received.get(1));
            assertEquals(9106, body.getLong("id"));
            assertEquals("Printer \"9106\"", body.getString("title"));
            assertEquals("Hook9106", body.getString("rule"));
            // The engine records calls in order, so the last entry is the one made by CF9106.
            JSONObject call = CustomFunctionEngine.getCalls().get(CustomFunctionEngine.getCalls().size() - 1);
            assertEquals("Escalate9106", call.getString("name"));
            assertEquals("Printer \"9106\"", call.getJSONObject("arguments").getJSONObject("record").getString("title"));
            // With a form content type, a substituted value is URL-encoded: "a&b=c" becomes
            // "a%26b%3Dc".
            sql("INSERT INTO WebHook (WEBHOOKID, NAME, URL, CONTENTTYPE, PAYLOAD) VALUES (9107, 'Form9107', 'http://localhost/', 'application/x-www-form-urlencoded', 't=${t}')");
            assertEquals("t=a%26b%3Dc", WebHookUtil.getInstance().getWebHookJSON(9107L, new JSONObject().put("t", "a&b=c")).getString("payload"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void operationalHoursAndHolidaysChooseTheRules() throws Exception {
        // Sites 9108 and 9109 are open all day on every day, from minute 0 to minute 1440. 9109
        // alone has today's date in UTC as a holiday.
        sql("INSERT INTO OperationalHours (SITEID, STARTMINUTE, ENDMINUTE, WORKINGDAYS, TIMEZONE) VALUES (9108, 0, 1440, '1,2,3,4,5,6,7', 'UTC'), (9109, 0, 1440, '1,2,3,4,5,6,7', 'UTC')",
            "INSERT INTO SiteHolidays (SITEID, HOLIDAYDATE) VALUES (9109, DATE '" + LocalDate.now(ZoneOffset.UTC) + "')");
        for (long site : new long[]{9108, 9109}) {
            // Each site gets one rule with time "2" and one with time "3". The expected CALLS show
            // that 9108 ran only its "2" rule, while the holiday made 9109 run only its "3" rule.
            rule(site, "Within" + site, ADD_OPERATION, "2", false, null, "class", ACTION_CLASS);
            rule(site, "Outside" + site, ADD_OPERATION, "3", false, null, "class", ACTION_CLASS);
            util.invokeAutoActionExecutor(request(site, site, HIGH), null, site, "Add", "Request", null);
        }
        assertEquals(List.of("Within9108:9108", "Outside9109:9109"), CALLS);
        long sunday3am = LocalDate.of(2024, 6, 2).atTime(3, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        // 1320 minutes is 22:00 and 360 is 06:00, so this window wraps past midnight, on days 1 to
        // 5 only.
        sql("INSERT INTO OperationalHours (SITEID, STARTMINUTE, ENDMINUTE, WORKINGDAYS, TIMEZONE) VALUES (9110, 1320, 360, '1,2,3,4,5', 'UTC')");
        // At 03:00 the window that began at 22:00 the evening before would be running. It is
        // expected to count as closed here, and as open 86,400,000 ms (one day) later.
        assertFalse(WorkOrderUtil.getInstance().checkOperationalTime(sunday3am, 9110L, true));
        assertTrue(WorkOrderUtil.getInstance().checkOperationalTime(sunday3am + 86400000L, 9110L, true));
    }

    @Test
    public void licenceAndFeatureChecksRefuse() throws Exception {
        // Both calls return null for these modules before the null data objects are touched.
        assertNull(util.invokeAutoActionExecutor(null, null, 9111L, "Add", "task", null));
        assertNull(util.invokeAutoActionExecutor(null, null, 9111L, "Add", "project", null));
        try {
            // Resolving the change module without its licence throws, with "License" in the
            // message.
            util.getModuleImpl("change");
            fail("change needs its licence");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("License"));
        }
        assertNull(util.getModuleImpl("project"));
        assertSame(TaskCustomTriggerImpl.getInstance(), util.getModuleImpl("task"));
    }

    @Test
    public void taskFieldTriggersAndJsonCriteria() throws Exception {
        // The list must be mutable because addTriggerIds appends the field-update ids to it.
        ArrayList ids = new ArrayList(List.of(EDIT_OPERATION));
        // status changes its name, priority keeps the same name, and title changes from "a" to
        // "b". Only status is expected to add a FIELD_UPDATE id.
        Map<String, FieldDiff> diffs = Map.of("status", new FieldDiff(new JSONObject().put("name", "Open"), new JSONObject().put("name", "Closed")),
            "priority", new FieldDiff(new JSONObject().put("name", "High"), new JSONObject().put("name", "High")), "title", new FieldDiff("a", "b"));
        CustomTriggerUtil.getInstance().addTriggerIds("task", "Edit", ids, diffs);
        assertEquals(List.of(EDIT_OPERATION, "FIELD_UPDATE:status"), ids);
        JSONObject task = new JSONObject().put("status", new JSONObject().put("name", "Closed")).put("percentage_completion", 40);
        // With AND, the second condition (40 > 50) fails. With OR, the result is true, which also
        // shows that "closed" matched the stored "Closed".
        JSONArray criteria = new JSONArray("[{field: 'status.name', condition: 'is', values: ['closed', 'cancelled']},"
            + " {field: 'percentage_completion', condition: 'greater_than', values: [50], logical_operator: 'AND'}]");
        assertFalse(CustomTriggerUtil.getInstance().checkrule(criteria, task, "task"));
        criteria.getJSONObject(1).put("logical_operator", "OR");
        assertTrue(CustomTriggerUtil.getInstance().checkrule(criteria, task, "task"));
    }

    @Test
    public void convertV3ToV1FillsRolesAndCustomFields() throws Exception {
        sql("INSERT INTO Change_Roles (ROLEID, NAME, INTERNALNAME) VALUES (9112, 'Reviewer', 'Reviewer9112')",
            "INSERT INTO Change_FieldDefinition (FIELDNAME, FIELDTYPE, DISPLAYNAME, ISUDF) VALUES ('UDF_CHAR9112', 'text', 'Vendor', TRUE)");
        JSONObject user = new JSONObject().put("id", 2).put("name", "administrator");
        // v3 shape: nested objects for stage and status, a roles array and lower-case UDF keys.
        JSONObject change = new JSONObject("{completed_time: null, scheduled_start_time: null, scheduled_end_time: null, services: [],"
            + " created_time: {value: 1}, stage: {name: Submission}, status: {name: Requested}, change_manager: null, change_requester: null,"
            + " roles: [{role: {id: 9112}}], udf_fields: {udf_char9112: Acme}}").put("change_owner", user);
        change.getJSONArray("roles").getJSONObject(0).put("user", user);
        // The conversion moves stage under "state" and drops change_owner, udf_fields and
        // created_time from the top level.
        JSONObject v1 = util.convertV3ToV1(change);
        assertEquals("Submission", v1.getJSONObject("state").getJSONObject("stage").getString("name"));
        assertFalse(v1.has("change_owner") || v1.has("udf_fields") || v1.has("created_time"));
        Map<Long, JSONArray> users = new HashMap<>();
        for (int i = 0; i < v1.getJSONArray("roles").length(); i++) {
            users.put(v1.getJSONArray("roles").getJSONObject(i).getLong("id"), v1.getJSONArray("roles").getJSONObject(i).getJSONArray("users"));
        }
        // Role 1 holds the change owner (user id 2), role 2 has an empty user list, and the custom
        // role 9112 holds the user given in the roles array.
        assertEquals(2, users.get(1L).getJSONObject(0).getInt("id"));
        assertEquals(0, users.get(2L).length());
        assertEquals("administrator", users.get(9112L).getJSONObject(0).getString("name"));
        // The UDF key "udf_char9112" comes back upper-cased as the field name, labelled with the
        // display name from Change_FieldDefinition.
        assertTrue(new JSONObject().put("name", "UDF_CHAR9112").put("label", "Vendor").put("value", "Acme").similar(v1.getJSONArray("custom_fields").get(0)));
    }

    @Test
    public void diffBuilders() throws Exception {
        HashMap values = new HashMap();
        // The map key is the value of "id" (5). The value is a list of the listed keys' values, in
        // the order given.
        util.populateMapFromGivenJSON(new JSONObject().put("id", 5).put("users", "u").put("name", "Owner"), "id", new String[]{"users", "name"}, values);
        assertEquals(Arrays.asList("u", "Owner"), values.get(5));
        // List element 0 becomes the new users and element 1 the role name; a null old list leaves
        // "old" null.
        JSONObject role = util.constructDiffJSONForRoles(5L, (ArrayList) values.get(5), null, new JSONArray()).getJSONObject(0);
        assertEquals("Owner", role.getString("name"));
        assertTrue(role.getJSONObject("users").isNull("old") && "u".equals(role.getJSONObject("users").get("new")));
        // "state" is absent from the old JSON, so "stage" carries only "new" and has no "old" key.
        JSONObject state = util.constructDiffJSONForFields("state", new JSONObject(), new JSONObject().put("state", new JSONObject().put("stage", "Planning").put("status", "Open")), new JSONObject());
        assertEquals("Planning", state.getJSONObject("state").getJSONObject("stage").get("new"));
        assertFalse(state.getJSONObject("state").getJSONObject("stage").has("old"));
        JSONObject title = util.constructDiffJSONForFields("title", new JSONObject().put("title", "a"), new JSONObject(), new JSONObject());
        // isNull holds for a missing key and for JSON null alike, so this only shows that "new"
        // has no value.
        assertTrue(title.getJSONObject("title").isNull("new") && "a".equals(title.getJSONObject("title").get("old")));
        // Repeated ids collapse in the set, and the JSON numbers come back as Integer.
        assertEquals(Set.of(1, 2), util.getIDAsSet(new JSONArray("[{id: 1}, {id: 2}, {id: 1}]"), "id"));
        JSONArray udfs = new JSONArray();
        // The list holds the value and then the label; with no old list, "value" has no "old" key
        // and no display_values are added.
        util.constructDiffJSONForUDF("UDF_CHAR1", null, new ArrayList(List.of("x", "Vendor")), udfs);
        assertEquals("Vendor", udfs.getJSONObject(0).getString("label"));
        assertFalse(udfs.getJSONObject(0).getJSONObject("value").has("old") || udfs.getJSONObject(0).has("display_values"));
    }
}
