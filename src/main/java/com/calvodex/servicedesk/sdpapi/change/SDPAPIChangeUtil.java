/*
 * Serves the change REST API by turning request properties into calls on the change-management
 * layer, and change records back into flat maps keyed by lowercase API field names. Reads go
 * getChangeMap to getChangeDetails, which turns each change's DataObject rows into display names.
 * Writes go addChange or updateChange to setChangePropToDO, which loads the template's field,
 * mandatory and default maps through getAssociatedFields and resolves each submitted name to an id
 * through addOtherChangeFields and its helpers. Rejected inputs collect in a shared valuesNotAdded
 * map, while mandatory gaps throw an SDPAPIException before CMSubmission saves the column-keyed
 * values map. Deletion, copying and attachment upload are single calls that check site scope
 * first.
 */
package com.calvodex.servicedesk.sdpapi.change;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/** 
* This class has methods and utils for processing the change rest api
* It contains generic methods for performing basic change operations(get,add,update,delete) for normal as well as Emergency changes
* 
*/
public class SDPAPIChangeUtil {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIChangeUtil.class.getName());
	/**
	 * Shared instance handed out by getInstance; it is created lazily under the class lock and
	 * then reused by every caller.
	 */
	private static SDPAPIChangeUtil sdpApiChangeUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	private AccessTheChange cmAcc = null;
	/**
	 * Static even though the constructor sets it, so each construction replaces the value seen by
	 * all instances; getChangeDetails and checkWorkflow read workflow names and lists through it.
	 */
	private static ChangeWFConfigUtil cwfUtil = null;
	/**
	 * Compared against template field values in getChangeDetailsAsHashMap, where a value equal to
	 * "0" counts as unset and is left out of the existing-change map.
	 */
	private static final String STRING_ZERO = "0";

	/**
	 * Takes the problem/change, change-access and workflow-config helpers once, so later calls
	 * reuse the same helper objects.
	 */
	public SDPAPIChangeUtil() throws Exception {

		pcUtil = ProblemAndChangeUtil.getInstance();
		cmAcc = AccessTheChange.getInstance();
		cwfUtil = ChangeWFConfigUtil.getInstance();
	}

	/**
	 * First asks ServiceDeskUtil for an instance of the class configured under the key
	 * "API_JSON_UTIL_T", so a subclass can take over every method here. Any failure is printed and
	 * swallowed, including a ClassCastException if the configured class does not extend this one.
	 * In that case, or if the lookup returns null, a plain SDPAPIChangeUtil is built instead.
	 * Because the method is synchronized, concurrent first calls cannot create two instances.
	 */
	public static synchronized SDPAPIChangeUtil getInstance() throws Exception {
		if (sdpApiChangeUtil == null) {
			
			try {
				ServiceDeskUtil.getInstance();
				sdpApiChangeUtil = (SDPAPIChangeUtil) ServiceDeskUtil.getUtilClassInstance("API_JSON_UTIL_T", "com.calvodex.mspapi.change.MSPAPIChangeUtil");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sdpApiChangeUtil == null) {
				sdpApiChangeUtil = new SDPAPIChangeUtil();
			}

		}

		return sdpApiChangeUtil;
	}

	/**
	 * Returns the details of the change corresponding to the change id passed to the method as a LinkedHashMap of
	 * field name to value
	 */
	public LinkedHashMap getChangeDetails(Long changeId, DataObject dataObject, String operation) throws Exception {
		// Uses a LinkedHashMap so the keys reach the API response in the order they are put: fixed
		// fields first, then template fields in template order.
		LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
		CMQueryUtil cmUtil = CMQueryUtil.getInstance();
		try {
			LOGGER.log(Level.INFO, "In getchangeDetails for changeID" + changeId + " the corresponding dataObject" + dataObject + " and the operation is " + operation);
			// The method needs both rows: the title and ids come from ChangeDetails, the long text
			// from ChangeToDescription. When there is no ChangeDetails row, the map is returned
			// empty.
			Row chgRow = dataObject.getRow("ChangeDetails");
			Row descRow = dataObject.getRow("ChangeToDescription");
			// Passed as the fallback name to every SDUtil name lookup below, so a missing
			// category, item or site id shows up as an empty string rather than a placeholder
			// word.
			String notAssigned = "";
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if (chgRow != null) {

				details.put("changeid", changeId);
				details.put("title", chgRow.get("TITLE"));
				details.put("description", descRow.get("FULL_DESCRIPTION"));

				Long templateId = (Long) chgRow.get("TEMPLATEID");
				if (templateId != null) {
					details.put("templatename", ChangeTemplateUtil.getInstance().getTemplateName(templateId));
				} else {
					details.put("templatename", "");
				}

				// Get the template fields of the change
				String userType = ServiceDeskUtil.getInstance().getUserType();
				// The template's field list decides which optional fields appear in the output. A
				// field is emitted only when its position is not -1, and a null templateId still
				// goes through this lookup.
				List changeInfo = ChangeTemplateUtil.getInstance().getTemplateFieldDetails(templateId, dataObject, userID, userType);

				Long wfID = (Long) chgRow.get("WFID");
				if (wfID != null) {
					details.put("workflowname", cwfUtil.getWorkflowName(wfID.toString()));
				} else {
					details.put("workflowname", "");
				}

				Map stageMap = cmUtil.getAllStageDefinition();
				// Stage and status names come from the full definition maps, keyed by id. An id
				// missing from the map puts a null value under the key rather than leaving the key
				// out.
				details.put("stagename", stageMap.get((Long) chgRow.get("WFSTAGEID")));

				Map statusMap = cmUtil.getAllStatusDefinition();
				details.put("statusname", statusMap.get((Long) chgRow.get("WFSTATUSID")));

				Long createdDate = (Long) chgRow.get("CREATEDTIME");

				// Uses the same "dd MMM yyyy, HH:mm:ss" pattern that checkDateFormat parses, so a
				// time read here can be sent back unchanged in an update request.
				String createdDt = DateTime.longdateToString(createdDate, "dd MMM yyyy, HH:mm:ss");
				details.put("createdtime", createdDt);

				Long completedDate = (Long) chgRow.get("COMPLETEDTIME");
				if (completedDate != null) {
					String completedDt = DateTime.longdateToString(completedDate, "dd MMM yyyy, HH:mm:ss");
					details.put("completedtime", completedDt);
				} else {
					details.put("completedtime", "");
				}
				// checkAndAddDetail adds the requester and owner names from their related tables.
				// The requesterid and technicianid keys it may add are removed just below, so only
				// names go out.
				pcUtil.checkAndAddDetail(dataObject, details, "ChangeRequester", "requesterid", chgRow.get("INITIATORID"), "FIRST_NAME", "requestedBy", notAssigned);
				pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "technicianid", chgRow.get("TECHNICIANID"), "FIRST_NAME", "technician", notAssigned);

				if (details.containsKey("requesterid")) {
					details.remove("requesterid");
				}

				if (details.containsKey("technicianid")) {
					details.remove("technicianid");
				}

				Long chmanId = (Long) chgRow.get("CHANGEMANAGERID");
				if (chmanId != null) {
					String userName = ServiceDeskUtil.getInstance().getUserName(chmanId);
					details.put("changemanager", userName);
				} else {
					details.put("changemanager", "");
				}

				// The urgency and change-type tables are built once before the loop, so each
				// template field costs a map lookup and not a query.
				Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
				Hashtable changeTypes = new Hashtable(AccessTheChange.getAllChangeTypeDefinition());
				Iterator<FieldDetail> iter = changeInfo.iterator();
				while (iter.hasNext()) {
					FieldDetail fd = iter.next();
					if (fd.getPosition() != -1) {
						// Fields are matched on their lowercase type, not their display name. Only
						// UDFs, which reach the last branch, are keyed by display name in the
						// output.
						String dispName = fd.getType().toLowerCase();

						if (dispName.equalsIgnoreCase("category")) {
							details.put("category", SDUtil.getCategoryName((Long) chgRow.get("CATEGORYID"), notAssigned));

						} else if (dispName.equalsIgnoreCase("subcategory")) {
							details.put("subcategory", SDUtil.getSubCategoryName((Long) chgRow.get("SUBCATEGORYID"), notAssigned));
						} else if (dispName.equalsIgnoreCase("item")) {
							details.put("item", SDUtil.getItemName((Long) chgRow.get("ITEMID"), notAssigned));

						} else if (dispName.equalsIgnoreCase("priority")) {
							details.put("priority", SDUtil.getPriorityName((Long) chgRow.get("PRIORITYID"), notAssigned));

						} else if (dispName.equalsIgnoreCase("scheduledstarttime")) {
							Long scheduledStDate = (Long) chgRow.get("SCHEDULEDSTARTTIME");
							if (scheduledStDate != null) {
								String schStDt = DateTime.longdateToString(scheduledStDate, "dd MMM yyyy, HH:mm:ss");
								details.put("scheduledstarttime", schStDt);
							} else {
								details.put("scheduledstarttime", "");
							}

						} else if (dispName.equalsIgnoreCase("scheduledendtime")) {
							Long scheduledEndDate = (Long) chgRow.get("SCHEDULEDENDTIME");
							if (scheduledEndDate != null) {
								String schEnDt = DateTime.longdateToString(scheduledEndDate, "dd MMM yyyy, HH:mm:ss");
								details.put("scheduledendtime", schEnDt);
							} else {
								details.put("scheduledendtime", "");
							}

						} else if (dispName.equalsIgnoreCase("urgency")) {
							String urgency = notAssigned;
							if (chgRow.get("URGENCYID") != null) {
								// The urgency name comes from the id-to-name table. An id with no
								// entry in the table yields null, and a missing id yields the
								// empty notAssigned string.
								urgency = (String) urgencies.get(chgRow.get("URGENCYID"));
							}
							details.put("urgency", urgency);

						} else if (dispName.equalsIgnoreCase("changetype")) {
							String changeType = notAssigned;
							if (chgRow.get("CHANGETYPEID") != null) {
								changeType = (String) changeTypes.get(chgRow.get("CHANGETYPEID"));
							}
							details.put("changetype", changeType);
						} else if (dispName.equalsIgnoreCase("reasonforchange")) {
							Long reasonID = (Long) chgRow.get("REASONFORCHANGEID");
							if (reasonID != null) {
								Map rfcMap = cmUtil.getActiveReasonForChangeDetails(reasonID);
								details.put("reasonforchange", rfcMap.get(reasonID));
							} else {
								details.put("reasonforchange", "");
							}
						} else if (dispName.equalsIgnoreCase("risk")) {
							Long riskID = (Long) chgRow.get("RISKID");
							if (riskID != null) {
								Map riskMap = cmUtil.getActiveRiskDetails(riskID);
								details.put("risk", riskMap.get(riskID));
							} else {
								details.put("risk", "");
							}
						} else if (dispName.equalsIgnoreCase("service")) {
							// Keyed by SERVICEID, so duplicate link rows collapse to one entry.
							// The output holds only the name collection, or an empty string when
							// no service is linked.
							LinkedHashMap serviceMap = new LinkedHashMap();
							if (dataObject.containsTable("ChangeToService")) {
								Iterator seriter = dataObject.getRows("ChangeToService");
								
								Hashtable serMap = SDUtil.serviceDefinition(null, true);
								while (seriter.hasNext()) {
									Row serRow = (Row) seriter.next();
									serviceMap.put(serRow.get("SERVICEID"), serMap.get(serRow.get("SERVICEID")));
								}
							}
							if (serviceMap.size() > 0) {
								details.put("servicesaffected", serviceMap.values());
							} else {
								details.put("servicesaffected", "");
							}

						} else if (dispName.equalsIgnoreCase("asset")) {
							HashMap assetMap = new HashMap();
							if (dataObject.containsTable("ChangeToAsset")) {
								Iterator assetiter = dataObject.getRows("ChangeToAsset");
								while (assetiter.hasNext()) {
									Row assetRow = (Row) assetiter.next();
									CMDBUtil.getInstance();
									// Each linked asset id is mapped to its configuration item,
									// and that item's display name is used. Assets whose display
									// name comes back null are left out of the list.
									Long ciid = CMDBUtil.getInstance().getCIIDForResourceId(new Long(assetRow.get("ASSETID").toString()));
									String assetName = CMDBUtil.getInstance().getCINameToDisplay(ciid);
									if (assetName != null) {

										assetMap.put(assetRow.get("ASSETID"), assetName);
									}

								}

							}
							if (assetMap.size() > 0) {
								details.put("assets", assetMap.values());
							} else {
								details.put("assets", "");
							}

						} else if (dispName.equalsIgnoreCase("site")) {
							// The sitename key is added only when sites are enabled, so clients
							// must expect it to be missing on single-site setups.
							if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
								details.put("sitename", SDUtil.getSiteName((Long) chgRow.get("SITEID"), notAssigned));
							}
						} else if (dispName.equalsIgnoreCase("group")) {
							if (chgRow.get("GROUPID") != null) {
								details.put("groupname", QueueUtil.getInstance().getQueueName((Long) chgRow.get("GROUPID")));
							} else {
								details.put("groupname", "");
							}
						} else if (fd.getIsUDF()) {
							String dbColumnName = fd.getName();
							Object val = null;
							Row udfRow = dataObject.getRow("Change_Fields");
							if (udfRow.get(dbColumnName) != null) {

								if (fd.getType().equals("Date/Time Field")) {
									val = udfRow.get(dbColumnName);
									if (val != null) {
										String udfDate = DateTime.longdateToString((Long) val, "dd MMM yyyy, HH:mm:ss");
										val = udfDate;
									} else {
										val = "";
									}
								} else {
									val = udfRow.get(dbColumnName);
								}
							} else {
								val = "";
							}

							// Keyed by the UDF's display name as configured, with its case kept,
							// unlike the lowercase keys the write path expects.
							details.put(fd.getDisplayName(), val);

						}

					}
				}

			}
			return details;
		} catch (Exception e) {
			// Logged only at FINE and then rethrown, so the caller's exception handling shapes the
			// API error.
			LOGGER.log(Level.FINE, "Exception while processing getchangemap  of changeapi " + e);
			throw e;
		}
	}

	/**
	 * Returns the list of changes based on change id If the change id is not available, returns List of all the changes
	 */
	public LinkedHashMap<Long, HashMap> getChangeMap(String changeId) throws Exception {
		LinkedHashMap<Long, HashMap> changeDetails = new LinkedHashMap<Long, HashMap>();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		LOGGER.log(Level.INFO, "In change api GEtchangeMap for changeId" + changeId + " by user " + userId);

		// A null, empty, "0" or "-1" id means "list all". For example, changeId "-1" returns every
		// change id that getAllChangeID yields for the current user, each mapped to its details
		// map.
		if (changeId == null || "".equals(changeId) || "0".equals(changeId) || "-1".equals(changeId)) {
			List<Long> changeIDList = CMQueryUtil.getInstance().getAllChangeID(userId);
			// All DataObjects are fetched in one batch call; iterating the id list keeps the order
			// the query returned.
			HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
			Iterator<Long> changeIDIterator = changeIDList.iterator();

			while (changeIDIterator.hasNext()) {
				Long id = changeIDIterator.next();
				DataObject dObject = changeDOMap.get(id);
				changeDetails.put(id, getChangeDetails(id, dObject, "GET_ALL"));
			}

		} else {
			// A single change is returned only when the site-restriction check passes; otherwise
			// the result is an empty map, not an error. A non-numeric id throws
			// NumberFormatException from the Long constructor.
			if (pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeId))) {

				List<Long> changeIDList = new ArrayList<Long>();
				Long changeID = Long.valueOf(changeId);
				changeIDList.add(changeID);
				HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
				DataObject dObject = changeDOMap.get(changeID);

				// An empty DataObject means no such change, which also yields an empty map.
				if (!dObject.isEmpty()) {

					changeDetails.put(changeID, getChangeDetails(changeID, dObject, "GET"));
				}
			}

		}
		LOGGER.log(Level.INFO, "In change api get api for change " + changeId + " \n the corresponding change details " + changeDetails);
		return changeDetails;

	}

	/**
	 * Adds a new change with the given change details Returns a LinkedHashMap with OPERATIONSTATUS, MESSAGE and the new change id
	 */

	public LinkedHashMap addChange(Properties changeProp) throws Exception {
		LinkedHashMap changeDetails = new LinkedHashMap();

		// Get the userID of the current user
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		// With a null id and null existing details, the ADD path picks the template, fills
		// defaults, validates and saves, then returns the new id under "changeId".
		JSONObject result = setChangePropToDO(changeProp, null, null, "ADD");
		Long changeId = (Long) result.get("changeId");

		if (changeId != null) {

			changeDetails.put("OPERATIONSTATUS", "Success");
			changeDetails.put("MESSAGE", "New Change Added Successfully  ");

			Map changeIdMap = new LinkedHashMap();
			changeIdMap.put("CHANGEID", changeId.toString());

			// The response mixes String status keys with a Long key, the new change id, whose
			// value is a one-entry map {"CHANGEID": id as string}; copyChange builds the same
			// shape.
			changeDetails.put(changeId, changeIdMap);
		} else {
			changeDetails.put("OPERATIONSTATUS", "Failed");
			changeDetails.put("MESSAGE", "Change Not Added");
		}

		return changeDetails;
	}

	/**
	 * Updates the change related details for the change given through change id Returns a LinkedHashMap with OPERATIONSTATUS
	 * and MESSAGE
	 */

	public LinkedHashMap updateChange(Properties changeProp, String changeId) throws Exception {
		LinkedHashMap changeDetails = new LinkedHashMap();
		// Get the userID of the current user
		Long userId = ServiceDeskUtil.getInstance().getUserId();

		// Long.valueOf throws NumberFormatException on a non-numeric id. When the update reports
		// anything but success, the returned map stays empty, with no status keys.
		Boolean isUpdated = checkUserPerAndEdit(Long.valueOf(changeId), userId, changeProp);

		if (isUpdated) {
			changeDetails.put("OPERATIONSTATUS", "Success");
			changeDetails.put("MESSAGE", "Change With ID :" + changeId + " updated successfully");
		}

		return changeDetails;
	}

	private Boolean checkUserPerAndEdit(Long changeId, Long userID, Properties changeProp) throws Exception {

		LOGGER.log(Level.FINE, "In checkuserPERAndEdit of update change api" + changeId + " by the user " + userID + " for the fields " + changeProp);
		AccessTheChange accObject = AccessTheChange.getInstance();

		Boolean globalCheck = false;

		try {
			// Global edit rights are checked first. Any exception here, such as for an unknown
			// change id, becomes an API error saying the change does not exist.
			globalCheck = accObject.toAllowGlobalEdit(userID, changeId, null);
		} catch (Exception e) {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change does not exist");
		}

		String result = "Failure";

		// Existing values are loaded before the permission decision because setChangePropToDO
		// needs them on UPDATE, for the template id, current stage, group and close-mandatory
		// comparison.
		HashMap<String, Object> changeDetails = getChangeDetailsAsHashMap(changeId, userID);
		// UI permissions are worked out against the Submission stage, and the "edit" flag under
		// "MAIN" is what matters below.
		Long stagePosId = ChangeAdminUtil.getInstance().getStageId("Submission");
		Map accessPer = new HashMap();

		try {
			accessPer = accObject.getUIPermissionsForChange(null, null, String.valueOf(changeId), stagePosId, userID);
		} catch (Exception e) {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, e.getMessage());
		}

		Hashtable permission = (Hashtable) accessPer.get("MAIN");
		Boolean editPermission = (Boolean) permission.get("edit");
		JSONObject changeResult = null;

		// Either the global edit flag or the per-change edit permission is enough. With neither,
		// logAndThrowAPIException is called and setChangePropToDO is not.
		if (!(globalCheck || editPermission)) {

			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "You dont have permission to edit this change");

		} else {

			changeResult = setChangePropToDO(changeProp, changeId, changeDetails, "UPDATE");

		}

		// The outcome is read from the "success" key that setChangePropToDO puts only on its
		// UPDATE path.
		result = changeResult.getString("success");
		if (result.equalsIgnoreCase("Success")) {
			return true;
		} else {

			return false;
		}

	}

	/**
	 * Returns the change details in the form of HashMap
	 */
	private HashMap<String, Object> getChangeDetailsAsHashMap(Long changeId, Long userID) throws Exception {
		LOGGER.log(Level.FINE, "In getchangedetailsashashmap for change " + changeId + " by user " + userID);
		// Builds the existing-change map that the update path reads. Each non-empty template value
		// is stored twice: under an API-style key (such as "stage", "group" or "sitename") and
		// under its column name. Values are raw ids or longs, not display names.
		HashMap<String, Object> changeDetails = new HashMap<String, Object>();

		try {
			HashMap<String, List> changeInfo = CMSubmission.getInstance().getBasicChangeDetails(String.valueOf(changeId), userID);

			ArrayList<FieldDetail> templateInfo = (ArrayList) changeInfo.get("TEMPLATE_FIELDS");
			Iterator<FieldDetail> iter = templateInfo.iterator();

			changeDetails.put("CHANGEID", changeId);

			while (iter.hasNext()) {

				FieldDetail fd = iter.next();
				String displayName = new String();

				// Key mapping for the first copy: UDFs use their lowercase display name,
				// statuscomments keeps its name, and site, wfstatus, wfstage, service and asset
				// are renamed to sitename, status, stage, servicesaffected and assets. Any other
				// field keeps its type string. These keys must match what addOtherChangeFields,
				// includeExistingData and updateSchDate look up.
				if (fd.getName().contains("UDF")) {
					displayName = fd.getDisplayName().toLowerCase();

				} else if (fd.getName().equalsIgnoreCase("statuscomments")) {
					displayName = fd.getName().toLowerCase();
				} else if (fd.getType().equalsIgnoreCase("site")) {
					displayName = "sitename";
				} else if (fd.getType().equalsIgnoreCase("wfstatus")) {
					displayName = "status";
				} else if (fd.getType().equalsIgnoreCase("wfstage")) {
					displayName = "stage";
				} else if (fd.getType().equalsIgnoreCase("service")) {
					displayName = "servicesaffected";
				} else if (fd.getType().equalsIgnoreCase("asset")) {
					displayName = "assets";
				} else {
					displayName = fd.getType();
				}

				Object value = fd.getValue();
				// Null and "0" values are skipped, so an unset id is absent from the map. That is
				// why callers test containsKey rather than compare against zero.
				if (value != null && !"0".equals(value) && !STRING_ZERO.equals(value)) {
					changeDetails.put(displayName, value);
					// also under the column name, which the close-mandatory check looks for
					changeDetails.put(fd.getName(), value);
				}
			}

			// Template and workflow come from the common fields. "templatename" holds the raw
			// template id, which setChangePropToDO casts to Long on UPDATE.
			ArrayList<FieldDetail> commonFields = (ArrayList) changeInfo.get("COMMON_FIELDS");
			Iterator<FieldDetail> commonIterator = commonFields.iterator();

			while (commonIterator.hasNext()) {
				FieldDetail fd = commonIterator.next();
				String fieldName = fd.getName();
				if (fieldName.equalsIgnoreCase("TemplateID")) {
					changeDetails.put("templatename", fd.getValue());
				} else if (fieldName.equalsIgnoreCase("wfid")) {
					changeDetails.put("workflowname", fd.getValue());
				}
			}
			LOGGER.log(Level.FINE, "Change map " + changeDetails);
			return changeDetails;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while getting changedetails " + e);
			throw e;
		}

	}

	/**
	 * Deletes an existing change related to the corresponding change id Returns a LinkedHashMap with OPERATIONSTATUS and MESSAGE
	 */

	public LinkedHashMap deleteChange(String changeId) throws Exception {
		LOGGER.log(Level.FINE, "In delete change api for changeId" + changeId);
		LinkedHashMap changeStatus = new LinkedHashMap();
		boolean isChangeDeleted = false;
		try {
			List<Long> changeIDList = new ArrayList<Long>();
			// A non-numeric id throws here and is caught below, so the caller gets "does not
			// exists" rather than a parse error.
			Long changeID = Long.valueOf(changeId);
			changeIDList.add(changeID);
			HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
			DataObject dObject = changeDOMap.get(changeID);

			if (!dObject.isEmpty()) {
				// A change outside the user's site scope leaves isChangeDeleted false and reports
				// "not deleted", which tells it apart from a missing change.
				if (pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeId), null, dObject)) {
					isChangeDeleted = ChangeManagementUtil.getInstance().deleteChange(Long.valueOf(Long.parseLong(changeId)));
				}
				if (isChangeDeleted) {
					changeStatus.put("OPERATIONSTATUS", "Success");
					changeStatus.put("MESSAGE", "Change with ID : " + changeId + " Deleted Successfully");
				} else {
					changeStatus.put("OPERATIONSTATUS", "Failed");
					changeStatus.put("MESSAGE", "Change with ID : " + changeId + " not deleted");
				}
			} else {
				changeStatus.put("OPERATIONSTATUS", "Failed");
				changeStatus.put("MESSAGE", "Change with ID : " + changeId + " does not exists");
			}

		} catch (Exception e) {
			changeStatus.put("OPERATIONSTATUS", "Failed");
			changeStatus.put("MESSAGE", "Change with ID : " + changeId + " does not exists");
		}
		return changeStatus;
	}

	/**
	 * Validates the given change properties against the change template and adds or updates the change
	 */
	public JSONObject setChangePropToDO(Properties changeProp, Long changeId, HashMap changeDetails, String operation) throws Exception {
		
		CMQueryUtil.getInstance();
		ChangeAdminUtil chadUtil = ChangeAdminUtil.getInstance();
		CMQueryUtil cmQUtil = CMQueryUtil.getInstance();
		ChangeTemplateUtil chgtpltUtil = ChangeTemplateUtil.getInstance();
		ChangeAdminUtil.getInstance();
		Long templateId = null;
		String templateName = null;
		Boolean validTemplate = false;
		Boolean isEmergency = false;
		HashMap templateFields = new HashMap();
		HashMap<String, Object> values = new HashMap<String, Object>();
		HashMap<String, String> valuesNotAdded = new HashMap<String, String>();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);

		// The active templates map holds id to name. Only active templates can be picked by name
		// on ADD.
		ReadOnlyMap<Long, String> activeTemplateMap = chgtpltUtil.getActiveTemplates(null);
		LOGGER.log(Level.INFO, "In setchangeproptoDO for changeId" + changeId + " with the property map" + changeProp + "\n Change Active Templates present in the product " + activeTemplateMap);
		// check whether template is valid if template field is specified for insert operation
		if (changeProp.containsKey("templatename") && changeProp.getProperty("templatename") != null && !"".equals(changeProp.getProperty("templatename").trim()) && operation.equalsIgnoreCase("ADD")) {
			templateName = changeProp.getProperty("templatename");
			// This is a case-insensitive linear search. If nothing matches, templateId is left at
			// the last key visited, but the else branch below replaces it with the default
			// template.
			Iterator<Long> templateIterator = activeTemplateMap.keySet().iterator();
			while (templateIterator.hasNext()) {
				templateId = templateIterator.next();
				String value = activeTemplateMap.get(templateId);
				if (value.equalsIgnoreCase(templateName)) {
					validTemplate = true;
					break;
				}
			}

			if (validTemplate) {
				templateFields = getAssociatedFields(templateId, userId);
				values.put("TEMPLATEID", templateId.toString());

			} else {
				// entered template is invalid
				// default template will be used
				LOGGER.log(Level.INFO, "Template with ID" + templateId + "is not active " + " so default template is used ");
				// An unknown template name does not fail the request: it is recorded in
				// valuesNotAdded and the default template's fields, defaults and id are used
				// instead.
				valuesNotAdded.put("templatename", "Template with Name " + templateName + " is not valid so default template is used ");
				templateName = chgtpltUtil.getDefaultTemplateName();
				templateId = chgtpltUtil.getDefaultTemplateID();
				templateFields = getAssociatedFields(templateId, userId);
				values.put("TEMPLATEID", templateId.toString());
			}
		} else if (operation.equalsIgnoreCase("ADD")) {

			// default template will be used
			valuesNotAdded.put("templatename", "Template Field is not mentioned/Empty space is provided as template name ,Hence default template is used ");

			templateName = chgtpltUtil.getDefaultTemplateName();
			templateId = chgtpltUtil.getDefaultTemplateID();
			// The default template's field maps drive validation from here on, and its id goes
			// into values so later steps can read TEMPLATEID.
			templateFields = getAssociatedFields(templateId, userId);
			values.put("TEMPLATEID", templateId.toString());

			// Check for mandatory fields
			checktemplateMandatory(changeProp.keySet(), templateName, templateFields, changeDetails, operation, "FIELDS_CHECK");

		}

		// Template cannot be updated through the api
		if (changeProp.containsKey("templatename") && changeProp.getProperty("templatename") != null && !"".equals(changeProp.getProperty("templatename").trim()) && operation.equalsIgnoreCase("update")) {
			// A template name sent on update is only reported, never applied, because the template
			// below always comes from the stored change.
			valuesNotAdded.put("templatename", "Template cannot be updated through api");
		}

		// For update operation template need to be taken from change details as
		// it is not given by user
		if (operation.equalsIgnoreCase("update")) {
			// The stored template id comes from the "templatename" entry of the existing-change
			// map, which holds the raw TemplateID value. Its fields then drive validation exactly
			// as on ADD.
			templateId = (Long) changeDetails.get("templatename");
			templateName = chgtpltUtil.getTemplateName(templateId);
			templateFields = getAssociatedFields(templateId, userId);

		}

		LOGGER.log(Level.FINE, "The template used for the operation" + operation + " for the change " + changeId + " is " + templateId);

		// Template defaults fill in title and other fields below when the request leaves them out
		// on ADD.
		HashMap defaultFields = (HashMap) templateFields.get("DEFAULT_VALUES");

		// Check for title of the change
		if (changeProp.containsKey("title") && changeProp.getProperty("title") != null && !"".equals(changeProp.getProperty("title").trim())) {
			String title = changeProp.getProperty("title");
			// On UPDATE the literal "null" is ignored, so the title cannot be cleared. On ADD the
			// same text is stored as the title.
			if (!(title.equalsIgnoreCase("null") && operation.equalsIgnoreCase("UPDATE"))) {
				// title field cannot be made empty
				values.put("TITLE", title);
			}
		} else if (defaultFields.containsKey("title") && operation.equalsIgnoreCase("ADD")) {
			values.put("TITLE", defaultFields.get("title").toString());
		} else if (operation.equalsIgnoreCase("add")) {
			// An ADD with no title and no template default title is rejected; an UPDATE without a
			// title keeps the stored one.
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Title is a mandatory field, it should not be empty");
		}

		// Emergency templates may only use emergency workflows, so this flag chooses which active
		// workflow list checkWorkflow searches.
		isEmergency = chgtpltUtil.isEmergencyTemplate(templateId.toString());

		// Check for the workflow field
		if (changeProp.containsKey("workflowname") && changeProp.getProperty("workflowname") != null && !"".equals(changeProp.getProperty("workflowname").trim())) {
			String workflow = changeProp.getProperty("workflowname");
			// An unknown workflow name is recorded and skipped rather than failing the request.
			Long wfId = checkWorkflow(isEmergency, workflow);
			if (wfId != null) {
				values.put("WFID", wfId.toString());
			} else {
				valuesNotAdded.put("workflowname", workflow + " is not a valid Workflow");
			}
		}

		// On ADD, if no valid workflow was given, the workflow is taken from the chosen template's
		// full info. Ids are compared as strings because the map keys and templateId are both
		// Longs but may be separate objects.
		if (operation.equalsIgnoreCase("ADD")) {
			if (!values.containsKey("WFID")) {
				HashMap<Long, HashMap> tpltMap = chgtpltUtil.getTemplatesFullInfo(templateId);
				Iterator outerItr = tpltMap.entrySet().iterator();
				Long wfId = null;
				while (outerItr.hasNext()) {

					Map.Entry<Long, HashMap> aTemplate = (Map.Entry) outerItr.next();
					Long id = aTemplate.getKey();
					HashMap templateData = aTemplate.getValue();
					if (id.toString().equals(templateId.toString())) {
						wfId = (Long) templateData.get("wfid");
						break;
					}
				}
				if (wfId != null) {
					values.put("WFID", wfId.toString());
				}
			}
		}

		// The remaining standard fields, site, group, categories, dates, services, assets and
		// UDFs, are resolved into values here. This is done before stage and status because the
		// later steps rely on TEMPLATEID and the existing-change map but not on these fields.
		if (operation.equalsIgnoreCase("ADD")) {

			values = addOtherChangeFields(changeProp, values, templateFields, valuesNotAdded, "ADD", null);
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			values = addOtherChangeFields(changeProp, values, templateFields, valuesNotAdded, "UPDATE", changeDetails);
		}

		String stageName = null;
		Long stageId = null;
		// Check for the stages of the change
		if (changeProp.containsKey("stagename") && changeProp.getProperty("stagename") != null && !"".equals(changeProp.getProperty("stagename").trim())) {
			stageName = changeProp.getProperty("stagename");
			// Get the stage definition
			Map<Long, String> stageMap = chadUtil.getAllStageDefinition();
			Iterator<Long> stageIterator = stageMap.keySet().iterator();
			while (stageIterator.hasNext()) {
				stageId = stageIterator.next();
				if (stageName.equalsIgnoreCase(stageMap.get(stageId))) {
					values.put("WFSTAGEID", stageId.toString());
					stageName = stageMap.get(stageId);
					break;
				}
			}
			// For an invalid stage, stageId is reset to null so the status lookup below is
			// skipped, and the status is then reported as invalid too.
			if (!values.containsKey("WFSTAGEID")) {
				valuesNotAdded.put("stagename", stageName + " is not valid ");
				stageId = null;
			}

		}

		// Check for the status of the change

		if (changeProp.containsKey("statusname") && changeProp.getProperty("statusname") != null && !"".equals(changeProp.getProperty("statusname").trim())) {
			String statusName = changeProp.getProperty("statusname");

			// stage id is retrieved from the change details incase of update operation
			if (operation.equalsIgnoreCase("update") && (!changeProp.containsKey("stagename"))) {
				stageId = (Long) changeDetails.get("stage");
				values.put("WFSTAGEID", stageId.toString());
			}

			// Get the status map that satisfies the given stage
			if (stageId != null) {
				// Get the list of statuses corresponding to the given stage
				Map statusMap = cmQUtil.getStatusListForStage(stageId, false, null, null, null);
				Iterator statusIterator = statusMap.keySet().iterator();
				while (statusIterator.hasNext()) {
					Long statusId = (Long) statusIterator.next();
					String actionName = (String) statusMap.get(statusId);
					if (statusName.equalsIgnoreCase(actionName)) {
						values.put("WFSTATUSID", statusId.toString());
						break;
					}
				}

			}

			// Entered status is invalid
			if (!values.containsKey("WFSTATUSID")) {
				valuesNotAdded.put("statusname", statusName + " is not valid ");
			}

		}

		// Incase of update status and stage should be given together.
		// stage alone cannot be updated as stage id is maintained along with
		// status id
		// if stage id alone is entered in api alone, display the following
		// error message..

		if (operation.equalsIgnoreCase("UPDATE") && values.containsKey("WFSTAGEID") && (!values.containsKey("WFSTATUSID"))) {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Stage alone cannot be updated.Please provide appropriate stage and status");
		}

		if (operation.equalsIgnoreCase("ADD")) {
			// If either half of the pair is missing on ADD, both are overwritten: by the template
			// defaults when the template has both, otherwise by the Submission stage with its
			// Requested status. For example, a valid stage with an invalid status falls back
			// entirely.
			if (!values.containsKey("WFSTATUSID") || !values.containsKey("WFSTAGEID")) {
				// get the default values for the stageand status from the
				// template
				// if stage and status are not given in the change
				HashMap defaultValues = (HashMap) templateFields.get("DEFAULT_VALUES");
				Object defaultStageId = defaultValues.get("stagename");
				Object defaultStatusId = defaultValues.get("statusname");

				if (defaultStageId == null || defaultStatusId == null) {
					// assigning change to submission stage with requested
					// status as default
					Long subId = chadUtil.getStageId("Submission");
					Long statusId = chadUtil.getStatusId(subId, "Requested");
					values.put("WFSTAGEID", subId.toString());
					values.put("WFSTATUSID", statusId.toString());

				} else {
					values.put("WFSTAGEID", defaultStageId.toString());
					values.put("WFSTATUSID", defaultStatusId.toString());
				}
			}

			// Check for description

			if (!values.containsKey("FULL_DESCRIPTION")) {
				// The description column is always present on ADD, empty when not given, because
				// addChange receives it as a value.
				values.put("FULL_DESCRIPTION", "");
			}
		}

		String changeType = null;
		// The raw changetype text is read here only to decide whether status comments are needed;
		// it is validated in addOtherChangeFields.
		if (changeProp.containsKey("changetype")) {
			changeType = changeProp.get("changetype").toString();
		}

		// Check whether status comments is specified while add / update
		// operation

		if ((values.containsKey("WFSTAGEID") || values.containsKey("WFSTATUSID")) || (changeType != null && changeType.equalsIgnoreCase("standard"))) {

			String statusComments = null;

			if (changeProp.containsKey("statuscomments") && changeProp.getProperty("statuscomments") != null && !"".equals(changeProp.getProperty("statuscomments").trim())) {
				statusComments = changeProp.getProperty("statuscomments");
				values.put("STATUSCOMMENTS", statusComments);
			} else {
				if (operation.equalsIgnoreCase("ADD")) {
					statusComments = bnd.getString("sdp.change.restapi.statuscomments");
				} else {
					statusComments = bnd.getString("sdp.change.restapi.updatestatuscomments");
				}

				values.put("STATUSCOMMENTS", statusComments);
			}

		}

		// The close-mandatory check runs after all values are resolved, so it sees the final stage
		// and status the change is about to take.
		checkCloseMandatory(changeId, userId, changeDetails, values, operation);
		

		JSONObject result = new JSONObject();
		if (operation.equalsIgnoreCase("ADD")) {
			// The new change id is read from the ChangeDetails row of the DataObject that
			// CMSubmission returns.
			DataObject changeObject = CMSubmission.getInstance().addChange(values, "");
			Row changeRow = changeObject.getRow("ChangeDetails");
			Long newChangeId = (Long) changeRow.get("CHANGEID");
			result.put("changeId", newChangeId);
			result.put("valuesNotAdded", valuesNotAdded);
			// Runs after saving and only logs request keys that are not template fields.
			checkUserFields(templateFields, changeProp, operation);

		} else if (operation.equalsIgnoreCase("UPDATE")) {
			// A move to an approved or rejected status needs approve permission, and it is checked
			// before the update is written.
			checkUserStageApprove(values, userId, changeId);
			CMSubmission.getInstance().updateBasicChangeDetails(String.valueOf(changeId), values, "");
			result.put("success", "Success");
			result.put("valuesNotAdded", valuesNotAdded);
			checkUserFields(templateFields, changeProp, operation);

		}

		if (valuesNotAdded.size() > 0) {
			LOGGER.log(Level.INFO, "\n Fields which are not added because of Invalid values are listed below \n\t" + valuesNotAdded);
		}

		return result;

	}

	/**
	 * Returns true in every path that does not throw. A missing stage or status, or a status other
	 * than the stage's approved or rejected one, passes without a permission lookup.
	 */
	private Boolean checkUserStageApprove(HashMap<String, Object> values, Long userId, Long changeId) throws Exception {
		try {
			CMQueryUtil cmQObj = CMQueryUtil.getInstance();
			if (values.containsKey("WFSTATUSID") && values.containsKey("WFSTAGEID")) {
				// incase of update operation need to check whether user has
				// approve permission to approve / reject the change if user has
				// given status as approved /rejected
				String stageId = (String) values.get("WFSTAGEID");
				String statusId = (String) values.get("WFSTATUSID");
				Long stage = Long.parseLong(stageId);
				Long status = Long.parseLong(statusId);
				Long appId = cmQObj.getApprovedStatusId(stage);
				Long rejId = cmQObj.getRejectedStatusId(stage);
				// compareTo is used to compare the ids by value. A target status that is neither
				// the stage's approved nor rejected status needs no further check.
				if (!(status.compareTo(appId) == 0 || status.compareTo(rejId) == 0)) {
					return true;
				}
				// Permissions are worked out for the target stage, and the "approve" flag under
				// "MAIN" decides the result.
				Map accessPer = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, String.valueOf(changeId), stage, userId);
				Hashtable permission = (Hashtable) accessPer.get("MAIN");
				Boolean approvePermission = (Boolean) permission.get("approve");
				if (approvePermission) {
					return true;
				} else {
					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "You dont have permission to approve the change");
				}

			}
		} catch (Exception e) {
			// The error is logged, printed and rethrown unchanged, so an SDPAPIException from the
			// permission check reaches the caller as is.
			LOGGER.log(Level.INFO, "Exception while checking user Approval permision ");
			e.printStackTrace();
			throw e;
		}
		return true;
	}

	/**
	 * On UPDATE, fills the UDF, service and asset columns the request left untouched with their
	 * stored values, so the update payload carries complete values for them. Columns already in
	 * values, including ones cleared to null, are not overwritten.
	 */
	private void includeExistingData(HashMap values, HashMap changeDetails, HashMap templateInfo) {
		HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
		Iterator<String> dispIterator = templateFields.keySet().iterator();
		while (dispIterator.hasNext()) {
			String fieldName = dispIterator.next();
			String dbName = (String) templateFields.get(fieldName);
			// UDF columns are found by their lowercase display-name key, the same key
			// getChangeDetailsAsHashMap used for them, and stored as strings.
			if (dbName.indexOf("UDF") != -1) {

				if (!values.containsKey(dbName)) {
					if (changeDetails.containsKey(fieldName)) {
						Object val = changeDetails.get(fieldName);
						values.put(dbName, val.toString());
					}

				}

			} else {

				// Service and asset values in the existing map must be maps keyed by id. Their
				// keys become a String array, so {101: "Email", 102: "VPN"} becomes ["101",
				// "102"].
				if (dbName.contains("SERVICE") || dbName.contains("ASSET")) {

					if (!values.containsKey(dbName)) {
						if (changeDetails.containsKey(fieldName)) {

							HashMap detMap = (HashMap) changeDetails.get(fieldName);
							String[] valArray = new String[detMap.size()];
							Set keySet = detMap.keySet();
							Iterator keyIterator = keySet.iterator();
							int i = 0;
							while (keyIterator.hasNext()) {

								Object value = keyIterator.next();
								valArray[i] = value.toString();
								i++;
							}
							values.put(dbName, valArray);
						}

					}

				}

			}

		}

	}

	/**
	 * Compares request keys with the template's API field names and logs the ones that were not
	 * applied.
	 */
	private void checkUserFields(HashMap templateFields, Properties changeProp, String operation) {
		HashMap templateInfo = (HashMap) templateFields.get("TEMPLATE_FIELDS");
		if (!(templateInfo.keySet().containsAll(changeProp.keySet()))) {
			Set changePropSet = changeProp.keySet();
			// keySet is a live view of the Properties, so removeAll also deletes the
			// template-field entries from changeProp itself. The call runs after the change is
			// saved.
			changePropSet.removeAll(templateInfo.keySet());
			LOGGER.log(Level.INFO, "Fields which are not added are shown below \n Fields which are not present in the change" + changePropSet);

		}
	}

	private void checktemplateMandatory(Set values, String templateName, HashMap templateFields, HashMap changeDetails, String operation, String checktype) throws SDPAPIException {
		HashMap mandatoryFields = (HashMap) templateFields.get("MANDATORY_FIELDS");
		HashMap defaultFields = (HashMap) templateFields.get("DEFAULT_VALUES");
		// The union of the template's default keys and the supplied keys counts as covered. For
		// example, with mandatory {title, priority}, default {priority} and supplied {title}, the
		// check passes.
		Set tempSet = defaultFields.keySet();
		Set finalSet = new HashSet();
		finalSet.addAll(tempSet);
		finalSet.addAll(values);
		if (operation.equalsIgnoreCase("ADD") && checktype.equalsIgnoreCase("FIELDS_CHECK")) {

			if (!finalSet.containsAll(mandatoryFields.keySet())) {

				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "All Mandatory Fields for the template " + templateName + " are not entered\n" + " Please enter all the mandatory fields with their corresponding values " + " .\n The mandatory Fields are " + mandatoryFields.keySet() + "");

			}
		}

	}

	/**
	 * Blocks a move to Close/Completed while any close-mandatory field would still be empty. The
	 * check runs only when both stage and status ids are present in values.
	 */
	private void checkCloseMandatory(Long changeId, Long userID, HashMap changeDetails, HashMap values, String operation) throws Exception {

		ChangeTemplateUtil chgtpltUtil = ChangeTemplateUtil.getInstance();
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		new AeSdpBridgeImpl();
		ChangeAdminUtil chngAdmin = ChangeAdminUtil.getInstance();

		// The Close stage and its Completed status are looked up by name on each call.
		Long closeStageId = chngAdmin.getStageId("Close");
		Long completedStatusId = chngAdmin.getStatusId(closeStageId, "Completed");

		if (values.containsKey("WFSTAGEID") && values.containsKey("WFSTATUSID")) {

			// change is moved to close-completed stage
			// check whether any mandatory fields are lft during the move
			// operation
			String stageID = (String) values.get("WFSTAGEID");
			Long currStage = null;
			if (stageID != null) {
				currStage = Long.parseLong(stageID);
			}

			String statusID = (String) values.get("WFSTATUSID");
			Long currStatus = null;

			if (statusID != null) {
				currStatus = Long.parseLong(statusID);

			}

			JSONObject clsObject;
			// On ADD there is no change yet, so the fields come from the template id in values. On
			// UPDATE they come from the change and the target status.
			if (operation.equalsIgnoreCase("ADD")) {
				clsObject = cmAcc.getAllCloseMandFields(changeId, Long.parseLong((String) values.get("TEMPLATEID")));
			} else {
				clsObject = cmAcc.getCloseMandFields(changeId, null, false, currStatus);
			}

			// Enforced only when the target is exactly Close/Completed and the lookup returned at
			// least one stage group.
			if (currStage.compareTo(closeStageId) == 0 && currStatus.compareTo(completedStatusId) == 0 && clsObject != null && clsObject.length() > 0) {

				String mandatoryNames = "";
				// Field names count as present when they are keys of values, which are column
				// names. On UPDATE the existing-change map's keys are added too, which include
				// column names as well.
				Set<String> changeValues = new HashSet<String>(values.keySet());

				if (operation.equalsIgnoreCase("UPDATE")) {

					changeValues.addAll(changeDetails.keySet());
				}

				// Each top-level key is one stage group holding "stage_name" and a "fields" object
				// of column name to label.
				Iterator<String> outerKeys = clsObject.keys();

				while (outerKeys.hasNext()) {
					String key = outerKeys.next();
					JSONObject stageWiseList = clsObject.getJSONObject(key);
					String stageName = stageWiseList.getString("stage_name");
					JSONObject fieldsList = stageWiseList.getJSONObject("fields");
					StringBuilder builder = new StringBuilder("");

					Iterator<String> fieldsItr = fieldsList.keys();
					while (fieldsItr.hasNext()) {

						String fldName = fieldsItr.next();

						if (!changeValues.contains(fldName)) {

							String displayname = fieldsList.getString(fldName);

							// Labels of non-UDF fields are resource keys and are resolved through
							// the user's locale bundle. UDF labels are used as they are.
							if (fldName.indexOf("UDF_") < 0) {
								displayname = bnd.getString(displayname);

							}

							builder.append(displayname + ", ");

						}

					}

					if (builder.length() > 0) {

						// Builds text such as "Planning: Risk, Impact, " per stage group; only
						// groups with at least one missing field are added.
						mandatoryNames = mandatoryNames + stageName + ": " + builder.toString();

					}

				}

				if (!mandatoryNames.equals("")) {
					Object templateID = null;
					String templateName = null;

					if (changeDetails != null && changeDetails.containsKey("templatename")) {
						templateID = (Long) changeDetails.get("templatename");
						templateName = chgtpltUtil.getTemplateName((Long) templateID);
					}

					// A template id in values (the ADD case) overrides the one from the
					// existing-change map, so the message names the template actually in use.
					if (values != null && values.containsKey("TEMPLATEID")) {
						templateID = (String) values.get("TEMPLATEID");
						templateName = chgtpltUtil.getTemplateName(Long.parseLong(templateID.toString()));

					}

					// The substring drops the trailing ", " left by the last appended label.
					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "All the " + " Mandatory Fields neccessary for closing the change with " + "the template name as  " + templateName + " are not entered. \n" + " Please enter all the mandatory fields with their corresponding values " + " .\n The mandatory Fields are " + mandatoryNames.substring(0, mandatoryNames.lastIndexOf(", ")));
				}

			}

		}
	}

	private HashMap<String, Object> addOtherChangeFields(Properties changeProp, HashMap<String, Object> values, HashMap templateFieldInfo, HashMap valuesNotAdded, String operation, HashMap changeDetails) throws Exception {
		// Used below to test whether a technician belongs to a group.
		AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
		HashMap templateFields = (HashMap) templateFieldInfo.get("TEMPLATE_FIELDS");
		HashMap mandatoryFields = (HashMap) templateFieldInfo.get("MANDATORY_FIELDS");
		HashMap defaultFields = (HashMap) templateFieldInfo.get("DEFAULT_VALUES");
		HdServiceDeskUtil.getInstance();
		CMCrossQueryUtil.getInstance();
		ServiceDeskUtil serviceUtil = ServiceDeskUtil.getInstance();
		SDUtil sdUtil = SDUtil.getInstance();
		APIUtil apiUtil = APIUtil.getInstance();
		CMQueryUtil cmUtil = CMQueryUtil.getInstance();
		String tempId = null;

		// The template name is only used in error messages. It comes from TEMPLATEID on ADD and
		// from the existing-change map on UPDATE, where TEMPLATEID is not set.
		tempId = (String) values.get("TEMPLATEID");
		String templateName = null;

		if (tempId != null) {
			templateName = ChangeTemplateUtil.getInstance().getTemplateName(Long.valueOf(tempId));
		} else {
			Object tmpId = changeDetails.get("templatename");
			templateName = ChangeTemplateUtil.getInstance().getTemplateName((Long) tmpId);
		}

		// Check for requestedby value
		Boolean checkUserPer = false;
		if (changeProp.containsKey("requestedby") && changeProp.getProperty("requestedby") != null && !"".equals(changeProp.getProperty("requestedby").trim())) {

			String reqName = changeProp.getProperty("requestedby").trim();
			Boolean reqMan = mandatoryFields.containsKey("requestedby");

			if (reqName != null && !"".equals(reqName)) {

				// A known user name stores both the id and the name. On UPDATE, "NULL" clears the
				// requester through checkUpdateOnNull.
				Long reqId = serviceUtil.getUserID(reqName);

				if (reqId != null && operation != null) {
					values.put("INITIATORID", reqId.toString());
					values.put("reqName", reqName);

				} else if (operation.equalsIgnoreCase("update") && reqName.equalsIgnoreCase("NULL")) {
					// requester is cleared when NULL is given on update
					checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "requestedby");
				} else {
					
					// An unknown name is still accepted with an empty INITIATORID when this is not
					// an MDH setup and the current user has the CreateRequester role; otherwise it
					// is reported as lacking permission.
					checkUserPer = !(MDHSettings.getInstance().isMDHSetup()) && HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester");
					
					if (checkUserPer) 
					{
						values.put("reqName", reqName);
						values.put("INITIATORID", "");

					} else {
						valuesNotAdded.put("requestedby", "User does not have permission");
					}
				}
			}
		}

		if (operation.equalsIgnoreCase("ADD")) {
			// On ADD this always runs so a default requester or the mandatory rule applies. On
			// UPDATE it runs only when the key was sent.
			checkAndAddValues(values, changeProp, templateFieldInfo, "requestedby", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("update") && changeProp.containsKey("requestedby")) {

			checkAndAddValues(values, changeProp, templateFieldInfo, "requestedby", valuesNotAdded, "update");

		}

		// Check for site field
		Object siteId = addSiteToChange(changeDetails, values, changeProp, operation, templateFieldInfo, valuesNotAdded);

		// Check for group field
		Object groupId = addGroupTochange(changeDetails, values, changeProp, operation, templateFieldInfo, valuesNotAdded);

		// Check for technician field

		Long techId = null;
		if (changeProp.containsKey("technician") && changeProp.getProperty("technician") != null && !"".equals(changeProp.getProperty("technician").trim())) {
			Boolean techMand = mandatoryFields.containsKey("technician");
			String techName = changeProp.getProperty("technician").trim();
			techId = serviceUtil.getUserID(techName);
			Boolean isTech = UserAdminUtil.getInstance().isTechnician(techId);

			// When no new group was chosen, the change's current group is used, and a stored 0
			// counts as no group.
			if (groupId == null) {
				if (changeDetails != null && changeDetails.containsKey("group")) {

					Object val = changeDetails.get("group");
					Long valID = Long.parseLong(val.toString());
					if (valID != 0l) {
						groupId = valID;
					}

				}
			}

			// Without a group, a technician is accepted only if associated with the site; with a
			// group, only if related to that group. A rejected technician is not stored here and
			// is reported by checkAndAddValues.
			if (techId != null && groupId == null && isTech) {

				Boolean isTechInGroup = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techId, (Long) siteId);

				if (isTechInGroup) {

					values.put("TECHNICIANID", techId.toString());
				}

			} else if (techId != null && groupId != null && isTech) {

				Boolean isTechInGroup = sdpBridge.isGTRelated((Long) groupId, techId);

				if (isTechInGroup) {

					values.put("TECHNICIANID", techId.toString());
				}

			} else if (operation.equalsIgnoreCase("UPDATE") && techName.equalsIgnoreCase("NULL")) {
				// technician field is made null on update operation
				checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "technician");

			}

		}

		// A template default technician is applied on ADD only when no technician was set and it
		// fits the chosen group, or, without a group, the chosen site.
		if (defaultFields.containsKey("technician") && operation.equalsIgnoreCase("ADD")) {
			if (!values.containsKey("TECHNICIANID")) {

				if (values.containsKey("GROUPID")) {

					String gId = (String) values.get("GROUPID");
					Object tecId = defaultFields.get("technician");
					Boolean isTechInGroup = sdpBridge.isGTRelated(Long.parseLong(gId), (Long) tecId);

					if (isTechInGroup) {

						values.put("TECHNICIANID", tecId.toString());
					}

				} else if (values.containsKey("SITEID")) {

					String sid = (String) values.get("SITEID");
					Object tecId = defaultFields.get("technician");
					Boolean isTechInGroup = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite((Long) tecId, Long.parseLong(sid));

					if (isTechInGroup) {

						values.put("TECHNICIANID", tecId.toString());
					}

				}

			}
		} else if (operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("technician")) {

			checkAndAddValues(values, changeProp, templateFieldInfo, "technician", valuesNotAdded, "UPDATE");
		}

		if (operation.equalsIgnoreCase("ADD")) {

			// Check for category values

			addCategoryValues(changeProp, templateFieldInfo, values, valuesNotAdded);
		}

		// On update, category, subcategory and item are handled together as
		// they depend on each other
		if (operation.equalsIgnoreCase("UPDATE")) {

			// On update the three levels depend on each other, so they are handled together
			// whenever any one of them is sent.
			if (changeProp.containsKey("category") || changeProp.containsKey("subcategory") || changeProp.containsKey("item")) {

				Long subCatId = null;
				Long prevItemId = null;
				Long itemId = null;

				Boolean isCatMandatory = mandatoryFields.containsKey("category");
				Boolean isSubMandatory = mandatoryFields.containsKey("subcategory");
				Boolean isItemMandatory = mandatoryFields.containsKey("item");

				Long categoryId = null;

				// Check for the category of the change
				if (changeProp.containsKey("category") && templateFields.containsKey("category")) {
					String catName = changeProp.getProperty("category").trim();
					// if catName is NULL change.category should be made empty.

					if (catName.equalsIgnoreCase("NULL")) {
						values.put("CATEGORYID", null);
						values.put("SUBCATEGORYID", null);
						values.put("ITEMID", null);
					} else {
						categoryId = (Long) sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), catName);
						// A null or -1 key means the category name is unknown. CATEGORYID is then
						// not put, and the name is reported.
						if (!(categoryId == null || categoryId == -1l)) {
							values.put("CATEGORYID", categoryId.toString());
							values.put("SUBCATEGORYID", null);
							values.put("ITEMID", null);
						}
					}

					// Invalid category is given
					if (!values.containsKey("CATEGORYID")) {
						valuesNotAdded.put("Category", catName + " is a Invalid category");
					}
				} else {
					// When no category is sent, the current category id is used to resolve a new
					// subcategory.
					categoryId = (Long) changeDetails.get("category");
				}

				Long subCategoryId = null;
				// check for the subcategory for the change
				if (changeProp.containsKey("subcategory") && templateFields.containsKey("subcategory")) {
					String subCategory = changeProp.getProperty("subcategory").trim();
					if (subCategory.equalsIgnoreCase("NULL")) {
						values.put("SUBCATEGORYID", null);
						values.put("ITEMID", null);
					} else {
						// Check whether the given subcategory is valid
						Hashtable<Long, String> subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
						// The subcategory name is first looked up among all subcategories, then
						// resolved to the id under the effective category. For example, a name
						// that exists only under another category gives -1 and is reported.
						Long subcatActiveId = (Long) sdUtil.getKeyForValue(subTable, subCategory);
						String subNameAsInDb;
						if (!(subcatActiveId == null || subcatActiveId == -1l)) {
							subNameAsInDb = subTable.get(subcatActiveId);
							if (!(categoryId == null || categoryId == -1)) {
								subCategoryId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subNameAsInDb, categoryId);
							}

							if (!(subCategoryId == null || subCategoryId == -1l)) {
								values.put("SUBCATEGORYID", subCategoryId.toString());
								values.put("ITEMID", null);
							}
						}

					}

					if (!values.containsKey("SUBCATEGORYID")) {
						valuesNotAdded.put("Subcategory", subCategory + " is an invalid Subcategory");
					} else if (values.get("SUBCATEGORYID") == null) {
						valuesNotAdded.put("Subcategory", subCategory + "is an invalid Subcategory");
					}
				} else {
					// If an earlier step already put SUBCATEGORYID, for instance as null after a
					// category change, no stored subcategory is used, so an item alone cannot be
					// resolved.
					subCategoryId = values.containsKey("SUBCATEGORYID") ? null : (Long) changeDetails.get("subcategory");
				}

				if (changeProp.containsKey("item") && templateFields.containsKey("item")) {
					// Check whether the item is valid
					String item = changeProp.getProperty("item").trim();
					if (item.equalsIgnoreCase("NULL")) {
						values.put("ITEMID", null);
					} else {
						Long itemActiveId = (Long) sdUtil.getKeyForValue(WorkOrderUtil.getInstance().itemDefinition(), item);
						WorkOrderUtil.getInstance().itemDefinition();

						if (!(itemActiveId == null || itemActiveId == -1l)) {

							// The item is matched to its configured name first and then resolved
							// within the effective subcategory. Without a subcategory the item
							// stays unresolved and is reported.
							item = SDUtil.getItemName(itemActiveId, null);
							if (!(subCategoryId == null || subCategoryId == -1l)) {
								itemId = WorkOrderUtil.getInstance().getItemIDForItemName(item, subCategoryId);
							}

							if (!(itemId == null || itemId == -1l)) {
								values.put("ITEMID", itemId.toString());
							}
						}

					}
					if (!values.containsKey("ITEMID")) {
						valuesNotAdded.put("Item", item + " is an Invalid item");
					} else if (values.get("ITEMID") == null) {

						// Invalid item is specified so no value need to be
						// added.
						valuesNotAdded.put("Item", item + " is an Invalid item");

					}

				}

				// Mandatory category fields cannot be left empty; a level not sent and not cleared keeps its value
				if (isCatMandatory) {
					// A mandatory level fails only when it ends up null and was touched, that is,
					// cleared or sent. For example, changing the category of a template with a
					// mandatory subcategory, without sending one, throws.
					if (values.get("CATEGORYID") == null && (values.containsKey("CATEGORYID") || changeProp.containsKey("category"))) {
						SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "category is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this template " + templateName + " are " + mandatoryFields.keySet() + "");

					}
				}

				if (isSubMandatory) {
					if (values.get("SUBCATEGORYID") == null && (values.containsKey("SUBCATEGORYID") || changeProp.containsKey("subcategory"))) {
						SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "subcategory is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this template " + templateName + " are " + mandatoryFields.keySet() + "");

					}
				}

				if (isItemMandatory) {
					if (values.get("ITEMID") == null && (values.containsKey("ITEMID") || changeProp.containsKey("item"))) {
						SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "item is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this template " + templateName + " are " + mandatoryFields.keySet() + "");

					}

				}

			}
		}

		// Check for priority field

		if (changeProp.containsKey("priority") && changeProp.getProperty("priority") != null && !"".equals(changeProp.getProperty("priority").trim())) {

			// Check whether priority field is valid

			if (templateFields.containsKey("priority")) {
				String priority = changeProp.getProperty("priority").trim();
				// Priority names map to ids through the priority table. On UPDATE, "NULL" clears
				// the field, and any other unknown name is left for checkAndAddValues to report.
				Object priorityId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().priorityDefinition(), priority);
				if (priorityId != null) {
					values.put("PRIORITYID", priorityId.toString());

				} else {
					if (operation.equalsIgnoreCase("UPDATE")) {
						if (priority.equalsIgnoreCase("NULL")) {
							checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "priority");
						}
					}
				}

			}
		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "priority", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("priority")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "priority", valuesNotAdded, "UPDATE");

			}

		}

		// Check for the Full description
		if (changeProp.containsKey("description") && changeProp.getProperty("description") != null && !"".equals(changeProp.getProperty("description").trim())) {
			// The description text is stored as given. On UPDATE the literal "NULL" empties it,
			// while on ADD it is stored as the word.
			String desc = changeProp.getProperty("description");
			if (desc != null) {
				values.put("FULL_DESCRIPTION", desc);
			}

			if (desc.equalsIgnoreCase("NULL")) {
				if (operation.equalsIgnoreCase("UPDATE")) {
					// make description empty
					values.put("FULL_DESCRIPTION", "");

				}

			}
		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "description", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("description")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "description", valuesNotAdded, "UPDATE");

			}

		}

		// Check for the urgency value if available
		if (changeProp.containsKey("urgency") && changeProp.getProperty("urgency") != null && !"".equals(changeProp.getProperty("urgency").trim())) {
			if (templateFields.containsKey("urgency")) {
				String urgency = changeProp.getProperty("urgency").trim();
				// Urgency follows the same rules as priority, using the full urgency table.
				Object urgencyId = sdUtil.getKeyForValue(SDUtil.urgencyDefinition(), urgency);

				if (urgencyId != null) {
					values.put("URGENCYID", urgencyId.toString());

				} else {

					if (operation.equalsIgnoreCase("UPDATE")) {

						if (urgency.equalsIgnoreCase("NULL")) {

							checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "urgency");

						}
					}

				}

			}
		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "urgency", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("urgency")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "urgency", valuesNotAdded, "UPDATE");

			}

		}

		// Check for the changetype value if available
		Object changeTypeId = null;

		// Only active change types match. A blank-but-spaced value passes the emptiness test here,
		// since that test does not trim, and is then trimmed and reported as invalid.
		if (changeProp.containsKey("changetype") && changeProp.getProperty("changetype") != null && !"".equals(changeProp.getProperty("changetype")) && templateFields.containsKey("changetype")) {
			String changeType = changeProp.getProperty("changetype").trim();
			changeTypeId = sdUtil.getKeyForValue(new Hashtable(AccessTheChange.getActiveChangeTypeDefinition(null)), changeType);

			// Changetype is made as mandatory field in template
			Boolean ctyMand = mandatoryFields.containsKey("changetype");

			if ((changeTypeId != null)) {

				values.put("CHANGETYPEID", changeTypeId.toString());
			} else {
				if (operation.equalsIgnoreCase("UPDATE")) {

					if (changeType.equalsIgnoreCase("NULL")) {
						checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "changetype");

					}
				}

			}

		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "changetype", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("changetype")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "changetype", valuesNotAdded, "UPDATE");

			}

		}
		// Check for the impact field

		if (changeProp.containsKey("impact") && changeProp.getProperty("impact") != null && !"".equals(changeProp.getProperty("impact").trim())) {
			if (templateFields.containsKey("impact")) {
				String impact = changeProp.getProperty("impact").trim();
				// Impact follows the same rules as priority and urgency.
				Object impactId = sdUtil.getKeyForValue(SDUtil.impactDefinition(), impact);
				Boolean impMand = mandatoryFields.containsKey("impact");

				if (impactId != null) {

					values.put("IMPACTID", impactId.toString());
				} else {

					if (operation.equalsIgnoreCase("UPDATE")) {
						if (impact.equalsIgnoreCase("NULL")) {
							checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "impact");
						}
					}
				}
			}
		}
		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "impact", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("impact")) {
				checkAndAddValues(values, changeProp, templateFieldInfo, "impact", valuesNotAdded, "UPDATE");

			}

		}
		String scheduledStartTime = null;
		String scheduledEndTime = null;
		Date startDate = null;
		Date endDate = null;

		// When both times are sent, they are stored only if both parse and start is strictly
		// before end. Equal times are rejected, and if either fails to parse nothing is stored
		// here, leaving the report to checkAndAddValues.
		if (changeProp.containsKey("scheduledstarttime") && changeProp.containsKey("scheduledendtime")) {

			if (changeProp.getProperty("scheduledstarttime") != null && !"".equals(changeProp.getProperty("scheduledstarttime").trim())) {
				scheduledStartTime = changeProp.getProperty("scheduledstarttime").trim();
				startDate = checkDateFormat(scheduledStartTime);

			}
			if (changeProp.getProperty("scheduledendtime") != null && !"".equals(changeProp.getProperty("scheduledendtime").trim())) {
				scheduledEndTime = changeProp.getProperty("scheduledendtime").trim();
				endDate = checkDateFormat(scheduledEndTime);
			}

			if ((startDate != null && endDate != null) && (startDate.before(endDate))) {
				values.put("SCHEDULEDSTARTTIME", apiUtil.convertDateToLong(scheduledStartTime));
				values.put("SCHEDULEDENDTIME", apiUtil.convertDateToLong(scheduledEndTime));
			} else if (startDate != null && endDate != null) {
				valuesNotAdded.put("ScheduledStartTime", "start date is ahead of end date");
				valuesNotAdded.put("ScheduledEndTime", "start date is ahead of end date");
			}

		} else if (changeProp.containsKey("scheduledstarttime") && changeProp.getProperty("scheduledstarttime") != null && !"".equals(changeProp.getProperty("scheduledstarttime").trim())) {
			if (templateFields.containsKey("scheduledstarttime")) {
				scheduledStartTime = changeProp.getProperty("scheduledstarttime").trim();
				startDate = checkDateFormat(scheduledStartTime);
				// A single start time is stored directly on ADD. On UPDATE it is checked against
				// the change's stored end time in updateSchDate.
				if (startDate != null && operation.equalsIgnoreCase("ADD")) {
					values.put("SCHEDULEDSTARTTIME", apiUtil.convertDateToLong(scheduledStartTime));
				} else if (startDate != null && operation.equalsIgnoreCase("UPDATE")) {
					updateSchDate("scheduledstarttime", "scheduledendtime", values, valuesNotAdded, changeDetails, changeProp, templateFields);
				}

			}
		} else if (changeProp.containsKey("scheduledendtime") && changeProp.getProperty("scheduledendtime") != null && !"".equals(changeProp.getProperty("scheduledendtime").trim())) {

			if (templateFields.containsKey("scheduledendtime")) {
				scheduledEndTime = changeProp.getProperty("scheduledendtime").trim();
				endDate = checkDateFormat(scheduledEndTime);
				if (operation.equalsIgnoreCase("ADD")) {

					if (endDate != null) {
						values.put("SCHEDULEDENDTIME", apiUtil.convertDateToLong(scheduledEndTime));
					}
				} else if (operation.equalsIgnoreCase("UPDATE")) {
					// A single end time on UPDATE is checked against the stored start time, the
					// mirror of the start-time case.
					updateSchDate("scheduledendtime", "scheduledstarttime", values, valuesNotAdded, changeDetails, changeProp, templateFields);

				}
			}

		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledstarttime", valuesNotAdded, "ADD");
			checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledendtime", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {

			checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledstarttime", valuesNotAdded, "UPDATE");
			checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledendtime", valuesNotAdded, "UPDATE");

		}

		if (changeProp.containsKey("risk") && changeProp.getProperty("risk") != null && !"".equals(changeProp.getProperty("risk").trim())) {
			if (templateFields.containsKey("risk")) {

				String riskName = changeProp.getProperty("risk").trim();
				// Only active risks are searched, case-insensitively. On UPDATE, "NULL" clears the
				// risk, and an unmatched name is reported by checkAndAddValues.
				ReadOnlyMap riskMap = cmUtil.getActiveRiskDetails(null);
				Long riskId = null;
				Iterator riskIterator = riskMap.keySet().iterator();

				while (riskIterator.hasNext()) {
					riskId = (Long) riskIterator.next();
					if (riskName.equalsIgnoreCase((String) riskMap.get(riskId))) {
						values.put("RISKID", riskId.toString());
						break;
					}
				}

				if (operation.equalsIgnoreCase("UPDATE")) {
					if (riskName.equalsIgnoreCase("NULL")) {
						checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "risk");
					}
				}
			}
		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "risk", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("risk")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "risk", valuesNotAdded, "UPDATE");

			}

		}

		// Check for reason for change if available
		if (changeProp.containsKey("reasonforchange") && changeProp.getProperty("reasonforchange") != null && !"".equals(changeProp.getProperty("reasonforchange").trim())) {
			if (templateFields.containsKey("reasonforchange")) {

				String reasonName = changeProp.getProperty("reasonforchange").trim();
				// Reason for change follows the same active-list search and NULL rule as risk.
				ReadOnlyMap reasonMap = cmUtil.getActiveReasonForChangeDetails(null);
				Long reasonId = null;
				Iterator reasonIterator = reasonMap.keySet().iterator();

				while (reasonIterator.hasNext()) {
					reasonId = (Long) reasonIterator.next();
					if (reasonName.equalsIgnoreCase((String) reasonMap.get(reasonId))) {
						values.put("REASONFORCHANGEID", reasonId.toString());
						break;
					}
				}

				if (operation.equalsIgnoreCase("UPDATE")) {
					if (reasonName.equalsIgnoreCase("NULL")) {
						checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "reasonforchange");
					}
				}
			}
		}
		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "reasonforchange", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("reasonforchange")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "reasonforchange", valuesNotAdded, "UPDATE");

			}

		}
		Hashtable serviceMap = SDUtil.serviceDefinition();
		// Check for services affected
		if (changeProp.containsKey("servicesaffected") && changeProp.getProperty("servicesaffected") != null && !"".equals(changeProp.getProperty("servicesaffected").trim())) {

			if (templateFields.containsKey("servicesaffected")) {
				String[] value = null;
				String service = changeProp.getProperty("servicesaffected");
				// incase of update operation value to be empty incase of NULL value for serviceaffected field
				if ((operation.equalsIgnoreCase("UPDATE") && service.equalsIgnoreCase("NULL"))) {
					checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "servicesaffected");

				} else {
					// A single service name or a bracketed list is accepted. An empty result
					// without a more detailed message gets a generic "Invalid Services" entry.
					value = addServiceValuedFields(service, "servicesaffected", serviceMap, valuesNotAdded);
					if (value != null && value.length > 0) {
						values.put("SERVICEID", value);
					} else if (!(valuesNotAdded.containsKey("servicesaffected"))) {
						valuesNotAdded.put("servicesaffected", "Invalid Services " + service);
					}
				}
			}
		}

		// default services is set in the template and value is not added for the service field in api call
		if ((!(values.containsKey("SERVICEID")) && defaultFields.containsKey("servicesaffected") && operation.equalsIgnoreCase("ADD"))) {
			String[] value = null;

			String service = (String) defaultFields.get("servicesaffected");
			value = addServiceValuedFields(service, "servicesaffected", serviceMap, valuesNotAdded);
			if (value != null) {
				values.put("SERVICEID", value);
			}

		}

		// Missing mandatory services fail every ADD, but an UPDATE only when servicesaffected was
		// sent, so an update that does not touch services keeps the stored ones.
		if (mandatoryFields.containsKey("servicesaffected") && !(values.containsKey("SERVICEID")) && (operation.equalsIgnoreCase("ADD") || changeProp.containsKey("servicesaffected"))) {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "servicesaffected is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");

		}

		Boolean isAssetMandatory = mandatoryFields.containsKey("assets");
		if (changeProp.containsKey("assets") && changeProp.getProperty("assets") != null && !"".equals(changeProp.getProperty("assets").trim())) {

			if (templateFields.containsKey("assets")) {
				String[] value = null;
				String asset = changeProp.getProperty("assets");

				if ((operation.equalsIgnoreCase("UPDATE") && asset.equalsIgnoreCase("NULL"))) {
					checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "assets");

				} else {
					// Assets are checked against the ones visible under the user's site
					// restriction. The default handling and mandatory rule below mirror those for
					// services.
					value = addassetValues(asset, valuesNotAdded, changeProp);
					if (value != null && value.length > 0) {
						values.put("ASSETID", value);
					} else if (!(valuesNotAdded.containsKey("assets"))) {
						valuesNotAdded.put("assets", "Invalid Assets " + asset);

					}
				}
			}
		}

		// default assets is set in the template and value is not added for the
		// assets field in api call
		if ((!(values.containsKey("ASSETID")) && defaultFields.containsKey("assets") && operation.equalsIgnoreCase("ADD"))) {
			String[] value = null;
			String asset = (String) defaultFields.get("assets");
			value = addassetValues(asset, valuesNotAdded, changeProp);
			if (value != null) {
				values.put("ASSETID", value);
			}

		}

		if ((!(values.containsKey("ASSETID")) && isAssetMandatory && (operation.equalsIgnoreCase("ADD") || changeProp.containsKey("assets")))) {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "assets is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");

		}

		// Check for changemanager field

		if (changeProp.containsKey("changemanager") && changeProp.getProperty("changemanager") != null && !"".equals(changeProp.getProperty("changemanager").trim())) {

			// Candidates are the users holding the change-manager role, matched case-insensitively
			// by name.
			Map cmHash = getChangeManagers(changeProp);
			String manager = changeProp.getProperty("changemanager");
			if (cmHash != null) {
				Iterator managerIterator = cmHash.keySet().iterator();
				Boolean manMand = mandatoryFields.containsKey("changemanager");
				while (managerIterator.hasNext()) {
					Long id = (Long) managerIterator.next();
					String value = (String) cmHash.get(id);
					if (manager.equalsIgnoreCase((String) cmHash.get(id))) {
						values.put("CHANGEMANAGERID", id.toString());
						break;
					}

				}
			}
			// incase of update operation make the value as empty for change
			// managerid
			if ((operation.equalsIgnoreCase("UPDATE"))) {
				if (manager.equalsIgnoreCase("NULL")) {

					checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "changemanager");

				}

			}

		}

		if (operation.equalsIgnoreCase("ADD")) {
			checkAndAddValues(values, changeProp, templateFieldInfo, "changemanager", valuesNotAdded, "ADD");
		} else if (operation.equalsIgnoreCase("UPDATE")) {
			if (changeProp.containsKey("changemanager")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "changemanager", valuesNotAdded, "UPDATE");

			}

		}

		if (changeProp.containsKey("completedtime") && changeProp.getProperty("completedtime") != null && !"".equals(changeProp.getProperty("completedtime").trim())) {
			// The completion time is only set on UPDATE; on ADD the value is ignored without a
			// message.
			String compTime = changeProp.getProperty("completedtime").trim();
			Date compDate;
			if (operation.equalsIgnoreCase("UPDATE")) {

				compDate = checkDateFormat(compTime);

				if (compDate != null) {
					values.put("COMPLETEDTIME", apiUtil.convertDateToLong(compTime));

				} else {
					valuesNotAdded.put("Completedtime", "check date format");
				}

			}

		}

		// udf related fields need to inserted with help of templateFields map
		if (operation.equalsIgnoreCase("ADD")) {

			addUDFFieldsToMap(templateFieldInfo, changeProp, values, valuesNotAdded, "ADD");
		} else {
			addUDFFieldsToMap(templateFieldInfo, changeProp, values, valuesNotAdded, "UPDATE");
			// After the UDF pass, untouched UDF, service and asset columns are copied from the
			// existing change, so the update writes complete values for them.
			includeExistingData(values, changeDetails, templateFieldInfo);

		}

		return values;
	}

	/**
	 * Returns service ids as strings. A value without brackets is one name matched
	 * case-insensitively, so an unknown single name gives an empty array with no message. For a
	 * bracketed list, for example "[Email, Foo]", matched ids are kept in input order and unknown
	 * names are reported, e.g. "Following are not valid servicesaffected  Foo ".
	 */
	private String[] addServiceValuedFields(String val, String fieldName, Hashtable inputMap, HashMap valuesNotAdded) {
		List list = new ArrayList();

		if (!(val.startsWith("[") && val.endsWith("]"))) {

			Iterator serviceIterator = inputMap.keySet().iterator();
			while (serviceIterator.hasNext()) {

				Long id = (Long) serviceIterator.next();
				String sName = val.trim();
				if (sName.equalsIgnoreCase((String) inputMap.get(id))) {
					list.add(id);
					break;
				}

			}

		} else {

			val = val.substring(1, val.length() - 1);
			List<String> valueList = new ArrayList<String>(Arrays.asList(val.split(",")));
			Iterator<String> valueListIterator = valueList.iterator();
			String invalidServices = new String();
			while (valueListIterator.hasNext()) {

				String name = valueListIterator.next().trim();

				Iterator valueIterator = inputMap.keySet().iterator();
				Boolean validService = false;
				while (valueIterator.hasNext()) {

					Long id = (Long) valueIterator.next();
					String sName = (String) inputMap.get(id);
					if (name.equalsIgnoreCase(sName)) {
						list.add(id);
						validService = true;
						break;
					}

				}
				if (!validService) {
					invalidServices = invalidServices + " " + name + " ,";

				}
			}

			if (invalidServices.length() > 0) {
				// The substring removes the trailing comma left by the last invalid name.
				valuesNotAdded.put("servicesaffected", "Following are not valid servicesaffected " + invalidServices.substring(0, invalidServices.length() - 1));
			}

		}
		return convertListToStringArray(list);
	}

	/**
	 * Validates one end of the schedule window against the other end stored on the change. The
	 * stored value is a long in milliseconds, and 0 means unset, in which case the new time is
	 * accepted as is.
	 */
	private void updateSchDate(String valueToBeStored, String valueToBeChecked, HashMap<String, Object> values, HashMap valuesNotAdded, HashMap changeDetails, Properties changeProp, HashMap templateFields) throws Exception {
		APIUtil apiUtil = APIUtil.getInstance();
		String value = changeProp.getProperty(valueToBeStored).trim();
		Date toBeChecked = checkDateFormat(value);
		String dbName = (String) templateFields.get(valueToBeStored);

		if (changeDetails.containsKey(valueToBeChecked)) {

			Long prevTime = (Long) changeDetails.get(valueToBeChecked);

			if (prevTime != 0l) {
				Long userID = ServiceDeskUtil.getInstance().getUserId();
				String prevdt = DateTime.longdateToString(prevTime, "dd MMM yyyy, HH:mm:ss");
				// The stored time goes through the API text format so both sides are compared at
				// whole-second precision.
				Date prevDate = checkDateFormat(prevdt);
				// A new start after the stored end, or a new end before the stored start, is
				// rejected. Equal times are allowed here, unlike when both ends are sent together.
				if ((valueToBeStored.equalsIgnoreCase("scheduledstarttime") && toBeChecked.after(prevDate)) || (valueToBeStored.equalsIgnoreCase("scheduledendtime") && toBeChecked.before(prevDate))) {

					valuesNotAdded.put(valueToBeStored, "start time ahead of end time");
				} else {

					values.put(dbName, apiUtil.convertDateToLong(value));
				}
			} else {

				values.put(dbName, apiUtil.convertDateToLong(value));

			}

		} else {
			values.put(dbName, apiUtil.convertDateToLong(value));
		}

		if (!values.containsKey(dbName)) {
			valuesNotAdded.put("scheduled start time", "Invalid date format");
		}

	}

	/**
	 * Returns users with the change-manager role, id to name. The Properties argument is not read
	 * by this implementation.
	 */
	public Map getChangeManagers(Properties changeProp) throws Exception {

		return HdServiceDeskUtil.getInstance().getUsersforRole(CMCrossQueryUtil.getInstance().getSDCMRoleID(), null);
	}

	/**
	 * Resolves a configuration item id from the trimmed resource name.
	 */
	protected Long getAssetId(String assetName, Properties changeProp) throws Exception {

		return CMDBUtil.getInstance().getCIIDForResourceName(assetName.trim());
	}

	/**
	 * Accepts only assets whose configuration item id is among the site-restricted assets of the
	 * current user. For example, "[PC-1, PC-2]" where only PC-1 is visible returns its id and
	 * reports PC-2. An unknown single name returns an empty array with no message.
	 */
	protected String[] addassetValues(String asset, HashMap valuesNotAdded, Properties changeProp) throws Exception {

		Long uId = ServiceDeskUtil.getInstance().getUserId();
		Criteria siteCrit = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(uId, "ResourceLocation");
		Hashtable siteAssets = AssetUtil.getInstance().getSiteAssets(siteCrit, Boolean.TRUE);
		List list = new ArrayList();
		if (asset.startsWith("[") && asset.endsWith("]")) {
			asset = asset.substring(1, asset.length() - 1);
			List<String> assetsList = new ArrayList<String>(Arrays.asList(asset.split(",")));

			String invalidAssets = new String();
			for (int i = 0; i < assetsList.size(); i++) {
				String aName = assetsList.get(i).trim();

				Long assetId = CMDBUtil.getInstance().getCIIDForResourceName(aName.trim());
				if (siteAssets.keySet().size() > 0 && (assetId != null && (siteAssets.keySet().contains(assetId)))) {
					list.add(assetId.toString());

				} else {
					invalidAssets = invalidAssets + " " + aName + " ,";

				}
			}

			if (!invalidAssets.equals("")) {
				valuesNotAdded.put("assets", "Following are not valid assets " + invalidAssets.substring(0, invalidAssets.length() - 1));
			}

		} else {
			String aName = asset.trim();
			Long assetId = CMDBUtil.getInstance().getCIIDForResourceName(aName.trim());

			if (siteAssets.keySet().size() > 0 && (assetId != null && (siteAssets.keySet().contains(assetId)))) {
				list.add(assetId.toString());
			}

		}

		return convertListToStringArray(list);
	}

	/**
	 * Converts each element with toString and keeps the list order.
	 */
	private String[] convertListToStringArray(List valList) {
		String[] val = new String[valList.size()];
		Iterator listIterator = valList.iterator();
		int index = 0;
		while (listIterator.hasNext()) {

			Object id = listIterator.next();
			val[index] = id.toString();
			index++;
		}
		return val;
	}

	/**
	 * Emergency templates search only active emergency workflows; others only active normal
	 * workflows. Returns the matching id, or null when no name matches case-insensitively.
	 */
	private Long checkWorkflow(Boolean isEmergency, String workflowName) throws Exception {
		Map<Long, String> workflowInfo = new ReadOnlyMap();
		ChangeAdminUtil.getInstance();
		if (!isEmergency) {
			workflowInfo = cwfUtil.getActiveWorkflows(null);
		} else {
			workflowInfo = cwfUtil.getActiveEmergencyWorkflows(null);
		}
		Iterator<Long> workflowIterator = workflowInfo.keySet().iterator();
		Boolean validwf = false;
		Long wfid = null;
		while (workflowIterator.hasNext()) {
			wfid = workflowIterator.next();
			if (workflowName.equalsIgnoreCase(workflowInfo.get(wfid))) {

				validwf = true;
				break;
			}
		}

		if (validwf) {

			return wfid;
		}
		return null;
	}

	/**
	 * Parses the API date pattern with a fresh SimpleDateFormat, using the JVM default locale for
	 * month names and lenient parsing by default. It returns null instead of throwing on bad
	 * input, so callers must test the result.
	 */
	private Date checkDateFormat(String dateToBeChecked) throws Exception {
		LOGGER.log(Level.FINE, "In checkdateFormat " + dateToBeChecked);
		final String API_DATE_FORMAT = "dd MMM yyyy, HH:mm:ss";
		Date date = null;
		DateFormat formatter = new SimpleDateFormat(API_DATE_FORMAT);

		try {
			date = formatter.parse(dateToBeChecked);
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Entered date is not valid" + e);

		}

		return date;

	}

	/**
	 * Resolves the group name within the queues of the effective site and returns the group id it
	 * settled on, for the technician check. The effective site starts as the stored site and is
	 * overridden by SITEID in values, which may be null after a site clear.
	 */
	private Object addGroupTochange(HashMap changeDetails, HashMap values, Properties changeProp, String operation, HashMap templateFieldInfo, HashMap valuesNotAdded) throws Exception {
		Object groupId = null;
		Object siteId = null;
		if (changeDetails != null && changeDetails.get("sitename") != null) {

			siteId = changeDetails.get("sitename");
		}

		if (values.containsKey("SITEID")) {
			siteId = values.get("SITEID") == null ? null : Long.parseLong((String) values.get("SITEID"));
		}

		HashMap templateFields = (HashMap) templateFieldInfo.get("TEMPLATE_FIELDS");
		HashMap mandatoryFields = (HashMap) templateFieldInfo.get("MANDATORY_FIELDS");
		Boolean isgroupMan = mandatoryFields.containsKey("groupname");
		HashMap defaultFields = (HashMap) templateFieldInfo.get("DEFAULT_VALUES");
		Hashtable queues = QueueUtil.getInstance().getAllQueues((Long) siteId);
		// check whether given group name is valid

		if (changeProp.containsKey("groupname") && changeProp.getProperty("groupname") != null && !"".equals(changeProp.getProperty("groupname").trim())) {
			if (templateFields.containsKey("groupname")) {
				String groupName = changeProp.getProperty("groupname").trim();
				Iterator<Long> queueIterator = queues.keySet().iterator();
				while (queueIterator.hasNext()) {
					Long id = queueIterator.next();
					String val = (String) queues.get(id);
					if (val.equalsIgnoreCase(groupName)) {
						groupId = id;
						break;
					}

				}

				// validateSG receives site 0 when there is no site and null when the group name
				// matched no queue.
				Long siteID = 0l;
				Long groupID = null;
				if (siteId != null) {
					siteID = (Long) siteId;
				}
				if (groupId != null) {
					groupID = (Long) groupId;

				}

				if (HdServiceDeskUtil.getInstance().validateSG(siteID, groupID)) {

					if ((groupId != null) && (operation.equalsIgnoreCase("Add"))) {

						values.put("GROUPID", groupId.toString());
					} else if (groupId != null && operation.equalsIgnoreCase("update")) {
						// On update, a new group that differs from the stored one, or a change
						// that had no group, also clears the technician so it cannot stay on a
						// group it may not belong to.
						values.put("GROUPID", groupId.toString());

						if (changeDetails != null && changeDetails.get("group") != null) {
							Object existingGroupId = changeDetails.get("group");
							if (!(existingGroupId.equals(groupId))) {

								// old technician is removed when the group is
								// changed
								values.put("TECHNICIANID", null);
							}
						} else {
							values.put("TECHNICIANID", null);

						}
					}

				}

			}
		}

		// The template default group applies on ADD only when a site is in values and the default
		// id is among that site's queues.
		if ((defaultFields.containsKey("groupname") && (operation.equalsIgnoreCase("ADD"))) && values.containsKey("SITEID")) {
			if (!values.containsKey("GROUPID")) {
				String group = (String) defaultFields.get("groupname");
				if (!queues.isEmpty() && group != null && (queues.containsKey(Long.parseLong(group)))) {
					values.put("GROUPID", group);
					groupId = Long.parseLong(group);
				}
			}
		}

		// Checked after the template default group, which meets a mandatory group.
		if ((!values.containsKey("GROUPID") && (operation.equalsIgnoreCase("add")) || (operation.equalsIgnoreCase("update") && (!values.containsKey("GROUPID")) && changeDetails.get("group") == null))) {

			if (isgroupMan) {
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Group is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
			}

		}

		if (operation.equalsIgnoreCase("update")) {
			if (changeProp.containsKey("groupname")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "groupname", valuesNotAdded, "update");

			}

		}
		return groupId;
	}

	/**
	 * Resolves the site and returns its id for the group and technician steps. Only sites assigned
	 * to the current user are accepted.
	 */
	private Object addSiteToChange(HashMap changeDetails, HashMap values, Properties changeProp, String operation, HashMap templateFieldInfo, HashMap valuesNotAdded) throws Exception {
		Object siteId = null;
		Long changeId = null;

		HashMap templateFields = (HashMap) templateFieldInfo.get("TEMPLATE_FIELDS");
		HashMap mandatoryFields = (HashMap) templateFieldInfo.get("MANDATORY_FIELDS");

		HashMap defaultFields = (HashMap) templateFieldInfo.get("DEFAULT_VALUES");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Map siteMap = ServiceDeskUtil.getInstance().getUserSites(userId);
		// check whether given site is valid
		if (changeProp.containsKey("sitename") && changeProp.getProperty("sitename") != null && !"".equals(changeProp.getProperty("sitename").trim())) {
			if (templateFields.containsKey("sitename")) {
				String siteName = changeProp.getProperty("sitename").trim();
				ServiceDeskUtil.getInstance();

				// Under an MSP license the numeric "siteid" property picks the site instead of the
				// name, though a non-blank sitename is still needed to reach this branch.
				if (ServiceDeskUtil.isMSPLicense()) {
					Long requestedSiteId = Long.parseLong(changeProp.getProperty("siteid").toString());
					if (siteMap.keySet().contains(requestedSiteId)) {
						siteId = requestedSiteId;
					}
				} else {
					if (!siteMap.isEmpty()) {
						Iterator<Long> siteIterator = siteMap.keySet().iterator();
						while (siteIterator.hasNext()) {
							Long id = siteIterator.next();
							String val = (String) siteMap.get(id);
							if (val.equalsIgnoreCase(siteName)) {
								siteId = id;
								break;
							}

						}

					}
				}
				if (siteId != null && operation.equalsIgnoreCase("ADD")) {
					values.put("SITEID", siteId.toString());
				}

				else if (siteId != null && operation.equalsIgnoreCase("update")) {

					values.put("SITEID", siteId.toString());
					// Moving to another site clears group and technician, because both are tied to
					// the old site.
					if (!siteId.equals(changeDetails.get("sitename"))) {
						// old group is removed when the site is changed
						values.put("GROUPID", null);
						// old technician is removed when the site is changed
						values.put("TECHNICIANID", null);
					}

				} else if (operation.equalsIgnoreCase("UPDATE") && siteName.equalsIgnoreCase("NULL")) {
					checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "sitename");
				}

			}
		}

		if (defaultFields.containsKey("sitename")) {
			if (operation.equalsIgnoreCase("ADD")) {
				if (!values.containsKey("SITEID")) {
					String siteDefId = (String) defaultFields.get("sitename");
					// The template default site applies on ADD only if the current user has that
					// site.
					if (siteMap.keySet().contains(Long.parseLong(siteDefId))) {
						values.put("SITEID", siteDefId);
						siteId = Long.parseLong(siteDefId);

					}

				}

			}
		}

		if (operation.equalsIgnoreCase("update")) {
			if (changeProp.containsKey("sitename")) {

				checkAndAddValues(values, changeProp, templateFieldInfo, "sitename", valuesNotAdded, "update");

			}

		}

		return siteId;

	}

	/**
	 * Builds five maps from the template's displayed fields: API name to column name, mandatory
	 * names, validated defaults, UDF pick-list values and the UDF key set. The API names match the
	 * request keys used across this class.
	 */
	private HashMap getAssociatedFields(Long templateId, Long userId) throws Exception {
		LOGGER.log(Level.FINE, "In getting tempalte fields for tempalte" + templateId + " for user " + userId);

		ChangeTemplateUtil chgtpltUtil = ChangeTemplateUtil.getInstance();
		HashMap templateInfoMap = new HashMap();
		HashMap templateFieldsMap = new HashMap();
		HashMap mandatoryFields = new HashMap();
		HashMap defaultValues = new HashMap();
		HashMap UDF_pickListValues = new HashMap();

		Set udfFieldsMap = new HashSet();

		try {

			ArrayList templateFields = chgtpltUtil.getTemplateFieldDetails(templateId, userId, null);
			Iterator iter = templateFields.iterator();
			while (iter.hasNext()) {
				FieldDetail fd = (FieldDetail) iter.next();
				int position = fd.getPosition();
				if (position != -1) {
					List pickListValues = new ArrayList();
					// UDFs use their lowercase display name as API key. A default is kept if it is
					// an allowed value, or if the field is not a pick list and the default is not
					// blank.
					if (fd.getIsUDF()) {
						udfFieldsMap.add(fd.getDisplayName().toLowerCase());

						templateFieldsMap.put(fd.getDisplayName().toLowerCase(), fd.getName());
						if (fd.getMandatory()) {
							mandatoryFields.put(fd.getDisplayName().toLowerCase(), fd.getName());

						}
						Object value = fd.getDefaultValue();

						if ((value != null && (fd.getAllowedValues().contains(value)))) {

							defaultValues.put(fd.getDisplayName().toLowerCase(), value);

						} else if (value != null && !fd.getType().equalsIgnoreCase("Pick List") && !value.toString().trim().equals("")) {
							defaultValues.put(fd.getDisplayName().toLowerCase(), value);
						}
						pickListValues = fd.getAllowedValues();
						String fieldType = fd.getType();
						if (fieldType.equalsIgnoreCase("Pick List")) {
							UDF_pickListValues.put(fd.getDisplayName().toLowerCase(), pickListValues);
						}

					} else {

						if (fd.getName().equalsIgnoreCase("STATUSCOMMENTS")) {
							if (fd.getMandatory()) {
								mandatoryFields.put(fd.getName().toLowerCase(), fd.getName());
							}
							templateFieldsMap.put(fd.getName().toLowerCase(), fd.getName());
							// Status comments always get an empty default, so the ADD mandatory
							// pre-check in checktemplateMandatory counts them as covered.
							defaultValues.put("statuscomments", "");
						} else {

							if (fd.getType().equalsIgnoreCase("site")) {

								templateFieldsMap.put("sitename", fd.getName());

								if (fd.getDefaultValue() != null) {
									defaultValues.put("sitename", fd.getDefaultValue().toString());

								}
								if (fd.getMandatory()) {
									mandatoryFields.put("sitename", fd.getName());
								}
							}

							else if (fd.getType().equalsIgnoreCase("group")) {

								templateFieldsMap.put("groupname", fd.getName());
								if (fd.getDefaultValue() != null) {
									defaultValues.put("groupname", fd.getDefaultValue().toString());
								}
								if (fd.getMandatory()) {
									mandatoryFields.put("groupname", fd.getName());
								}

							} else {

								if (fd.getType().equalsIgnoreCase("subcategory")) {

									templateFieldsMap.put("subcategory", fd.getName());
									if (fd.getMandatory()) {
										mandatoryFields.put("subcategory", fd.getName());
									}
									// Subcategory and item defaults are kept only when their id is
									// still in the current definition tables.
									if (fd.getDefaultValue() != null && !("".equals(fd.getDefaultValue().toString().trim()))) {
										Hashtable subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
										if (subTable.containsKey(fd.getDefaultValue())) {
											defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
										}
									}

								} else if (fd.getType().equalsIgnoreCase("item")) {

									templateFieldsMap.put("item", fd.getName());
									if (fd.getMandatory()) {
										mandatoryFields.put("item", fd.getName());
									}
									if (fd.getDefaultValue() != null && !("".equals(fd.getDefaultValue().toString().trim()))) {

										Hashtable itemMap = WorkOrderUtil.getInstance().itemDefinition();
										if (itemMap.containsKey(fd.getDefaultValue())) {
											defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
										}

									}
								} else if (fd.getType().equalsIgnoreCase("wfstatus")) {

									templateFieldsMap.put("statusname", fd.getName());
									if (fd.getMandatory()) {
										mandatoryFields.put("statusname", fd.getName());
									}
									if (fd.getDefaultValue() != null) {

										Object value = fd.getDefaultValue();

										Map statusMap = ChangeAdminUtil.getInstance().getActiveStatusDefinition(null);
										// A default status is kept only if it is active; the
										// default stage is kept without a check.
										if (statusMap.containsKey(value)) {

											defaultValues.put("statusname", fd.getDefaultValue());
										}
									}
								} else if (fd.getType().equalsIgnoreCase("wfstage")) {
									templateFieldsMap.put("stagename", fd.getName());
									if (fd.getMandatory()) {
										mandatoryFields.put("stagename", fd.getName());
									}
									if (fd.getDefaultValue() != null) {
										defaultValues.put("stagename", fd.getDefaultValue());
									}

								} else if (fd.getType().equalsIgnoreCase("service")) {
									templateFieldsMap.put("servicesaffected", fd.getName());
									Map serviceMap = (Map) fd.getDefaultValue();

									if (fd.getDefaultValue() != null && serviceMap.size() > 0) {
										Iterator<Long> sIterator = serviceMap.keySet().iterator();
										List serList = new ArrayList();
										while (sIterator.hasNext()) {

											Long id = sIterator.next();
											String val = (String) serviceMap.get(id);
											serList.add(val);

										}
										if (serList.size() > 0) {
											// Service and asset defaults are stored as
											// List.toString text, "[a, b]", which the service and
											// asset parsers read as a bracketed list.
											defaultValues.put("servicesaffected", serList.toString());
										}
									}
									if (fd.getMandatory()) {
										mandatoryFields.put("servicesaffected", fd.getName());
									}

								} else if (fd.getType().equalsIgnoreCase("description")) {
									// Description maps to the FULL_DESCRIPTION column, the same
									// key setChangePropToDO defaults on ADD.
									templateFieldsMap.put("description", "FULL_DESCRIPTION");
									if (fd.getDefaultValue() != null) {
										defaultValues.put("description", fd.getDefaultValue());
									}

									if (fd.getMandatory()) {
										mandatoryFields.put("description", "FULL_DESCRIPTION");
									}

								} else if (fd.getType().equalsIgnoreCase("asset")) {
									templateFieldsMap.put("assets", fd.getName());
									if (fd.getDefaultValue() != null) {
										Map assetMap = (Map) fd.getDefaultValue();
										Iterator assetIterator = assetMap.keySet().iterator();
										List assetList = new ArrayList();
										while (assetIterator.hasNext()) {
											Long asset = (Long) assetIterator.next();
											String aName = (String) assetMap.get(asset);
											assetList.add(aName);
										}
										if (assetList.size() > 0) {
											defaultValues.put("assets", assetList.toString());
										}

									}
									if (fd.getMandatory()) {
										mandatoryFields.put("assets", fd.getName());
									}

								} else {
									templateFieldsMap.put(fd.getType().toLowerCase(), fd.getName());
									Boolean isValid = false;
									if (fd.getDefaultValue() != null && !("".equals(fd.getDefaultValue().toString().trim()))) {
										List allList = fd.getAllowedValues();

										if (allList != null && allList.size() > 0) {

											Iterator allListIterator = allList.iterator();

											while (allListIterator.hasNext()) {

												// For other fields with an allowed-values list, a
												// default is kept only when it equals some entry's
												// id, compared as text. Fields with no list keep
												// their default as is.
												CommonListForm val = (CommonListForm) allListIterator.next();
												if (val.getId().equalsIgnoreCase(fd.getDefaultValue().toString())) {
													// default value is set
													// only if it is observed as
													// valid
													isValid = true;
													break;
												}
											}

											if (isValid) {

												defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
											}

										} else {
											defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
										}

									}

									if (fd.getMandatory()) {
										mandatoryFields.put(fd.getType().toLowerCase(), fd.getName());
									}
								}
							}

						}

					}

				}

			}

			// Template and workflow are added as known API names so checkUserFields does not log
			// them as unknown fields.
			templateFieldsMap.put("templatename", "template");
			templateFieldsMap.put("workflowname", "workflow");
			templateInfoMap.put("TEMPLATE_FIELDS", templateFieldsMap);
			templateInfoMap.put("MANDATORY_FIELDS", mandatoryFields);
			templateInfoMap.put("DEFAULT_VALUES", defaultValues);
			templateInfoMap.put("UDF_PICKLISTVALUES", UDF_pickListValues);
			templateInfoMap.put("UDF_FIELDS", udfFieldsMap);
			LOGGER.log(Level.INFO, "\n\nTemplate map" + templateFieldsMap + "\n" + defaultValues + " \n" + mandatoryFields);
			return templateInfoMap;

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting template fields " + e);

			throw e;

		}
	}

	/**
	 * Resolves each template UDF sent in the request into its column, then runs checkAndAddValues
	 * for every UDF so defaults and mandatory rules apply even to UDFs not sent.
	 */
	public HashMap addUDFFieldsToMap(HashMap templateFieldInfo, Properties changeProp, HashMap values, HashMap valuesNotAdded, String operation) throws Exception {
		HashMap templateFields = (HashMap) templateFieldInfo.get("TEMPLATE_FIELDS");
		HashMap mandatoryFields = (HashMap) templateFieldInfo.get("MANDATORY_FIELDS");
		Set availableUDF = (Set) templateFieldInfo.get("UDF_FIELDS");
		HashMap udfValues = (HashMap) templateFieldInfo.get("UDF_PICKLISTVALUES");
		HashMap defaultValues = (HashMap) templateFieldInfo.get("DEFAULT_VALUES");

		Iterator availableIterator = availableUDF.iterator();
		if (availableUDF.size() > 0) {
			while (availableIterator.hasNext()) {

				String key = (String) availableIterator.next();
				String fieldName = (String) templateFields.get(key);

				if (changeProp.containsKey(key) && changeProp.getProperty(key) != null && !"".equals(changeProp.getProperty(key).trim())) {
					String value = (String) changeProp.get(key);

					Long val = null;
					Date add_Date = null;
					// The column type comes from the name without its last character. For example,
					// a column named like "UDF_LONG1" is numeric and one like "UDF_DATE1" is a
					// date; anything else is text or a pick list.
					if (fieldName.substring(0, fieldName.length() - 1).endsWith("LONG")) {

						// For numeric UDFs, "0" and "-1" are treated as no value and skipped.
						// "NULL" clears the field, and a non-numeric value is caught and left for
						// checkAndAddValues to report.
						if (value != null && !value.equals("0") && !(value.equals("-1"))) {

							try {
								// if null is added to a long field
								if (value.equalsIgnoreCase("NULL")) {

									checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
								} else {
									val = Long.parseLong(value);

									values.put(fieldName, value);
								}

							} catch (Exception e) {
								if (operation.equalsIgnoreCase("ADD")) {
									checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
								} else if (operation.equalsIgnoreCase("UPDATE")) {
									checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
								}

							}

						}

					} else if (fieldName.substring(0, fieldName.length() - 1).endsWith("DATE")) {

						add_Date = checkDateFormat(value);
						if (add_Date != null) {

							// Date UDFs are stored as epoch longs. An unparseable date is reported
							// rather than stored.
							values.put(fieldName, APIUtil.getInstance().convertDateToLong(value));
						} else {
							if (operation.equalsIgnoreCase("ADD")) {
								checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
							} else if (operation.equalsIgnoreCase("UPDATE")) {
								checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
							}

						}

					} else {

						if (udfValues.size() > 0 && udfValues.containsKey(key)) {

							String valToBeChecked = changeProp.getProperty(key);
							if (!valToBeChecked.equalsIgnoreCase("NULL")) {

								List udf = (List) udfValues.get(key);
								Iterator udfIterator = udf.iterator();
								while (udfIterator.hasNext()) {
									String allowedValue = (String) udfIterator.next();
									// A pick-list value is stored in its configured spelling, so
									// "high" is saved as the allowed "High". A value matching no
									// entry is left out and reported.
									if (allowedValue.equalsIgnoreCase(valToBeChecked)) {
										values.put(fieldName, allowedValue);
										break;

									}
								}
								if (operation.equalsIgnoreCase("ADD")) {
									checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
								} else if (operation.equalsIgnoreCase("UPDATE")) {
									checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
								}

							} else {

								checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
							}
						} else {

							// Free-text UDFs are stored as sent; "NULL" clears them, on ADD too,
							// unless the field is mandatory.
							if (!value.equalsIgnoreCase("NULL")) {

								values.put(fieldName, value);
							} else {
								checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
							}

						}

					}

				}

				if (operation.equalsIgnoreCase("ADD")) {

					checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
				} else if (operation.equalsIgnoreCase("UPDATE")) {

					checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
				}

			}

		}

		return values;

	}

	/**
	 * Stores only the last uploaded item and returns false when the change is outside the user's
	 * site scope, when the upload carries an error, or when the copy fails. The file name is
	 * stripped of directory-traversal characters before it is joined to the target path.
	 */
	public boolean addAttachment(List<UploadedFileItem> items, Long changeID, Long technicianID) throws Exception {
		boolean isAttached = false;
		if (!pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeID))) {
			return isAttached;
		}
		String fileName = null;
		UploadedFileItem attachmentItem = null;
		if (items != null) {
			long size = items.size();
			attachmentItem = items.get((int) (size - 1));
			if (attachmentItem.getException() == null) {
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(attachmentItem.getFileName());
				long crTime = System.currentTimeMillis();
				LOGGER.log(Level.INFO, "crTime : " + crTime);
				String targetPath = getTargetPath(crTime, changeID);
				List<Long> changeIDList = new ArrayList<Long>();
				changeIDList.add(changeID);
				HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
				DataObject dataObject = changeDOMap.get(changeID);
				// The change must still have a ChangeDetails row before anything is written to
				// disk.
				Row chgRow = dataObject.getRow("ChangeDetails");
				if (chgRow != null) {
					File targetDir = new File(targetPath);
					targetDir.mkdirs();
					File uploadedFile = new File((targetPath + File.separator + fileName));
					boolean moved = false;
					try {
						// The file is copied from the upload's temporary location; the attachment
						// record is written only after the copy succeeds.
						FileUtils.copyFile(attachmentItem.getUploadedFile(), uploadedFile);
						moved = true;
					} catch (Exception e) {
						e.printStackTrace();
						LOGGER.log(Level.SEVERE, "File cannot be moved");
					}
					if (moved) {

						// The size recorded is the length of the copied file, and the attachment
						// is linked to the Change_Details module with a history entry.
						AttachmentUtil.getInstance().addAttachmentsWithHistory(fileName, String.valueOf(uploadedFile.length()), "Change", technicianID, changeID, System.currentTimeMillis(), null, "ADD",
								"Change_Details");
						isAttached = true;

					}
				}
			} else {
				LOGGER.log(Level.SEVERE, "Restricted due to largefilesize or restricted file extention/contenttype");

			}

		}
		return isAttached;
	}

	private String getTargetPath(Long crTime, Long changeID) {
		Date dt = new Date(crTime);
		LOGGER.log(Level.INFO, "Current time : dt : " + dt);
		// The month-year folder name uses the US locale so folder names do not depend on the
		// server locale.
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
		String date = sd.format(dt);
		LOGGER.log(Level.INFO, "Format : date : " + date);

		// A helpdesk other than the default one gets its id as an extra folder; the default
		// helpdesk and a missing or negative id use no extra segment.
		String portalBasedPath = (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getHelpdesk() >= 0l && !(MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk()))) ? MDHThreadLocal.getHelpdesk() + File.separator : "";
		
		// The path is relative: ../fileAttachments/[helpdesk id/]Change/<month-year>/<changeID>.
		String attPath = "..".concat(File.separator).concat("fileAttachments").concat(File.separator).concat(portalBasedPath).concat("Change").concat(File.separator).concat(date).concat(File.separator).concat(changeID.toString());
		LOGGER.log(Level.INFO, "targetPath : " + attPath);

		return attPath;

	}

	/**
	 * Run after each field is resolved, in three steps. First, a sent value that did not reach its
	 * column is reported once. Then, on ADD, a missing value is filled from the template default.
	 * Last, a field still missing fails on ADD if mandatory, or on UPDATE if mandatory and sent.
	 * For example, on ADD priority "Urgentt" with a default is reported and replaced by the
	 * default.
	 */
	private void checkAndAddValues(HashMap values, Properties changeProp, HashMap templateInfo, String fieldName, HashMap valuesNotAdded, String operation) throws Exception {
		try {
			LOGGER.log(Level.FINE, "In checkAndAddValues for fieldName" + fieldName);
			HashMap mandatoryFields = (HashMap) templateInfo.get("MANDATORY_FIELDS");
			Boolean isMandatory = mandatoryFields.containsKey(fieldName);

			HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
			HashMap defaultFields = (HashMap) templateInfo.get("DEFAULT_VALUES");
			String dbName = (String) templateFields.get(fieldName);
			// values are not added , so checking whether any invalid values has
			// given by user
			if (!values.containsKey(dbName)) {
				if (changeProp.containsKey(fieldName)) {
					Object st = changeProp.get(fieldName);
					if (!(valuesNotAdded.containsKey(fieldName))) {

						valuesNotAdded.put(fieldName, st + " is not a valid value");
					}
				}

			}

			if (defaultFields.containsKey(fieldName) && (!(changeProp.containsKey(fieldName)) || !(values.containsKey(dbName))) && operation.equalsIgnoreCase("ADD")) {

				Object value = defaultFields.get(fieldName);
				// The default requester is stored as a user id, so its name is looked up as well.
				// A non-numeric default raises NumberFormatException, which is logged and
				// rethrown.
				if (fieldName.equalsIgnoreCase("requestedby")) {
					String reqName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(value.toString())));
					values.put("ReqName", reqName);

				}
				values.put(dbName, value.toString());

			}

			if (!values.containsKey(dbName)) {

				if (isMandatory && operation.equalsIgnoreCase("ADD")) {
					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");
				}

				if (isMandatory && changeProp.containsKey(fieldName) && operation.equalsIgnoreCase("UPDATE")) {

					Object st = changeProp.get(fieldName);
					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. The value given " + st + " is not valid. Please provide a " + "valid value to update the change. \n" + "The mandatory Fields for this change  are " + mandatoryFields.keySet() + "");

				}
			}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.FINE, "Exception caused because of default requestor value" + e);

			throw e;
		} catch (SDPAPIException e) {
			throw e;

		} catch (Exception e) {

			LOGGER.log(Level.FINE, "Exception in checkAdnAddValues" + e);
			throw e;

		}

	}

	/**
	 * Handles a literal "NULL" value: a non-mandatory field has its column set to null, and for
	 * the requester its name is blanked too. A mandatory field throws instead of being cleared.
	 */
	private void checkUpdateOnNull(Properties changeProp, HashMap values, HashMap valuesNotAdded, HashMap templateInfo, String fieldName) throws SDPAPIException {
		LOGGER.log(Level.FINE, "In checkUpdateOnNull for" + fieldName);
		HashMap mandatoryFields = (HashMap) templateInfo.get("MANDATORY_FIELDS");
		Boolean isMandatory = mandatoryFields.containsKey(fieldName);

		HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
		HashMap defaultFields = (HashMap) templateInfo.get("DEFAULT_FIELDS");
		String dbName = (String) templateFields.get(fieldName);

		try {
			if (!isMandatory) {

				values.put(dbName, null);

				if (fieldName.equalsIgnoreCase("requestedby")) {

					values.put("reqName", "");

				}

			} else {
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. Please provide a value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
			}

		} catch (SDPAPIException sdpx) {
			throw sdpx;

		}

	}

	/**
	 * On ADD, a category is taken from the request or else from the template default. Subcategory
	 * and item are resolved only through the nested calls, so their mandatory checks run only once
	 * a category exists.
	 */
	private void addCategoryValues(Properties changeProp, HashMap templateInfo, HashMap values, HashMap valuesNotAdded) throws Exception {
		HashMap mandatoryFields = (HashMap) templateInfo.get("MANDATORY_FIELDS");
		HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
		HashMap defaultFields = (HashMap) templateInfo.get("DEFAULT_VALUES");

		try {
			Boolean isCatMandatory = mandatoryFields.containsKey("category");
			SDUtil sdUtil = SDUtil.getInstance();
			String category = null;
			Object categoryId = null;
			LOGGER.log(Level.FINE, "In adding category with the change property" + changeProp);

			if (changeProp.containsKey("category") && changeProp.getProperty("category") != null && !"".equals(changeProp.getProperty("category").trim())) {

				if (templateFields.containsKey("category")) {

					category = changeProp.getProperty("category").trim();

					categoryId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);
					if (categoryId != null) {
						values.put("CATEGORYID", categoryId.toString());

						// if category is entered subcategory need to be entered
						// to insert value as subcategory is the dependant of
						// category in db
						addSubCatValues(changeProp, templateInfo, (Long) categoryId, values, valuesNotAdded);
					} else {
						valuesNotAdded.put("category", category + " is a invalid value");
					}
				}
			}

			if (defaultFields.containsKey("category") && !values.containsKey("CATEGORYID")) {
				// The default category id is turned into a name and back into an id, so the
				// default applies only if the category is still defined.
				Long catID = (Long) defaultFields.get("category");
				category = SDUtil.getCategoryName(catID, null);

				categoryId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);
				if (categoryId != null) {
					values.put("CATEGORYID", categoryId.toString());

					// if category is entered subcategory need to be entered
					// to insert value as subcategory is the dependant of
					// category in db
					addSubCatValues(changeProp, templateInfo, (Long) categoryId, values, valuesNotAdded);
				}
			}

			if (!values.containsKey("CATEGORYID")) {
				if (isCatMandatory) {
					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "category is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
				}
			}
		} catch (SDPAPIException sdpx) {
			throw sdpx;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while adding category" + e);
			throw e;
		}
	}

	/**
	 * The item name is matched among all items, then resolved to the item id under the given
	 * subcategory. -1 means the item is not defined there, and nothing is stored.
	 */
	private void addItemValues(Properties changeProp, HashMap templateInfo, Long subCategoryId, HashMap values, HashMap valuesNotAdded) throws Exception {
		HashMap mandatoryFields = (HashMap) templateInfo.get("MANDATORY_FIELDS");
		HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
		HashMap defaultFields = (HashMap) templateInfo.get("DEFAULT_VALUES");

		try {
			SDUtil sdUtil = SDUtil.getInstance();
			Hashtable itemMap = WorkOrderUtil.getInstance().itemDefinition();
			Boolean isItemMandatory = mandatoryFields.containsKey("item");

			LOGGER.log(Level.FINE, "In add item values with properties" + changeProp + " and for subcategory" + subCategoryId + ". Items present " + itemMap);

			if (changeProp.containsKey("item") && changeProp.getProperty("item") != null && !"".equals(changeProp.getProperty("item").trim())) {

				if (templateFields.containsKey("item")) {

					String item = changeProp.getProperty("item").trim();

					Long itemActiveId = (Long) sdUtil.getKeyForValue(itemMap, item);
					// A subcategory id of -1 counts as no subcategory, and the item is reported as
					// invalid.
					if (itemActiveId != null && subCategoryId != -1l) {
						String itemName = (String) itemMap.get(itemActiveId);
						Long itemId = WorkOrderUtil.getInstance().getItemIDForItemName(itemName, subCategoryId);
						if (itemId != -1l) {

							values.put("ITEMID", itemId.toString());
						}
					} else {
						valuesNotAdded.put("Item", item + " is not valid item ");
					}

				}

			}

			if (!values.containsKey("ITEMID") && defaultFields.containsKey("item")) {
				Long defaultItemId = (Long) defaultFields.get("item");
				String itemName = (String) itemMap.get(defaultItemId);
				Long itemId = WorkOrderUtil.getInstance().getItemIDForItemName(itemName, subCategoryId);
				if (itemId != -1l) {
					values.put("ITEMID", itemId.toString());
				}

			}

			if (!values.containsKey("ITEMID") && isItemMandatory) {

				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "item is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
			}

		} catch (SDPAPIException sdpx) {
			throw sdpx;

		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while processing item" + e);
			throw e;
		}

	}

	/**
	 * The subcategory name is matched among all subcategories and resolved under the given
	 * category. On success, the item step runs with the new subcategory id.
	 */
	private void addSubCatValues(Properties changeProp, HashMap templateInfo, Long categoryId, HashMap values, HashMap valuesNotAdded) throws Exception {
		LOGGER.log(Level.FINE, "Add subcategory with properties" + changeProp + " and category " + categoryId);

		try {

			HashMap mandatoryFields = (HashMap) templateInfo.get("MANDATORY_FIELDS");
			HashMap templateFields = (HashMap) templateInfo.get("TEMPLATE_FIELDS");
			HashMap defaultFields = (HashMap) templateInfo.get("DEFAULT_VALUES");
			SDUtil sdUtil = SDUtil.getInstance();
			Hashtable subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
			Boolean isSubMandatory = mandatoryFields.containsKey("subcategory");

			if (changeProp.containsKey("subcategory") && changeProp.getProperty("subcategory") != null && !"".equals(changeProp.getProperty("subcategory").trim())) {
				if (templateFields.containsKey("subcategory")) {
					String subCategory = changeProp.getProperty("subcategory").trim();
					Long subcatActiveId = (Long) sdUtil.getKeyForValue(subTable, subCategory);

					if (subcatActiveId != null) {

						subCategory = (String) subTable.get(subcatActiveId);

						Long subCategoryId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, categoryId);

						if (subCategoryId != -1l) {

							values.put("SUBCATEGORYID", subCategoryId.toString());

							// if subcategory is entered , item is added to the
							// same as it is the dependant
							addItemValues(changeProp, templateInfo, subCategoryId, values, valuesNotAdded);
						} else {
							if (changeProp.containsKey("subcategory")) {
								valuesNotAdded.put("Subcategory", subCategory + "is not valid subcategory");
							}

						}

					}
				}

			}

			if (!values.containsKey("SUBCATEGORYID") && defaultFields.containsKey("subcategory")) {
				Long defaultSubId = (Long) defaultFields.get("subcategory");
				String subCategory = (String) subTable.get(defaultSubId);
				// The default subcategory id is checked the same way, through its name, so it
				// applies only if that name is defined under the chosen category.
				Long subcatActiveId = (Long) sdUtil.getKeyForValue(subTable, subCategory);

				if (subcatActiveId != null) {

					Long subCategoryId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, categoryId);

					if (subCategoryId != -1l) {

						values.put("SUBCATEGORYID", subCategoryId.toString());

						// if subcategory is entered , item is added to the
						// same as it is the dependant
						addItemValues(changeProp, templateInfo, subCategoryId, values, valuesNotAdded);
					}

				}

			}

			if (!values.containsKey("SUBCATEGORYID")) {

				if (isSubMandatory) {

					SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "subcategory is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");

				}

			}

		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while manipulating subcategory" + e);
			throw e;

		}
	}

	// Blocking cloning of this class object. It should be 'singleton'.
	@Override
	public Object clone() throws CloneNotSupportedException {

		// Cloning would defeat the single instance that getInstance keeps, so it is refused.
		throw new CloneNotSupportedException();
	}

	/**
	 * Copies a change the user can see within their site scope. The response has the same shape as
	 * addChange, and the message warns when the copy skipped mandatory fields.
	 */
	public LinkedHashMap copyChange(String changeID) throws Exception {
		LinkedHashMap changeDetails = new LinkedHashMap();
		try {

			Long userID = ServiceDeskUtil.getInstance().getUserId();
			Boolean siteCheck = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", Long.valueOf(Long.parseLong(changeID)), null, null);
			if (siteCheck) {
				Locale locale = ResourcesUtil.getInstance().getLocale(userID);
				SDResourceBundle bnd = new SDResourceBundle(locale);

				Map newChange = ChangeManagementUtil.getInstance().copyChange(Long.parseLong(changeID), userID);
				changeDetails.put("OPERATIONSTATUS", "Success");

				Boolean skipStatus = (Boolean) newChange.get("MANDATORYSKIPPED");
				if (skipStatus) {
					changeDetails.put("MESSAGE", "New Change Added Successfully .But some" + " mandatory fields are not set.kindly refer log for the details ");
				} else {
					changeDetails.put("MESSAGE", "New Change Added Successfully  ");

				}

				Map changeIdMap = new LinkedHashMap();
				Long newChangeId = (Long) newChange.get("CHANGEID");
				changeIdMap.put("CHANGEID", newChangeId.toString());

				changeDetails.put(newChangeId, changeIdMap);
			} else {

				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change is not under your scope");

			}
			return changeDetails;
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			// The copy layer signals a deleted template with the message "Template is deleted",
			// which is turned into a clearer API error; other errors are printed and rethrown.
			if ("Template is deleted".equals(e.getMessage())) {
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change is not copied as template is set as not for further usage");

			}

			e.printStackTrace();
			throw e;
		}

	}

}
