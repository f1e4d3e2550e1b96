/*
 * Resolves a module's action executor class by name from ModuleActionExecutors.properties under
 * the server root's conf directory and builds it by reflection, then hands it either a manually
 * chosen menu action (invokeAction) or the automatic actions whose rules fire when a record is
 * added, edited, approved, rejected, replied to, deleted or sent through CAB
 * (invokeAutoActionExecutor). The automatic path loads the rules for the module and site, filters
 * them by trigger code and, for requests, by operational hours. It then checks each rule's
 * conditions against the old and new record and passes a property map to the executor's
 * performMenuAction. The executor table is the only state kept: it is cached on the singleton
 * returned by getInstance. The remaining methods build old/new diff JSON for roles, fields and
 * custom fields, gather a rule's webhook details, pick a module's trigger configuration, and
 * reshape a change record from its newer JSON form to the older one.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.webhook.WebHookUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-call state; the only shared data is the lazily loaded executor table on the single
 * instance handed out by getInstance.
 */
public class ActionExecutionUtil {

    private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());
    /**
     * The one shared instance, created on the first getInstance call and guarded by that method's
     * class-level lock.
     */
    private static ActionExecutionUtil actionExecUtil = null;
    /**
     * Maps module names to executor class names; volatile so that once one thread assigns the
     * fully loaded table, other threads see all of it.
     */
    private volatile Properties moduleExecutorProps = null;

    /**
     * TIMETOEXECUTE codes on RuleDefinition rows, used only for request rules: 1 qualifies at any
     * time, 2 only when the current time is within the site's operational hours, 3 only when it is
     * outside them.
     */
    private static final String BRANYTIME="1";
    private static final String BRWITHINOH="2";
    private static final String BROUTSIDEOH="3";

    /**
     * CAB trigger codes, also stored as WHENTOEXEC values; see invokeAutoActionExecutor.
     */
    public static final String CABACTION = "4";
    public static final String CABRECOMMEND = "5";
    public static final String CABREJECT =  "6";

    /**
     * Private so that instances come only from getInstance.
     */
    private ActionExecutionUtil() {

    }

    /**
     * Synchronized on the class, so two threads racing on the first call still get the same
     * object; every later call also takes the lock.
     */
    public static synchronized ActionExecutionUtil getInstance() {
        if (actionExecUtil == null) {
            actionExecUtil = new ActionExecutionUtil();
        }
        return actionExecUtil;
    }

    /**
     * Loads the named class and calls its public no-argument constructor. A missing class or
     * constructor surfaces as the reflection exception, and a class that does not implement
     * ActionInterface fails the cast with ClassCastException.
     */
    public ActionInterface getActionInterface(String className) throws Exception {
        Class execClass = Class.forName(className);
        Constructor classConstructor = execClass.getConstructor();

        return (ActionInterface) classConstructor.newInstance();
    }

    /**
     * Looks up the module's executor class, then builds it through its public constructor taking
     * one String, passing the module name so one executor class can serve several modules. A null
     * or empty class name from the lookup makes Class.forName throw, so an unmapped module ends in
     * an exception here rather than a null executor.
     */
    public ActionExecutor getModuleActionExecutor(String moduleName) throws Exception {
        String moduleActionExecutorClass = getModuleActionExecutorClassName(moduleName);
        Class execClass = Class.forName(moduleActionExecutorClass);
        Class constructorArgsType[] = new Class[1];
        constructorArgsType[0] = String.class;
        Constructor classConstructor = execClass.getConstructor(constructorArgsType);
        return (ActionExecutor) classConstructor.newInstance(moduleName);
    }

    /**
     * Returns the class name mapped to the module key, null when the key is absent, and an empty
     * string when the file cannot be opened or read. Keys are matched exactly as given, so Request
     * and request are different entries.
     */
    private String getModuleActionExecutorClassName(String module) {
        // The file is read once and cached on the singleton, so this instance does not reread
        // later edits. The field is set only once the file is read, so another thread never sees
        // a half-loaded table; if opening or reading fails it stays null, and the next call tries again.
        if (moduleExecutorProps == null) {
            FileInputStream fipStream = null;
            try {
                // No separator is put between the root directory and conf, so the value from
                // getRootDir must already end with one for this path to resolve.
                fipStream = new FileInputStream(
                        SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "ModuleActionExecutors.properties");
                Properties loadedProps = new Properties();
                loadedProps.load(fipStream);
                moduleExecutorProps = loadedProps;
            } catch (Exception io) {
                // The empty class name handed back here makes the caller's Class.forName throw
                // ClassNotFoundException.
                return "";
            } finally {
                // Closed on both the success and the failure path; an error while closing is
                // ignored so it cannot replace the lookup result.
                if (fipStream != null) {
                    try {
                        fipStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return moduleExecutorProps.getProperty(module);
    }

    /**
     * Builds a fresh executor for the module on each call and leaves to it which menus apply;
     * additionalProps is passed through untouched.
     */
    public JSONObject getAllowedMenus(String module, HashMap additionalProps)throws Exception{
        logger.log(Level.INFO, "Inside Get External Action Menus for the module :: {0}", module);
        ActionExecutor acExec = getModuleActionExecutor(module);
        return acExec.getAllowedMenus(additionalProps);
    }

    /**
     * Runs a manually chosen menu action on one item. inputJSON must carry module and itemid, and
     * MENUID, NAME, EXECUTOR and EXECUTORTYPE are read with get, so a missing one throws
     * JSONException before the executor runs; the third-party app id and service id are optional.
     */
    public JSONObject invokeAction(JSONObject inputJSON)throws Exception{
        logger.log(Level.INFO, "Inside Invoke Action for the External Action Menu");
        String module = inputJSON.getString("module");
        ActionExecutor moduleActionExecutor = getModuleActionExecutor(module);
        HashMap additionalProps = new HashMap();
        // Keys are renamed for the executor: NAME goes in as MENUNAME and EXECUTOR as
        // executorClass.
        additionalProps.put("MENUID", inputJSON.get("MENUID"));
        additionalProps.put("MENUNAME", inputJSON.get("NAME"));
        additionalProps.put("executorClass", inputJSON.get("EXECUTOR"));
        additionalProps.put("EXECUTORTYPE", inputJSON.get("EXECUTORTYPE"));
        if(inputJSON.has("THIRDPARTY_APP_ID")){
            additionalProps.put("THIRDPARTY_APP_ID", inputJSON.get("THIRDPARTY_APP_ID"));
        }
        if(inputJSON.has("SERVICEID")){
            additionalProps.put("SERVICEID", inputJSON.get("SERVICEID"));
        }
        // User details are best effort: any failure is printed and the action still runs with
        // whatever keys were added before the failure.
        try{
            String login_Name = ServiceDeskUtil.getInstance().getLoginName();
            additionalProps.put("LOGIN_NAME", login_Name);
            Long technicianID = ServiceDeskUtil.getInstance().getUserId();
            // LOGGEDIN_USER_NAME and LOGGEDIN_USER_ID are added only when a user id is known.
            if(technicianID != null){
                String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
                additionalProps.put("LOGGEDIN_USER_ID", technicianID);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // getLong also accepts a numeric string for itemid; the executor's JSON reply is returned
        // as it is.
        return moduleActionExecutor.performMenuAction(inputJSON.getLong("itemid"), additionalProps);
    }

    /**
     * Shorter form for callers without new JSON or field differences; passes null for both, so
     * task and project rules get no new_JSON and CustomTriggerUtil gets no diff map.
     */
    public String invokeAutoActionExecutor(DataObject newDO,DataObject oldDO,Long entityID,String trigger,String module,JSONObject oldJSON)throws Exception{
        return invokeAutoActionExecutor(newDO, oldDO, entityID, trigger, module, oldJSON, null, null);
    }
    /**
     * Runs the automatic actions whose rules fire for this trigger on one record and returns the
     * outcome of the last action run, or null when task or project automation is switched off.
     * trigger is an operation name (Add, Edit, Approve, Reject, Reply, Delete) or one of the CAB
     * codes; newDO and oldDO hold the record after and before the change, and oldJSON and newJSON
     * carry the JSON forms read for change, task and project rules.
     */
    public String invokeAutoActionExecutor(DataObject newDO,DataObject oldDO,Long entityID,String trigger,String module,JSONObject oldJSON, JSONObject newJSON, Map<String, FieldDiff> differingValues)throws Exception{
        logger.log(Level.INFO, "Inside invokeAutoActionExecutor");
        // Task rules need the AutomationBundle module and project rules need the project custom
        // trigger flag; without them the result is null, which callers can tell apart from the
        // empty string returned when no rule fires.
        if(("task".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) || ("project".equalsIgnoreCase(module) && !FeatureConfigurator.IS_PROJECT_CUSTOM_TRIGGER_ENABLED)) {
            return null;
        }
        Row woRow=null;
        Long siteId =null;
        try {
            // Only modules other than task and project have a base table with a site. The row
            // comes from the new data for Add, Approve, Reject and Reply and from the old data for
            // Edit; for any other trigger no row is chosen, the SITEID read throws, and the catch
            // leaves siteId null while processing goes on.
            if(!"task".equalsIgnoreCase(module) && !"project".equalsIgnoreCase(module)){
                String tableForOperCheck = HdServiceDeskUtil.getInstance().getSDPModuleBaseTable(module);
                if("Add".equals(trigger) || "Approve".equals(trigger) || "Reject".equals(trigger) || "Reply".equals(trigger)){
                    woRow=newDO.getRow(tableForOperCheck);
                }else if("Edit".equals(trigger)){
                    woRow=oldDO.getRow(tableForOperCheck);
                }
                siteId = (Long) woRow.get("SITEID");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The returned DataObject is the only source for the rule, action and mapping rows read
        // below; they are filtered out of it with getRows, getRow and getValue rather than by new
        // queries.
        DataObject autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO(module,siteId);
        // Sent to the executor as EXECUTOR_MODULE; it stays Request unless the module is change,
        // task or project.
        String moduleForProps = "Request";
        // Stays empty when no rule runs or none sets a result; otherwise it holds the outcome of
        // the last action executed ("failure" when it threw).
        String scriptResult = new String();

        // An empty DataObject, or one without RuleDefinition rows, means no rules, so the empty
        // scriptResult is returned.
        if (!autoInvokeObject.isEmpty() && autoInvokeObject.containsTable("RuleDefinition")) {
            // Collects the WHENTOEXEC codes that let a rule fire on this trigger. Each operation
            // also takes its combined code, e.g. Edit selects EDIT_OPERATION and
            // ADD_EDIT_OPERATION, so a rule set for add-or-edit fires on both. Operation names are
            // compared case-sensitively except Edit.
            ArrayList triggerIDS = new ArrayList();
            if ("Add".equals(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.ADD_OPERATION);
                triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
            } else if ("Edit".equalsIgnoreCase(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
                triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
            } else if ("Approve".equals(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.APPROVE_OPERATION);
                triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
            } else if ("Reject".equals(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.REJECT_OPERATION);
                triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
            } else if ("Reply".equals(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.REPLY_OPERATION);
            } else if ("Delete".equals(trigger)) {
                triggerIDS.add(RequestActionExecutionUtil.DELETE_OPERATION);
            } else if(CABRECOMMEND.equals(trigger)){
                triggerIDS.add(CABACTION);
                triggerIDS.add(CABRECOMMEND);
            } else if(CABREJECT.equals(trigger)){
                triggerIDS.add(CABACTION);
                triggerIDS.add(CABREJECT);
            } else if(CABACTION.equals(trigger)){
                triggerIDS.add(CABACTION);
                triggerIDS.add(CABREJECT);
                triggerIDS.add(CABRECOMMEND);
            }
            // Task and project triggers may add further codes, with the field differences passed
            // along; for other modules the list is complete here.
            if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)){
                CustomTriggerUtil.getInstance().addTriggerIds(module, trigger, triggerIDS, differingValues);
            }
            // A rule passes this filter when its WHENTOEXEC value is one of the collected codes.
            Criteria triggerCrit = new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), triggerIDS.toArray(), QueryConstants.IN);
            Criteria finalCrit = triggerCrit;
            // Request rules are further limited by TIMETOEXECUTE: inside the site's operational
            // hours codes 1 and 2 qualify, outside them 1 and 3. For other modules, or if the
            // hours check throws, only the trigger filter applies.
            try {
                Criteria timeToExecCriteria = null;
                Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BRANYTIME, QueryConstants.EQUAL);
                if ("request".equalsIgnoreCase(module)) {
                    if (WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, true)) {
                        Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BRWITHINOH, QueryConstants.EQUAL);
                        timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
                    } else {
                        Criteria outsideOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), BROUTSIDEOH, QueryConstants.EQUAL);
                        timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
                    }
                }
                if (timeToExecCriteria != null) {
                    finalCrit = timeToExecCriteria.and(triggerCrit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The rules are tried in the order these rows come back, which matters once a
            // cascading rule stops the loop.
            Iterator ruleIt = autoInvokeObject.getRows("RuleDefinition", finalCrit);
            ActionExecutor moduleActionExecutor = null;
            // One executor serves every matching rule of this call; module names are matched
            // ignoring case, and EXECUTOR_MODULE follows the same choice.
            if (module.equalsIgnoreCase("Request")) {
                moduleActionExecutor = getModuleActionExecutor("Request");
            } else if (module.equalsIgnoreCase("Change")) {
                moduleActionExecutor = getModuleActionExecutor("Change");
                moduleForProps = "Change";
            } else if (module.equalsIgnoreCase("Task")) {
                moduleActionExecutor = getModuleActionExecutor("Task");
                moduleForProps = "Task";
            }
            else if (module.equalsIgnoreCase("Project")) {
                moduleActionExecutor = getModuleActionExecutor("Project");
                moduleForProps = "Project";
            }
            while (ruleIt.hasNext()) {
                Row ruleRow = (Row) ruleIt.next();
                // A rule's saved select query, when present, supplies its conditions; without one,
                // the request and change branches below treat the rule as matching everything.
                Long queryID = null;
                if (autoInvokeObject.containsTable("Rule_SelectQuery")) {
                    queryID = (Long) autoInvokeObject.getValue("Rule_SelectQuery", "QUERYID", new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleRow.get("RULEID"), QueryConstants.EQUAL));
                }
                String ruleName = (String) ruleRow.get("RULENAME");
                Criteria queryCriteria = null;
                boolean is_empty_crit = false;
                if (queryID != null) {
                    SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                    queryCriteria = sq.getCriteria();
                }
                JSONArray criteriaJSON = null;
                // Task and project rules keep their conditions as JSON in CRITERIAJSON instead of
                // a saved query.
                if(("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && ruleRow.get("CRITERIAJSON") != null){
                    criteriaJSON = new JSONArray(ruleRow.get("CRITERIAJSON").toString());
                }
                // Both columns are unboxed before the per-rule try, so a null in either propagates
                // out of this method instead of skipping just this rule.
                boolean cascade = (boolean) ruleRow.get("ISCASCADE");
                Boolean isDeactivated= (boolean) ruleRow.get("ISDEACTIVATED");
                // A deactivated rule is skipped before any condition check or action lookup.
                if(isDeactivated){
                    continue;
                }
                logger.log(Level.FINE, "Action queryCriteria::::::::" + queryCriteria);
                try {
                    // isAlreadyIntegrated records that the old data already met the rule. For
                    // requests, and for change events other than CAB ones, that stops the rule, so
                    // it fires only when the record newly starts matching: e.g. a request edited
                    // from priority Low to High fires a rule on High once, and a later edit that
                    // keeps High does not. A CAB event fires the rule on a change that already
                    // matched.
                    boolean isAlreadyIntegrated = false;
                    boolean isCritMatched = false;
                    if(oldDO != null && queryCriteria != null) {
                        isAlreadyIntegrated = WorkOrderUtil.getInstance().matchesRule(oldDO, queryCriteria);
                    }
                    if("Change".equalsIgnoreCase(module)){
                        if(isAlreadyIntegrated && (trigger.equalsIgnoreCase(CABACTION) || trigger.equalsIgnoreCase(CABRECOMMEND) || trigger.equalsIgnoreCase(CABREJECT))){
                            isCritMatched = true;
                        }else if(!isAlreadyIntegrated){
                            if (queryCriteria != null) {
                                isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO, queryCriteria);
                            } else {
                                // For Empty criteria directly the action should be invoked.
                                isCritMatched = true;
                                is_empty_crit = true;
                            }
                        }
                    }else if("request".equalsIgnoreCase(module) && !isAlreadyIntegrated){
                        if (queryCriteria != null) {
                            isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO, queryCriteria);
                        }else {
                            // For Empty criteria directly the action should be invoked.
                            isCritMatched = true;
                            is_empty_crit = true;
                        }
                    }else if ("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)){
                        if(criteriaJSON != null) {
                            isCritMatched = CustomTriggerUtil.getInstance().checkrule(criteriaJSON, "Delete".equals(trigger) ? oldJSON : newJSON, module);
                        }else{
                            isCritMatched = true;
                            is_empty_crit = true;
                        }
                    }
                    logger.log(Level.INFO, "isAlreadyIntegrated: " + isAlreadyIntegrated);
                    logger.log(Level.FINE, "Action Criteria matched::::::::" + isCritMatched);
                    if (isCritMatched) {
                        // The property map the executor reads; is_empty_crit tells it that the
                        // rule had no conditions and matched by default.
                        HashMap additionalProps = new HashMap();
                        additionalProps.put("isFromAutoIntegration", "true");
                        additionalProps.put("actionName", ruleName);
                        additionalProps.put("is_empty_crit", is_empty_crit);
                        String executionType = null;
                        String executor = null;
                        // Picks one Rule_ActionsMap row for the rule, further filtered on
                        // ACTIONTYPE against EMAIL, SMS and WEBHOOK. Its type becomes EXECUTORTYPE
                        // and decides which mapping table names the target.
                        if (autoInvokeObject.containsTable("Rule_ActionsMap")) {
                            Criteria scriptCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleRow.get("RULEID"), QueryConstants.EQUAL);
                            scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), (Object) "EMAIL", 1, false));
                            scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), (Object) "SMS", 1, false));
                            scriptCriteria = scriptCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), (Object) "WEBHOOK", 1, false));
                            Row actionRow = autoInvokeObject.getRow("Rule_ActionsMap", scriptCriteria);
                            if (actionRow != null) {
                                executionType = (String) actionRow.get("ACTIONTYPE");
                                additionalProps.put("EXECUTORTYPE", executionType);
                                // custom_function actions name a function id in RuleCFMapping and
                                // webhook actions a webhook id in RuleWebhookMapping; any other
                                // type, such as class or script, takes its COMMAND from
                                // Rule_ExternalAction as executorClass.
                                if("custom_function".equalsIgnoreCase(executionType)){
                                    Row wfcfmappingRow = autoInvokeObject.getRow("RuleCFMapping", new Criteria(Column.getColumn("RuleCFMapping", "WFACTIONID"), actionRow.get("ACTIONID"), QueryConstants.EQUAL));
                                    additionalProps.put("custom_function_id", wfcfmappingRow.get("CFDETAILID"));
                                } else if("webhook".equalsIgnoreCase(executionType)){
                                    Row wfwbmappingRow = autoInvokeObject.getRow("RuleWebhookMapping", new Criteria(Column.getColumn("RuleWebhookMapping", "WFACTIONID"), actionRow.get("ACTIONID"), QueryConstants.EQUAL));
                                    additionalProps.put("webhook_id", wfwbmappingRow.get("WEBHOOKID"));
                                }else {
                                    Row extActionRow = autoInvokeObject.getRow("Rule_ExternalAction", new Criteria(Column.getColumn("Rule_ExternalAction", "ACTIONID"), actionRow.get("ACTIONID"), QueryConstants.EQUAL));
                                    executor = (String) extActionRow.get("COMMAND");
                                    additionalProps.put("executorClass", executor);
                                }
                            }
                        }
                        // Webhooks attached through Rule_WebHook are gathered on their own; when
                        // any exist they travel as webhook_details and can run the executor below
                        // even when no other action type was found.
                        JSONArray webHookDetails = getWebHookDetails(autoInvokeObject, (Long) ruleRow.get("RULEID"));
                        if (webHookDetails.length() > 0) {
                            additionalProps.put("webhook_details", webHookDetails);
                        }
                        additionalProps.put("EXECUTOR_MODULE", moduleForProps);
                        // Best effort as in invokeAction, but only the user name is added here,
                        // not LOGGEDIN_USER_ID.
                        try {
                            String login_Name = ServiceDeskUtil.getInstance().getLoginName();
                            additionalProps.put("LOGIN_NAME", login_Name);
                            Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                            if (technicianID != null) {
                                String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                                additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Old data goes to the executor as a DataObject by default. For a change
                        // with old data it is replaced by the change_info and user_info parts of
                        // oldJSON, so that case needs oldJSON with change_info, or get throws and
                        // the per-rule catch skips the rule.
                        additionalProps.put("Old_Data_Object", oldDO);
                        if (module.equalsIgnoreCase("change") && oldDO != null) {
                            additionalProps.remove("Old_Data_Object");
                            additionalProps.put("old_JSON", oldJSON.get("change_info"));
                            additionalProps.put("userInfo", oldJSON.opt("user_info"));
                        }
                        // Task and project executors get the JSON forms and the trigger name as
                        // operation. The DataObject is removed only when old JSON is present, so
                        // an Add without old JSON still passes oldDO.
                        if(module.equalsIgnoreCase("task") || module.equalsIgnoreCase("project")){
                            if(oldJSON != null && oldJSON.length() > 0 ) {
                                additionalProps.remove("Old_Data_Object");
                                additionalProps.put("old_JSON", oldJSON);
                            }
                            if(newJSON != null && newJSON.length() > 0){
                                additionalProps.put("new_JSON", newJSON);
                            }
                            additionalProps.put("operation", trigger);
                        }
                        // Only one branch runs, chosen by EXECUTORTYPE. Class and script need an
                        // executor command; the class branch counts any normal return as success,
                        // while the others take result from the reply and raise a system error
                        // notice when it is failure with a message.
                        if ("class".equalsIgnoreCase(executionType) && executor != null) {
                            try {
                                moduleActionExecutor.performMenuAction(entityID, additionalProps);
                                scriptResult = "success";
                            }catch(Exception e){
                                scriptResult = "failure";
                                logger.log(Level.INFO, " Exception while Invoking Custom class",e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                String logMessage="Exception While Executing class (For Auto Invocation) For the requestId: " +entityID.toString()+"\n And Exception is "+sw.toString();
                                WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",logMessage);
                            }
                        }
                        else if("script".equalsIgnoreCase(executionType) && executor != null){
                            try {
                                JSONObject returnJSON = moduleActionExecutor.performMenuAction(entityID, additionalProps);
                                // A reply without result leaves scriptResult as an earlier rule
                                // set it.
                                if(returnJSON.has("result")) {
                                    scriptResult = (String) returnJSON.get("result");
                                    if("failure".equals(scriptResult) && returnJSON.has("message")){
                                        String errorOutput= (String)returnJSON.get("message");
                                        String logMessage="Exception While Executing Script (For Auto Invocation) For the requestId: " +entityID.toString()+"\n And Exception is "+errorOutput;
                                        WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",logMessage);
                                    }
                                }
                            }catch(Exception e){
                                scriptResult = "failure";
                                logger.log(Level.INFO, " Exception while Invoking Custom Script",e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                String logMessage="Exception While Executing Script (For Auto Invocation) For the requestId: " +entityID.toString()+"\n And Exception is "+sw.toString();
                                WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",logMessage);
                            }
                        }
                        else if("custom_function".equalsIgnoreCase(executionType)){
                            try {
                                JSONObject returnJSON = moduleActionExecutor.performMenuAction(entityID, additionalProps);
                                logger.log(Level.INFO, "Inside invokeAutoActionExecutor returnJSON>>> {0}", returnJSON);
                                if(returnJSON.has("result")) {
                                    scriptResult = (String) returnJSON.get("result");
                                    if("failure".equals(scriptResult) && returnJSON.has("message")){
                                        String errorOutput = (String)returnJSON.get("message");
                                        String logMessage = "Exception while executing custom function (For Auto Invocation) for the requestId: "+entityID.toString()+"\n and exception is "+errorOutput;
                                        WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function", logMessage);
                                    }
                                }
                            }catch(Exception e){
                                scriptResult = "failure";
                                logger.log(Level.INFO, " Exception while invoking custom function",e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                String logMessage = "Exception While executing custom function (For Auto Invocation) for the requestId: "+entityID.toString()+"\n and exception is "+sw.toString();
                                WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Custom Function", logMessage);
                            }
                        }
                        else if("webhook".equalsIgnoreCase(executionType)){
                            try {
                                JSONObject returnJSON = moduleActionExecutor.performMenuAction(entityID, additionalProps);
                                logger.log(Level.INFO, "Inside invokeAutoActionExecutor returnJSON>>> {0}", returnJSON);
                                if (returnJSON.has("result")) {
                                    scriptResult = (String) returnJSON.get("result");
                                    if ("failure".equals(scriptResult) && returnJSON.has("message")) {
                                        String errorOutput = (String) returnJSON.get("message");
                                        String logMessage = "Exception while executing webhook (For Auto Invocation) for the requestId: " + entityID.toString() + "\n and exception is " + errorOutput;
                                        WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Webhook", logMessage);
                                    }
                                }
                            } catch (Exception e) {
                                scriptResult = "failure";
                                logger.log(Level.INFO, " Exception while invoking webhook", e);
                                // Unlike the other branches, this failure notice carries only the
                                // exception message, not the stack trace.
                                String logMessage = "Exception While executing webhook (For Auto Invocation) for the requestId: " + entityID.toString() + "\n and exception is " + e.getMessage();
                                WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Webhook", logMessage);
                            }
                        }
                        else if (webHookDetails.length() > 0) {
                            try{
                                JSONObject returnJSON = moduleActionExecutor.performMenuAction(entityID, additionalProps);
                                if(returnJSON.has("result")) {
                                    scriptResult = (String) returnJSON.get("result");
                                    if("failure".equals(scriptResult) && returnJSON.has("message")){
                                        String errorOutput= (String)returnJSON.get("message");
                                        String logMessage="Exception While Executing webhook action (For Auto Invocation) For the requestId: " +entityID.toString()+"\n And Exception is "+errorOutput;
                                        WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",logMessage);
                                    }
                                }
                            }
                            catch (Exception e){
                                scriptResult = "failure";
                                logger.log(Level.INFO, "Exception while Invoking webhook action",e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                String logMessage="Exception While Executing webhook action (For Auto Invocation) For the requestId: " +entityID.toString()+"\n And Exception is "+sw.toString();
                                WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class",logMessage);
                            }
                        }
                        // A matched rule with ISCASCADE set ends the loop and returns its result
                        // at once, so later rules are not tried; otherwise the loop goes on and
                        // the last result wins. E.g. with rules A then B both matching, A not
                        // cascading and B cascading, both run and B's result is returned; if A
                        // cascaded, B would not run.
                        if (cascade) {
                            return scriptResult;
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the action rule, against the give workorder. ");
                    e.printStackTrace();
                }
            }
        }
        return scriptResult;
    }

    /**
     * Adds one entry to valueMap, keyed by the value at mainKey and holding the values at subKeys
     * in order; e.g. mainKey id and subKeys {users, name} over {id:7, users:[u1], name:CAB} gives
     * 7 mapped to [[u1], CAB]. Every sub key must be present because get throws on a missing key,
     * and a repeated main key replaces the earlier list.
     */
    public void populateMapFromGivenJSON(JSONObject jsonObject, String mainKey, String[] subKeys, HashMap valueMap) throws JSONException{
        ArrayList values = new ArrayList();
        if(jsonObject != null) {
            for (int i = 0; i < subKeys.length; i++) {
                values.add(jsonObject.get(subKeys[i]));
            }
        }
        valueMap.put(jsonObject.get(mainKey), values);
    }

    /**
     * Appends one role entry to diffArray and returns that same array. Each list holds the users
     * at index 0 and the role name at index 1; the name comes from the new list when present, else
     * the old, and a missing side shows as JSON null. E.g. id 3, old [[u1], CAB], new null gives
     * {id:3, name:CAB, users:{old:[u1], new:null}}.
     */
    public JSONArray constructDiffJSONForRoles(Long id, ArrayList newList, ArrayList oldList, JSONArray diffArray)throws JSONException{
        JSONObject roleDiff = new JSONObject();
        roleDiff.put("id", id);
        JSONObject usersDiff = new JSONObject();
        if(oldList != null) {
            roleDiff.put("name", oldList.get(1));
            usersDiff.put("old", oldList.get(0));
        }else{
            usersDiff.put("old", JSONObject.NULL);
        }
        if(newList != null){
            roleDiff.put("name", newList.get(1));
            usersDiff.put("new", newList.get(0));
        }else{
            usersDiff.put("new", JSONObject.NULL);
        }
        roleDiff.put("users", usersDiff);
        diffArray.put(roleDiff);
        logger.log(Level.FINE,"DiffJSON for roleid"+id+"is "+diffArray);
        return diffArray;

    }

    /**
     * Records the old and new value of one field under its name in diffJSON and returns diffJSON.
     * For state, separate stage and status diffs are built, a side whose object is empty is left
     * out, and a non-empty side must hold a state object or get throws. For other keys a missing
     * value becomes JSON null: e.g. key priority, old {priority:Low}, new {} gives
     * {priority:{old:Low, new:null}}.
     */
    public JSONObject constructDiffJSONForFields(Object key, JSONObject oldval, JSONObject newval, JSONObject diffJSON)throws JSONException{
        JSONObject diff= new JSONObject();
        JSONObject stagediff=new JSONObject();
        JSONObject statusdiff= new JSONObject();
        if(key.equals("state")){
            if(oldval.length() > 0){
                JSONObject oldObj = (JSONObject) oldval.get("state") ;
                stagediff.put("old",oldObj.get("stage"));
                statusdiff.put("old",oldObj.get("status"));
            }
            if(newval.length() > 0){
                JSONObject newObj = (JSONObject) newval.get("state") ;
                stagediff.put("new",newObj.get("stage"));
                statusdiff.put("new",newObj.get("status"));
            }
            diff.put("stage", stagediff);
            diff.put("status",statusdiff);
        }else{
            if(oldval.has(key.toString())) {
                diff.put("old", oldval.get(key.toString()));
            }else{
                diff.put("old", JSONObject.NULL);
            }
            if(newval.has(key.toString())){
                diff.put("new", newval.get(key.toString()));
            }else{
                diff.put("new", JSONObject.NULL);
            }
        }
        diffJSON.put(key.toString(),diff);
        logger.log(Level.FINE,"DiffJSON for key"+key+" is "+diffJSON);
        return diffJSON;
    }

    /**
     * Gathers the id field of each element into a set, so repeated ids appear once; each element
     * must be a JSONObject carrying id.
     */
    public Set getIDAsSet(JSONArray array,String id) throws JSONException{
        Set valueSet = new HashSet();
        JSONObject temp=null;
        for (int k=0;k<array.length();k++){
            temp = (JSONObject) array.get(k) ;
            valueSet.add(temp.get("id"));
        }
        return valueSet;
    }

    /**
     * Appends one custom-field diff to udfArray. Each list holds the value at index 0 and the
     * label at index 1; the label comes from the old list unless it is null, so at least one list
     * must be non-null. A key containing DATE, compared case-sensitively, also gets display_values
     * formatted by getTimeAsString for the current user.
     */
    public void constructDiffJSONForUDF(String udfKey,ArrayList oldList, ArrayList newList,JSONArray udfArray) throws JSONException{
        JSONObject udfJson= new JSONObject();
        udfJson.put("name",udfKey);
        ArrayList labelUDF =oldList;
        if(oldList==null){
            labelUDF=newList;
        }
        udfJson.put("label",labelUDF.get(1));
        JSONObject values = new JSONObject();
        if(oldList != null){
            values.put("old",oldList.get(0));
        }
        if(newList != null){
            values.put("new",newList.get(0));
        }
        udfJson.put("value",values);
        if(udfKey.contains("DATE")){
            JSONObject dispvalues=new JSONObject();
            try {
                // A side whose value is JSON null gets no display value; a formatting failure is
                // printed and leaves display_values partly filled.
                if (oldList != null && oldList.get(0) != JSONObject.NULL) {
                    dispvalues.put("old", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long) oldList.get(0),"-"));
                }
                if (newList != null && newList.get(0) != JSONObject.NULL ) {
                    dispvalues.put("new", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long) newList.get(0),"-"));
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            udfJson.put("display_values",dispvalues);
        }
        udfArray.put(udfJson);
        logger.log(Level.FINE,"Computed udf array "+udfArray);
    }

    /**
     * Returns the trigger configuration for change, task or project by calling the static
     * getInstance of the matching class by reflection. Change throws when the ChangeModule license
     * is off; task has no license check; project with Projects disabled, and any other module,
     * returns null.
     */
    public CustomTriggerConfig getModuleImpl(String module) throws Exception{
            CustomTriggerConfig configObj =null;
        logger.log(Level.FINE,"Creating CustomTriggerConfig instance for module"+ module);
        if("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ChangeCustomTriggerImpl");
                Method methodObj = configClass.getDeclaredMethod("getInstance", null);
                configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
        }else if("change".equalsIgnoreCase(module)) {
            throw new Exception("License Error : Change module is not enabled");
        }
        else if("task".equalsIgnoreCase(module)) {
                Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.TaskCustomTriggerImpl");
                Method methodObj = configClass.getDeclaredMethod("getInstance", null);
                configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
        }
        else if("project".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ProjectCustomTriggerImpl");
            Method methodObj = configClass.getDeclaredMethod("getInstance", null);
            configObj = (CustomTriggerConfig) methodObj.invoke(configClass, null);
        }
        return configObj;
    }
    /**
     * Lists the webhook descriptions for one rule: each WEBHOOK row of the rule in Rule_ActionsMap
     * is followed through Rule_WebHook to its webhook id and expanded by WebHookUtil. The array is
     * empty when the rule has none, and each such action needs its Rule_WebHook row in the
     * DataObject.
     */
    public JSONArray getWebHookDetails(DataObject ruleDO,Long ruleId) throws Exception {
        JSONArray webHookDetails = new JSONArray();
        Criteria actionCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "WEBHOOK", QueryConstants.EQUAL, false);
        actionCriteria = actionCriteria.and(new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), (Object) ruleId, QueryConstants.EQUAL));
        Iterator actionRows = ruleDO.getRows("Rule_ActionsMap", actionCriteria);
        while (actionRows.hasNext()) {
            Row actionRow = (Row) actionRows.next();
            Long actionId = (Long) actionRow.get("ACTIONID");
            Criteria webHookCrit = new Criteria(Column.getColumn("Rule_WebHook", "ACTIONID"), actionId, QueryConstants.EQUAL);
            Row webHookRow = ruleDO.getRow("Rule_WebHook", webHookCrit);
            Long webHookId = (Long) webHookRow.get("WEBHOOKID");
            JSONObject webHookJson = WebHookUtil.getInstance().getWebHookJSON(webHookId, null);
            webHookDetails.put(webHookJson);
        }
        return webHookDetails;
    }

    /**
     * Rewrites a change record in place from its newer JSON shape to the older one and returns the
     * same object; null or empty input comes back unchanged. Time fields move from *_time to *_on
     * names, services to services_affected, and stage and status nest under state. The owner
     * fields and role assignments become a full roles array, and udf_fields becomes custom_fields.
     */
    public JSONObject convertV3ToV1(JSONObject entityJson) throws Exception{
        if(entityJson == null || entityJson.length() == 0){
            return entityJson;
        }
        // Each renamed key is read with get, so completed_time, scheduled_start_time,
        // scheduled_end_time, created_time, services, stage and status must all be present, even
        // as JSON null, or JSONException is thrown.
        entityJson.put("completed_on",entityJson.get("completed_time"));
        entityJson.remove("completed_time");

        entityJson.put("scheduled_start_on", entityJson.get("scheduled_start_time"));
        entityJson.remove("scheduled_start_time");

        entityJson.put("scheduled_end_on", entityJson.get("scheduled_end_time"));
        entityJson.remove("scheduled_end_time");

        entityJson.put("created_on", entityJson.get("created_time"));
        entityJson.remove("created_time");

        entityJson.put("services_affected", entityJson.get("services"));
        entityJson.remove("services");

        JSONObject stateJson = new JSONObject();
        stateJson.put("stage", entityJson.get("stage"));
        stateJson.put("status", entityJson.get("status"));
        entityJson.put("state", stateJson);
        entityJson.remove("stage");
        entityJson.remove("status");

        // The assignment list is read here, before the roles key is overwritten at the end.
        JSONArray roles = entityJson.optJSONArray("roles");
        JSONObject listInfo = (new JSONObject()).put("row_count", 100);
        // Fetches the change role list through the list API with a row count of 100, so each
        // returned role appears in the output even when it has no users.
        JSONArray allRoles = SDPAPIUtil.invokeListAPICall("change_role", listInfo, null, null, true, false).result.getResultJSON(EntityOperation.GET).optJSONArray("change_roles");

        for (int index = 0; index < allRoles.length(); ++index) {
            JSONObject changeRoleJson = allRoles.getJSONObject(index);
            String internalName = changeRoleJson.getString("internal_name");
            // internal_name only picks the source of the users and is dropped from the output.
            changeRoleJson.remove("internal_name");
            JSONArray users = new JSONArray();
            // The three fixed roles take their user from the matching top-level field when it is
            // not null. Any other role collects the user of each assignment with the same role id,
            // e.g. two assignments to role 12 give role 12 two users; this path needs roles to be
            // present in the input.
            if (internalName.equals("ChangeOwner") && !entityJson.isNull("change_owner")) {
                users.put(entityJson.get("change_owner"));
            } else if (internalName.equals("ChangeManager") && !entityJson.isNull("change_manager")) {
                users.put(entityJson.get("change_manager"));
            } else if (internalName.equals("ChangeRequester") && !entityJson.isNull("change_requester")) {
                users.put(entityJson.get("change_requester"));
            } else {
                Long roleId = changeRoleJson.getLong("id");
                for (int roleIndex = 0; roleIndex < roles.length(); ++roleIndex) {
                    JSONObject roleAssignmentJson = roles.getJSONObject(roleIndex);
                    Long assignedRoleId = roleAssignmentJson.getJSONObject("role").getLong("id");
                    if (roleId.equals(assignedRoleId)) {
                        if (!roleAssignmentJson.isNull("user")) {
                            users.put(roleAssignmentJson.getJSONObject("user"));
                        }
                    }
                }
            }
            changeRoleJson.put("users", users);
        }

        // Removed only after the loop, which reads them.
        entityJson.remove("change_owner");
        entityJson.remove("change_manager");
        entityJson.remove("change_requester");

        if (entityJson.has("udf_fields")) {
            JSONObject udfFields = entityJson.getJSONObject("udf_fields");
            if (udfFields.length() > 0) {
                JSONArray custom_fields = new JSONArray();
                Iterator udfIterator = udfFields.keys();
                while (udfIterator.hasNext()) {
                    JSONObject customFieldJson = new JSONObject();
                    // Name and label are looked up by the field's API key; when a map has no
                    // entry, put with a null value leaves that key out of the custom field.
                    HashMap apiToDbUdfMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDb", false);
                    HashMap apiToDisplayUdfMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDisplay", false);
                    String udfName = (String) udfIterator.next();
                    Object udfValue = udfFields.get(udfName);
                    customFieldJson.put("name", apiToDbUdfMap.get(udfName));
                    customFieldJson.put("label", apiToDisplayUdfMap.get(udfName));
                    customFieldJson.put("value", udfValue);
                    custom_fields.put(customFieldJson);
                }
                entityJson.put("custom_fields", custom_fields);
            }
            // udf_fields is dropped even when it is empty, in which case no custom_fields key is
            // added.
            entityJson.remove("udf_fields");
        }

        // roles now carries every change role with its users, replacing the assignment list read
        // earlier.
        entityJson.put("roles", allRoles);

        return entityJson;
    }


}
