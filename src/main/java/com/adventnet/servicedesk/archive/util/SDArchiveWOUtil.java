/*
 * Reads an archived request and the records tied to it from the Arc_* tables: notes, charges,
 * resolution, history, conversations, tasks, approvals and recipients. It shapes them into
 * Hashtables, TreeMaps, lists and table models for display. getInstance hands out one shared
 * object, which may be a configured subclass, and the empty or pass-through methods are hooks that
 * such a subclass can override. getArchiveWorkOrder is the shared loader: setDetailsInRequest
 * builds its request attribute from it, and checkUserAccessPersmission counts a non-empty result
 * as permission. The notification and task lookups run that check before they return data.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Utility methods for archived work orders
 *
 */
public class SDArchiveWOUtil {

    /**
     * Holds the shared instance and stays null until the first getInstance call; inside this class
     * it is written only by that synchronized method.
     */
    public static SDArchiveWOUtil utilObj = null;
    /**
     * The logger name is fixed to this class, so a subclass instance also logs under this name.
     */
    public Logger logger = Logger.getLogger(SDArchiveWOUtil.class.getName());

    /**
     * Protected, so an object comes either from getInstance or from a subclass; the constructor
     * does no setup.
     */
    protected SDArchiveWOUtil() throws Exception {
    }

    /**
     * Creates the instance lazily under the class lock. ServiceDeskUtil.getInstance is called
     * first and its result is discarded. Then the class configured under the key
     * SD_ARCHIVE_WO_UTIL is asked for; if that returns null, this base class is used. Once the
     * field is set, later calls return the same object without repeating the lookup.
     */
    public static synchronized SDArchiveWOUtil getInstance() throws Exception {
        if (utilObj == null) {
            ServiceDeskUtil.getInstance();
            utilObj = (SDArchiveWOUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVE_WO_UTIL", null);//UtilClass
            if (utilObj == null) {
                utilObj = new SDArchiveWOUtil();
            }
        }
        return utilObj;
    }

    /**
     * Loads the archived work order through getArchiveWorkOrder and stores a Hashtable of its
     * display values as the request attribute ArchiveWOProp. Returns true only when the loaded
     * data has an Arc_WorkOrder row. The attribute is set even when it has none; it then holds the
     * empty-string defaults plus whatever the recipient, signoff and hook steps add.
     */
    public boolean setDetailsInRequest(Long arcWoId, HttpServletRequest request) throws Exception {
        boolean result = false;
        // The display keys are pre-filled with empty strings. A key whose column turns out null
        // then still maps to "" rather than being absent, because putValueInHash below never
        // stores null and so leaves the default in place.
        String d = "";
        Hashtable woHash = new Hashtable();
        woHash.put("TITLE", d);
        woHash.put("OWNERNAME", d);
        woHash.put("REQUESTERNAME", d);
        woHash.put("PRIORITY", d);
        woHash.put("DUEBYTIME", d);
        woHash.put("RESOLVEDTIME", d);
        woHash.put("COMPLETEDTIME", d);
        woHash.put("RESPONDEDTIME", d);
        woHash.put("WORKSTATION", d);
        woHash.put("STATUS", d);
        woHash.put("SITE", d);
        woHash.put("SERVICE", d);
        woHash.put("OBOUSERNAME", d);
        
        Long reqID = null;
        Long oboID = null;
        String ownerName = null;
        String requesterName = null;
        String oboName = null;
        String title = null;
        String status = null;
        String priority = null;
        String closeAccepted = null;
        String closeComment = null;
        Long createdTime = null;
        Long dueByTime = null;
        Boolean HASCHANGE = false;
        Boolean HASPROBLEM = false;
        Boolean HASCAUSEDBYCHANGE = false; 
        Boolean HASDEPENDENCY = false; 
        Boolean HASPROJECT = false;
        Boolean isOverDue = null;
        Boolean is_FR_OverDue = null;
        String approvalStatus = null;
        String serviceName = null;
        Boolean isVipUser = false;
        Boolean isOnBehalfOfVipUser = false;
        Boolean isFCR = false;
        DataObject arcDO = getArchiveWorkOrder(arcWoId);
        // Both checks must pass before anything is read. An empty DataObject, or one without the
        // main table, leaves every local at its initial value and the result false. Only the first
        // Arc_WorkOrder row is read.
        if (!arcDO.isEmpty() && arcDO.containsTable("Arc_WorkOrder")) {
            Row workOrderRow = arcDO.getRow("Arc_WorkOrder");
            title = (String) workOrderRow.get("TITLE");
            reqID = (Long) workOrderRow.get("REQUESTERID");
            createdTime = (Long) workOrderRow.get("CREATEDTIME");
            oboID = (Long) workOrderRow.get("OBOID");
            status = (String) workOrderRow.get("STATUSNAME");
            priority = (String) workOrderRow.get("PRIORITYNAME");
            dueByTime = (Long) workOrderRow.get("DUEBYTIME");
            closeComment = (String) workOrderRow.get("CLOSE_COMMENTS");
            closeAccepted = (String) workOrderRow.get("CLOSEACCEPTED");
            isOverDue = (Boolean) workOrderRow.get("ISOVERDUE");
            is_FR_OverDue = (Boolean) workOrderRow.get("IS_FR_OVERDUE");
            approvalStatus = (String) workOrderRow.get("APPR_STATUSNAME");
            serviceName = (String) workOrderRow.get("SERVICENAME");
            HASPROBLEM = (Boolean) workOrderRow.get("HASPROBLEM");
            HASCHANGE = (Boolean) workOrderRow.get("HASCHANGE");
            HASCAUSEDBYCHANGE = (Boolean) workOrderRow.get("HASCAUSEDBYCHANGE");
            HASPROJECT = (Boolean) workOrderRow.get("HASPROJECT");
            HASDEPENDENCY = (Boolean) workOrderRow.get("HASDEPENDENCY");
            isFCR = (Boolean) workOrderRow.get("ISFCR");
           
            

            // The requester, owner and on-behalf-of names come from aliased user tables in the
            // detail-view query. Each one is read only when its alias returned rows; otherwise the
            // name stays null and the "" default stays in the Hashtable.
            if (arcDO.containsTable("RequesterTable")) {
                Row requesterTableRow = arcDO.getRow("RequesterTable");
                requesterName = (String) requesterTableRow.get("FIRST_NAME");
            }
            if (arcDO.containsTable("ownerTable")) {
                Row ownerTableRow = arcDO.getRow("ownerTable");
                ownerName = (String) ownerTableRow.get("FIRST_NAME");
            }
            if (arcDO.containsTable("OBOUserTable")) {
                Row oboUserTableRow = arcDO.getRow("OBOUserTable");
                oboName = (String) oboUserTableRow.get("FIRST_NAME");
            }
            
            // The VIP flags go through checkAndAddIsVip, which stores them only for technician
            // users. For any other user type the keys ISVIPUSER and OBUSERISVIP never appear.
            if(arcDO.containsTable("SDUser")){
                isVipUser = (Boolean) arcDO.getFirstValue("SDUser", "ISVIPUSER");                
                checkAndAddIsVip(woHash,"ISVIPUSER", isVipUser);
            }
            if(arcDO.containsTable("SDUSER_ONBEHALFOF")){
                isOnBehalfOfVipUser=(Boolean) arcDO.getFirstValue("SDUSER_ONBEHALFOF", "ISVIPUSER");
                checkAndAddIsVip(woHash,"OBUSERISVIP", isOnBehalfOfVipUser);            }  
            
            
            result = true;
        }
        // Each put below skips null values. Keys without a pre-filled default, such as
        // REQUESTERID, CREATEDTIME_LONG, DUEBYTIME_LONG, ISOVERDUE and the HAS flags, are
        // therefore simply absent when their column is null.
        putValueInHash(woHash, "REQUESTERID", reqID);
        putValueInHash(woHash, "TITLE", title);
        putValueInHash(woHash, "OWNERNAME", ownerName);
        putValueInHash(woHash, "REQUESTERNAME", requesterName);
        putValueInHash(woHash, "STATUS", status);
        putValueInHash(woHash, "PRIORITY", priority);
        putValueInHash(woHash, "CREATEDTIME_LONG", createdTime);
        putValueInHash(woHash, "DUEBYTIME_LONG", dueByTime);
        
        // The on-behalf-of keys are written only when the work order names such a user. Otherwise
        // OBOUSERNAME keeps its "" default and OBOID is absent.
        if (oboID != null) {
           putValueInHash(woHash, "OBOID", oboID);
           putValueInHash(woHash, "OBOUSERNAME", oboName);

        }
        putValueInHash(woHash, "ISOVERDUE", isOverDue);
        putValueInHash(woHash, "IS_FR_OVERDUE", is_FR_OverDue);
        putValueInHash(woHash, "APPR_STATUS", approvalStatus);
        putValueInHash(woHash, "SERVICE", serviceName);
        putValueInHash(woHash, "HASPROBLEM", HASPROBLEM);
        putValueInHash(woHash, "HASCHANGE", HASCHANGE);
        putValueInHash(woHash, "HASCAUSEDBYCHANGE", HASCAUSEDBYCHANGE);
        // Change-module permissions are looked up only when the request is linked to a change in
        // either direction; WorkOrderUtil writes its results into the same Hashtable.
        if (HASCHANGE || HASCAUSEDBYCHANGE) {
            WorkOrderUtil.getInstance().getChangeModulePerm(woHash, arcWoId, HASCHANGE,  HASCAUSEDBYCHANGE, true);
        }
        putValueInHash(woHash, "HASPROJECT", HASPROJECT);
        putValueInHash(woHash, "HASDEPENDENCY", HASDEPENDENCY);  
        putValueInHash(woHash, "ISFCR", isFCR);

        // The close details apply only when the status name equals "closed", ignoring case; for
        // any other status none of the three close keys is added.
        if ("closed".equalsIgnoreCase(status)) {

            // Null, the literal text "null" and the empty string all count as missing. The
            // defaults also ensure a non-empty string for the substring calls two lines below.
            if (closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")) {
                closeAccepted = "No";
            }
            if (closeComment == null || closeComment.equals("null") || closeComment.equals("")) {
                closeComment = "N/A";
            }
            putValueInHash(woHash, "CLOSE_COMMENTS_ENABLED", WorkOrderUtil.getInstance().isCloseConfirmationEnabled());
            // Upper-cases the first character and lower-cases the rest: "yES" becomes "Yes", and
            // the default "No" stays "No".
            putValueInHash(woHash, "CLOSEACCEPTED", (closeAccepted.substring(0, 1).toUpperCase()).concat(closeAccepted.substring(1).toLowerCase()));
            putValueInHash(woHash, "CLOSE_COMMENTS", closeComment);
        }
        // The later steps run in a fixed order: recipient details first, then signoff details
        // (only when signoff is enabled), then the subclass hook. Because each writes into the
        // same Hashtable, a later step can replace a key set by an earlier one. The attribute is
        // published only after all of them.
        woHash = getArcRecipientDetails(woHash, arcWoId);
        if (ServiceDeskUtil.getInstance().isSignoffEnabled()) {
            woHash = WorkOrderUtil.getInstance().getSignoffDetails(woHash, arcWoId, true);
        }
        setAdditionalDetailsInRequest(woHash, arcDO);
        request.setAttribute("ArchiveWOProp", woHash);
        return result;
    }

    /**
     * Hook for a subclass to add more keys from the same archive DataObject before the Hashtable
     * is published; this version adds nothing. It is called even when the DataObject had no work
     * order row.
     */
    protected void setAdditionalDetailsInRequest(Hashtable woHash, DataObject arcDO) throws Exception {
    }

    /**
     * Returns whatever DBUtilities reads from the WORKORDERID column of the Arc_WorkOrder row
     * matched by WORKORDERID equal to id.
     */
    public Long getParentArchivedRequest(Long id) throws Exception {
        Long arcRequestId = null;
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_WorkOrder", c, "WORKORDERID");
        return arcRequestId;
    }
    
    /**
     * Stores the value only when it is non-null. Hashtable rejects null values, so this keeps the
     * puts from throwing, and any default set earlier stays in place.
     */
    private void putValueInHash (Hashtable woHash, String  key, Object value) throws Exception {
        if (value != null) {        
            woHash.put(key, value);
        }   
    }

    /**
     * Loads in two steps. The first query matches only when the work order has IS_CATALOG_TEMPLATE
     * true. For those, its template leads to a parent service and that service to the name of its
     * archive table. The detail-view query from SDArchiveQueryUtil is then built with that table
     * name, or with null for non-catalog requests or failed lookups, and run.
     */
    public DataObject getArchiveWorkOrder(Long id) throws Exception {
        String arcServiceTable = null;
        SelectQuery arcWO = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TEMPLATEID"));
        arcWO.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"));
        Criteria cr = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL));
        arcWO.setCriteria(cr);
        DataObject arcWODO = ResourcesUtil.getInstance().get(arcWO);
        if (arcWODO.containsTable("Arc_WorkOrder")) {
            Row r = arcWODO.getRow("Arc_WorkOrder");
            if (r != null) {
                // The try covers only the lookup from template to table. When that chain fails, a
                // warning is logged and the plain detail view is used instead of failing the whole
                // load.
                try {
                    Long templateId = (Long) r.get("TEMPLATEID");
                    Long parentService = ServiceTemplateUtil.getInstance().getParentService(templateId);
                    arcServiceTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(parentService);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to determine archive dynamic table due to "+e.getMessage());
                }
            }
        }
        SelectQuery sq = SDArchiveQueryUtil.getInstance().getDetailViewQuery(id, arcServiceTable);
        DataObject arcDO = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.FINE, "arcDO @ getArchiveWorkOrder : {0}", arcDO);
        
        
        return arcDO;
    }

    /**
     * Returns the archived notes of the work order as a TreeMap from NOTESID to Properties; the
     * CompareImpl comparator decides the map order, not the query's CREATEDTIME sort. With getAll
     * false, only rows with ISPUBLIC true are fetched. Each entry carries NOTESID, USERNAME,
     * NOTESDATE (the Long time as a decimal string), NOTESTEXT and ISPUBLIC (the Boolean's string
     * form). The map is empty when no rows match.
     */
    public TreeMap getNotes(Long woID, boolean getAll) throws Exception {

        TreeMap treeMap = new TreeMap(new CompareImpl());
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "UPDATEDBY"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESTEXT"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "UPDATEDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDBY"));
        SortColumn sc = new SortColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDTIME"), true);
		sq.addSortColumn(sc);

        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, QueryConstants.EQUAL);
        if (!getAll) {
            Criteria publicCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(publicCriteria);
        }
        sq.setCriteria(criteria);
        DataObject noteDO = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.FINE, " noteDO @ getNotes(...) : {0}", noteDO);
        if (!noteDO.isEmpty() && noteDO.containsTable("Arc_WorkOrder_Notes")) {
            StringUtil strUtil = new StringUtil();

            Iterator it = noteDO.getRows("Arc_WorkOrder_Notes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                logger.log(Level.FINE, " row " + row);
                // The shown time and author both prefer the update values and fall back to the
                // creation values, so an edited note shows its editor and its edit time.
                Long time = (Long) row.get("UPDATEDTIME");
                if(time == null )
                    time = (Long) row.get("CREATEDTIME");

                String notesText = (String) row.get("NOTESTEXT");
                String isPublic = row.get("ISPUBLIC").toString();
                Long userId = (Long) row.get("UPDATEDBY");
                if (userId == null)
                    userId = (Long) row.get("CREATEDBY");
                String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                // for highlighting user mentions
                if (notesText != null && !("").equals(notesText)) {
                    // User mentions are parsed only for non-empty text; null or "" text skips this
                    // call.
                    notesText = RequestNotesAPIUtil.getInstance().parseAndValidateUserMentions(notesText);
                }
                
                Properties prop = new Properties();
                prop.put("NOTESID", (Long) row.get("NOTESID"));
                prop.put("USERNAME", userName);
                prop.put("NOTESDATE", time.longValue() + "");
                // Newlines become <br> before image tokens are added, so line breaks show in HTML.
                // The tokens use the archive_note type and this note's id, which ties inline
                // images to this note.
                notesText = strUtil.replaceSomeString(notesText, "\n", "<br>");
                // Setting the images as token...
                 notesText= InlineImageUtil.getInstance().appendImageToken(notesText, "archive_note", (Long) row.get("NOTESID"));
                prop.put("NOTESTEXT",  notesText);
                prop.put("ISPUBLIC", isPublic);
                treeMap.put(row.get("NOTESID"), prop);
            }
            logger.log(Level.FINE, " treeMap " + treeMap);
        }
        return treeMap;
    }

    /**
     * Builds a table model of the charge rows for the archived work order, sorted by CHARGEID
     * ascending, with the technician's first name joined in from AaaUser. Each charge column gets
     * a display alias such as TimeSpent or TotalCharge. Any exception is printed and then rethrown
     * to the caller.
     */
    public CVTableModel getCostCVModel(Long woID) throws Exception {
        CVTableModel model = null;
        try {
            logger.log(Level.INFO, "CREATING COST CVTABLE INSTANCE FOR ARCHIVE WORKORDER : {0}", woID );
            Table tbl = Table.getTable("Arc_ChargesTable");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Column col = Column.getColumn("Arc_ChargesTable", "CHARGEID");
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);

            Range range = new Range(1, 0);
            sqi.setRange(range);

            String baseTblCol1[] = {"TECHNICIANID"};
            String refTblCol1[] = {"USER_ID"};
            // A left join keeps charges whose technician has no AaaUser row; for those rows
            // TechnicianName is null.
            Join join1 = new Join("Arc_ChargesTable", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);

            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "TechnicianName"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "CHARGEID", "Rcid"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TECHNICIANID", "TechnicianID"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TIMESPENT", "TimeSpent"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TOTAL_CHARGE", "TotalCharge"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "OTHER_CHARGE", "OtherCharge"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TS_STARTTIME", "StartTime"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TS_ENDTIME", "EndTime"));
            sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "DESCRIPTION", "Desc"));

            // A charge qualifies in either of two ways: it is linked to the work order directly
            // through Arc_WorkOrderToCharge, or it is linked to one of the work order's tasks
            // through Arc_TaskToCharge inner-joined to Arc_WO_ToTaskDetails. Both sub-selects
            // become IN filters on CHARGEID and are combined with OR further down.
            SelectQueryImpl dcSQL = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCharge"));
            dcSQL.addSelectColumn(Column.getColumn("Arc_WorkOrderToCharge", "CHARGEID"));
            dcSQL.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCharge", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DerivedColumn dc = new DerivedColumn("CHARGEID", dcSQL);
            Criteria crit = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"), dc, QueryConstants.IN);

            SelectQueryImpl dcSQL1 = new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
            dcSQL1.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));

            String baseTblCol2[] = {"TASKID"};
            String refTblCol2[] = {"TASKID"};
            Join join2 = new Join("Arc_TaskToCharge", "Arc_WO_ToTaskDetails", baseTblCol2, refTblCol2, Join.INNER_JOIN);

            dcSQL1.addJoin(join2);

            // check for MSP.
            ServiceDeskUtil.getInstance();
            // The MSP hook receives the query before its criteria are set. The setCriteria call
            // below replaces any criteria an override put on sqi, so only the joins and columns an
            // override adds remain.
            if (ServiceDeskUtil.isMSPLicense()) {
                sqi = addMSPWLContractJoin(sqi);
            }

            dcSQL1.setCriteria(new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), woID, QueryConstants.EQUAL));
            DerivedColumn dc1 = new DerivedColumn("CHARGEID", dcSQL1);
            Criteria crit1 = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"), dc1, QueryConstants.IN);
            sqi.setCriteria(crit.or(crit1));
            model = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sqi);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
             throw e;
        }
    }

    /**
     * Add SelectColumn to add the linking between charges and contract.
     */
    public SelectQueryImpl addMSPWLContractJoin(SelectQueryImpl sqi) throws Exception {
       // This version returns the query unchanged, so no contract columns are added unless a
       // subclass overrides the method.
       return sqi;
    }
    /**
     * Returns the resolution details of the archived request, or null when Arc_RequestResolution
     * has no row for it, even if a resolution file exists. The text comes from an HTML file on
     * disk when that can be read, and from the RESOLUTION column otherwise. Keys are RESOLUTION
     * and LASTUPDATEDTIME, plus RESOLVERID and RESOLVER when a technician row joins in. Any
     * exception is printed and rethrown.
     */
    public Hashtable getResolutionProp(Long woID) throws Exception {

        Hashtable resProp = null;
        // Starts true and is cleared only when reading the file throws, so it records whether the
        // file text can be used.
        Boolean movedToFile = true;
        StringBuilder resolution = null;
        FileInputStream ipStream = null;
        InputStreamReader resoReader = null;
        BufferedReader br = null;
        try {
            Table tbl = Table.getTable("Arc_RequestResolution");
            SelectQueryImpl sq = new SelectQueryImpl(tbl);
            Column col = Column.getColumn("Arc_RequestResolution", "REQUESTID");
            sq.addSelectColumn(col);
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "RESOLUTION"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "LASTUPDATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "TECHNICIANID"));

            String baseTblCol1[] = {"TECHNICIANID"};
            String refTblCol1[] = {"USER_ID"};
            Join join1 = new Join("Arc_RequestResolution", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sq.addJoin(join1);

            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria criteria = new Criteria(col, woID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject resDO = ResourcesUtil.getInstance().get(sq);
            try {
                String descFolder = SDArchiveUtil.getInstance().getDescFolder(woID);
                // The path is the root directory, then archive, arcResolution, the folder from
                // getDescFolder and <woID>.html. No separator is inserted between the root
                // directory string and "archive", so the root value must supply its own. For woID
                // 42 the file name is 42.html inside that folder.
                String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcResolution" + File.separator + descFolder + File.separator + woID.toString() + ".html";
                ipStream = new FileInputStream(new File(resoFile));
                resoReader = new InputStreamReader(ipStream, "UTF-8");
                br = new BufferedReader(resoReader);
                resolution = new StringBuilder();
                String resoLine = null;
                // readLine drops line terminators and none are added back, so the lines are joined
                // directly: a file with "<p>a</p>" and "<p>b</p>" on two lines reads as
                // "<p>a</p><p>b</p>".
                while ((resoLine = br.readLine()) != null) {
                    resolution.append(resoLine);
                }
                br.close();
            } catch (Exception e) {
                movedToFile = false;
            } finally {
                // Only the FileInputStream is closed here. It sits under the reader chain, and the
                // try block closes that chain itself when reading succeeds.
                if (ipStream != null) {
                    ipStream.close();
                }
            }
            if (!resDO.isEmpty() && resDO.containsTable("Arc_RequestResolution")) {
                resProp = new Hashtable();
                Row resRow = resDO.getRow("Arc_RequestResolution");
                if (movedToFile) {
                    
                    // Image tokens use the archive_request type and the request id. In this branch
                    // a null return is stored as "", while the database branch below stores its
                    // result as returned.
                    String reqResolution= InlineImageUtil.getInstance().appendImageToken(resolution.toString(), "archive_request", woID);
                    resProp.put("RESOLUTION", reqResolution == null ? "" : reqResolution);
                } else {
                    String reqResolution = InlineImageUtil.getInstance().appendImageToken((String) resRow.get("RESOLUTION"), "archive_request", woID);
                    resProp.put("RESOLUTION", reqResolution);
                }
                resProp.put("LASTUPDATEDTIME", resRow.get("LASTUPDATEDTIME"));

                // The technician keys are set only when the left join produced an AaaUser row.
                Row techRow = resDO.getRow("AaaUser");
                if (techRow != null) {
                    resProp.put("RESOLVERID", techRow.get("USER_ID"));
                    resProp.put("RESOLVER", techRow.get("FIRST_NAME"));
                }
            }
            return resProp;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loads every history entry of the archived work order with all its diff columns, sorted by
     * OPERATIONTIME ascending. The left join keeps history entries that have no diff rows.
     */
    public DataObject getHistory(Long id) throws Exception {

        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrderHistory"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistoryDiff", "*"));

        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL);

        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrderHistory", "OPERATIONTIME"), true));
        sqImpl.setCriteria(c);
        String[] baseColumns = {"HISTORYID"};
        String[] refColumns = {"HISTORYID"};
        Join j = new Join("Arc_WorkOrderHistory", "Arc_WorkOrderHistoryDiff", baseColumns, refColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j);

        DataObject arcHistoryDO = ResourcesUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "arcHistoryDO @ getHistory(...) : {0}", arcHistoryDO);
        
        return arcHistoryDO;
    }

    /**
     * Public entry point that passes both flags unchanged to getRepliesSentToRequester.
     */
    public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception {
        return getRepliesSentToRequester(woID, reqReplies, isTech);

    }

    /**
     * Returns the archived notifications of the work order as a TreeMap keyed by NOTIFICATIONDATE
     * and ordered by AlphabeticSortImpl. reqReplies limits the rows to the reply and forward
     * types; isTech false limits them to public ones. Each value holds NOTIFYID and USERID as
     * strings, plus USERNAME, NOTIFYPUBLIC, NOTIFICATIONTYPE and OLD_CONV_ID ("" when null).
     * HASATTACHMENTS is added only when an attachment row exists.
     */
    private TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, boolean isTech) throws Exception {

        TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONDATE"), true));
        // Attachments are joined on Arc_Notification's id. The left join keeps notifications that
        // have no attachments.
        sqlImpl.addJoin(new Join("Arc_Notification", "Arc_Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Attachments", "*"));
        Criteria crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
        if (reqReplies) {
            Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "reply", QueryConstants.EQUAL, false);
            Criteria c2 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "forward", QueryConstants.EQUAL, false);
            c1 = c1.or(c2);
            crit = crit.and(c1);
        }
        if (!isTech) {
            Criteria c3 = new Criteria(Column.getColumn("Arc_Notification", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
            crit = crit.and(c3);
        }
        sqlImpl.setCriteria(crit);
        DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
        logger.log(Level.INFO, "reqNotifyDO : {0}", reqNotifyDO);
        if (reqNotifyDO.containsTable("Arc_Notification")) {
            Iterator it = reqNotifyDO.getRows("Arc_Notification");
            while (it.hasNext()) {
                Row notifyRow = (Row) it.next();
                Long notifyID = (Long) notifyRow.get("NOTIFICATIONID");
                Long notifyTime = (Long) notifyRow.get("NOTIFICATIONDATE");
                Long senderID = (Long) notifyRow.get("SENDERID");
                Long oldConvId = (Long) notifyRow.get("OLD_CONV_ID");
                String notificationtype = (String) notifyRow.get("NOTIFICATIONTYPE");
                Hashtable hash = new Hashtable();
                hash.put("NOTIFYID", notifyID.toString());
                hash.put("USERID", senderID.toString());
                String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
                hash.put("USERNAME", userName);
                hash.put("NOTIFYPUBLIC", notifyRow.get("ISPUBLIC"));
                hash.put("NOTIFICATIONTYPE", notificationtype);
                hash.put("OLD_CONV_ID", oldConvId != null ? oldConvId.toString() : "");
                if (reqNotifyDO.containsTable("Arc_Notify_Attachments")) {
                    // Filters the attachment rows already fetched, in memory, by this
                    // notification's id. Only whether a row exists matters; the rows themselves
                    // are not copied.
                    if (reqNotifyDO.getRows("Arc_Notify_Attachments",new Criteria(Column.getColumn("Arc_Notify_Attachments", "NOTIFICATIONID"), notifyID, QueryConstants.EQUAL)).hasNext()) {
                         hash.put("HASATTACHMENTS", true);
                    }
                }
                // Entries are keyed by time. If the comparator rates two notification dates as
                // equal, the later row replaces the earlier one in the map.
                notificationMap.put(notifyTime, hash);
            }
            logger.log(Level.INFO, "notificationMap : {0}", notificationMap);
        }
        return notificationMap;

    }
    
    /**
     * Overload that passes reqReplies as false, so requester results are not limited to replies
     * and forwards.
     */
    public HashMap getRequestConversationDetails(String notificationID) throws Exception,UnauthorizedAccessException {
        return getRequestConversationDetails(notificationID, false);
    } 
    
    /**
     * Loads one archived notification with its recipients. Requesters see only public
     * notifications, and with reqReplies only reply or forward ones; other user types get no extra
     * filter. UnauthorizedAccessException is thrown when the filtered lookup finds no
     * Arc_Notify_WorkOrder row or checkUserAccessPersmission rejects the owning work order. The
     * result may hold TITLE, MESSAGEID, TOADDRESS, CCADDRESS, BCCADDRESS and CONATTDETAILS, each
     * only when present.
     */
    public HashMap getRequestConversationDetails(String notificationID, boolean reqReplies) throws Exception,UnauthorizedAccessException {
       
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));

        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        // Recipients are joined on the notification id, so one notification with several
        // recipients yields several recipient rows.
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notify_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Recipients", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), notificationID, QueryConstants.EQUAL);
         if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            c = c.and(new Criteria(Column.getColumn("Arc_Notification", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
            if(reqReplies) {
                 Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "reply", QueryConstants.EQUAL, false);
                 Criteria c2 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "forward", QueryConstants.EQUAL, false);
                 c1 = c1.or(c2);
                 c = c.and(c1);

            }
         }
        sqlImpl.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        HashMap hash = new HashMap();
        // TITLE and MESSAGEID are read before the access check, but the map is returned only after
        // that check passes.
        if (dobj.containsTable("Arc_Notification")) {
            hash.put("TITLE", (String) dobj.getFirstValue("Arc_Notification", "NOTIFICATIONTITLE"));
            hash.put("MESSAGEID", (String) dobj.getFirstValue("Arc_Notification", "MESSAGEID"));
        }
        Long workorderid = null;
        if (dobj.containsTable("Arc_Notify_WorkOrder")) {
            workorderid = (Long) dobj.getFirstValue("Arc_Notify_WorkOrder", "WORKORDERID");
            boolean canAccess = checkUserAccessPersmission(workorderid);
            if (!canAccess) {
                throw new UnauthorizedAccessException("User Does not have privellage");
            }
         
            if (dobj.containsTable("Arc_Notify_Recipients")) {
                Iterator it = dobj.getRows("Arc_Notify_Recipients");
                String toAddress = null;
                String ccAddress = null;
                String bccAddress = null;

                // Addresses are joined per type, in row order, with commas. Rows "TO a@x", "CC
                // b@x" and "TO c@x" give TOADDRESS "a@x,c@x" and CCADDRESS "b@x". Rows whose type
                // is null or anything else are ignored.
                while (it.hasNext()) {
                    Row row = ((Row) it.next());
                    String type = (String) row.get("TO_CC_BCC");
                    String mailID = (String) row.get("RECIPIENT_EMAIL");
                    if (type != null && type.equals("TO")) {
                        if (toAddress != null) {
                            toAddress += ("," + mailID);
                        } else {
                            toAddress = mailID;
                        }
                    } else if (type != null && type.equals("CC")) {
                        if (ccAddress != null) {
                            ccAddress += ("," + mailID);
                        } else {
                            ccAddress = mailID;
                        }
                    } else if (type != null && type.equals("BCC")) {
                        if (bccAddress != null) {
                            bccAddress += ("," + mailID);
                        } else {
                            bccAddress = mailID;
                        }
                    }
                }
                if (toAddress != null) {
                    hash.put("TOADDRESS", toAddress);
                }
                if (ccAddress != null) {
                    hash.put("CCADDRESS", ccAddress);
                }
                if (bccAddress != null) {
                    hash.put("BCCADDRESS", bccAddress);
                }
            }
            // The attachment details come from the API layer, addressed by the archive request
            // path and the notification id as passed in.
            String reqPath = "/archive_requests/"+workorderid+"/archive_notification";
            JSONArray attDetails = WorkOrderAPIUtil.getInstance().getEntityAttachments(reqPath, new JSONArray().put(new JSONObject().put("id", notificationID)));
            if (attDetails.length() > 0) {
                hash.put("CONATTDETAILS", attDetails);
            }
            return hash;
        }
        // Reached when no Arc_Notify_WorkOrder row matched. For requesters this includes
        // notifications filtered out as non-public, which are reported the same way as a failed
        // access check.
        throw new UnauthorizedAccessException("User Does not have privellage");
    }

    /**
     * Counts the archived requests tied to wsIdStr by running SDArchiveQueryUtil's query as a
     * table model and returning its total record count.
     */
    public Long getAssociatedArcRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = SDArchiveQueryUtil.getInstance().getWsArcRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }

    /**
     * Same counting method, using the query built for the given service.
     */
    public Long getAssociatedServiceArcRequestsCount(String service) throws Exception {
        SelectQuery qry = SDArchiveQueryUtil.getInstance().getServiceArcRequestSQ(service);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }
    
    /**
     * Stores a display string under the key: null becomes "N/A", and any other value its toString.
     * For DESCRIPTION, inline image tokens are added using the task id already stored under "ID".
     */
    private void setDataInTaskDetailsTable(Hashtable taskDetails, String key, Object value) throws Exception {
		String valueStr = "N/A";
		if (value != null) {
			valueStr = value.toString();
			// Setting the images as token in task description...
			if("DESCRIPTION".equals(key)){
                            // The Long cast expects "ID" to be present by now; getArcTaskDetail
                            // puts it just before DESCRIPTION for this reason.
                            valueStr = InlineImageUtil.getInstance().appendImageToken(valueStr, "archive_task", (Long) taskDetails.get("ID"));
			}	
		}
		taskDetails.put(key, valueStr);
	}
	/**
	 * Builds a Hashtable for one archived task: its basic fields, its owner, nested comments with
	 * replies, attachments from the list API, and history with per-field diffs. An empty Hashtable
	 * comes back when the task query finds nothing. UnauthorizedAccessException is thrown when the
	 * task's work order fails checkUserAccessPersmission, and that check runs before any field is
	 * filled. Times are formatted for the logged-in user, with "N/A" as the fallback.
	 */
	public Hashtable getArcTaskDetail(Long taskId, HttpServletRequest request) throws Exception {
		Hashtable taskDetails = new Hashtable();
		// The id -1 is used only to build the task view query; its criteria are then set to match
		// the given TASKID.
		Long dummyWOId = new Long("-1");
		SelectQuery sq = SDArchiveQueryUtil.getInstance().getTaskViewQuery(dummyWOId, true);
		Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject taskDO = DataAccessUtil.getInstance().get(sq);
		if(!taskDO.isEmpty()) {
			Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Criteria nullCriteria = null;
			Long workorderID = null;
			if(taskDO.containsTable("Arc_WO_ToTaskDetails")) {
				// The work order id serves both the access check and the attachment API path
				// further down.
				workorderID = (Long) taskDO.getValue("Arc_WO_ToTaskDetails", "WORKORDERID", nullCriteria);
				if (!checkUserAccessPersmission(workorderID)) {
					throw new UnauthorizedAccessException("User does not have privilege");
				}
				setDataInTaskDetailsTable(taskDetails, "WORKORDERID", workorderID);
			}
			if(taskDO.containsTable("Arc_TaskDetails")) {
				setDataInTaskDetailsTable(taskDetails, "TITLE", taskDO.getValue("Arc_TaskDetails", "TITLE", nullCriteria));
				// ID is stored as the raw Long rather than through setDataInTaskDetailsTable. It
				// must come before DESCRIPTION, because that call reads it for image tokens.
				taskDetails.put("ID", taskId);
				setDataInTaskDetailsTable(taskDetails, "DESCRIPTION", taskDO.getValue("Arc_TaskDetails", "DESCRIPTION", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "QUEUENAME", taskDO.getValue("Arc_TaskDetails", "QUEUENAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "STATUSNAME", taskDO.getValue("Arc_TaskDetails", "STATUSNAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "PRIORITYNAME", taskDO.getValue("Arc_TaskDetails", "PRIORITYNAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "TASKTYPENAME", taskDO.getValue("Arc_TaskDetails", "TASKTYPENAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "PER_OF_COMPLETION", taskDO.getValue("Arc_TaskDetails", "PER_OF_COMPLETION", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTDAYS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTDAYS", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTHOURS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTHOURS", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTMINUTES", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTMINUTES", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORT", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORT", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ADDTIONAL_COST", taskDO.getValue("Arc_TaskDetails", "ADDTIONAL_COST", nullCriteria));
				// The four times are formatted before being stored, so each value passed on is a
				// date string or "N/A".
				Long schStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDSTARTTIME", nullCriteria);
				Long schEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDENDTIME", nullCriteria);
				Long actStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALSTARTTIME", nullCriteria);
				Long actEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALENDTIME", nullCriteria);
				setDataInTaskDetailsTable(taskDetails, "SCHEDULEDSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schStartTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schEndTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ACTUALSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actStartTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ACTUALENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actEndTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ISOVERDUE", taskDO.getValue("Arc_TaskDetails", "ISOVERDUE", nullCriteria));
			}
			if(taskDO.containsTable("Arc_TaskComments")) {
				ArrayList commentsList = new ArrayList();
				// Top-level comments are rows with a null PARENTID. Each one's replies are rows
				// whose PARENTID equals its COMMENTID, so only one level of nesting is collected.
				// Each comment becomes [content, owner, time, replies] and each reply becomes
				// [content, owner, time].
				Criteria criteria = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID" ), null, QueryConstants.EQUAL);
				Iterator itr = taskDO.getRows("Arc_TaskComments",criteria);	
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					ArrayList comment = new ArrayList();
					Long commentId = (Long) row.get("COMMENTID");
					String commentContent = row.getString("COMMENT");
					// Setting the images as token...
					commentContent = InlineImageUtil.getInstance().appendImageToken(commentContent, "archive_task_comment", commentId);
					comment.add(commentContent);
					comment.add(CommonUtil.getInstance().getDispUserName((Long) row.get("COMMENTOWNER")));
					comment.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("CREATEDTIME"), "N/A"));
					Criteria commentcrit = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID"),commentId, QueryConstants.EQUAL);
					Iterator iter = taskDO.getRows("Arc_TaskComments",commentcrit);
					List replies =  new ArrayList();
					while(iter.hasNext()) {
						Row replyRow = (Row) iter.next();
						ArrayList reply = new ArrayList();
						Long replyID = (Long) replyRow.get("COMMENTID");
						String replyContent = replyRow.getString("COMMENT");
						//Setting the images as token...
						replyContent = InlineImageUtil.getInstance().appendImageToken(replyContent, "archive_task_comment", replyID);
						reply.add(replyContent);
						reply.add(CommonUtil.getInstance().getDispUserName((Long) replyRow.get("COMMENTOWNER")));
						reply.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) replyRow.get("CREATEDTIME"), "N/A"));
						replies.add(reply);
					}
					comment.add(replies);
					commentsList.add(comment);
				}
				taskDetails.put("Comments", commentsList);
			}
			
			// Attachments come from the list API for the archive task path, using the current
			// login id. Each becomes [id, name, key, attached-by name, attached-on display value,
			// content URL]. The Attachments key is added only when the list is non-empty.
			JSONArray attachments = SDPAPIUtil.invokeListAPICall("attachment", null, "/archive_requests/"+workorderID+"/archive_task/"+taskId+"/attachments", ServiceDeskUtil.getInstance().getLoginId(), false, false).er.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
			if(!attachments.isEmpty()) {
				ArrayList attachmentList = new ArrayList();
				for(int i = 0; i<attachments.length(); i++) {
					EntityBeanObject attachmentJSON = (EntityBeanObject) attachments.getJSONObject(i);
					ArrayList attachment = new ArrayList();
					attachment.add(attachmentJSON.getId());
					attachment.add(attachmentJSON.getString("name"));
					attachment.add(attachmentJSON.getString("key"));
					attachment.add(attachmentJSON.getJSONObject("attached_by").getString("name"));
					attachment.add(attachmentJSON.getJSONObject("attached_on").getString("display_value"));
					attachment.add(attachmentJSON.getString("content_url"));
					attachmentList.add(attachment);
				}
				taskDetails.put("Attachments", attachmentList);
			}
			// History is built only when both tables are present. Each entry is [HISTORYID, owner,
			// time, OPERATION, diffs]. Each diff is [HISTORYDIFFID, COLUMNNAME, PREV_VALUE,
			// CURRENT_VALUE, label], where the label is localized from the operation and column
			// name.
			if(taskDO.containsTable("Arc_TaskDetailsHistory") && taskDO.containsTable("Arc_TaskDetailsHistoryDiff")) {
				Iterator itr = taskDO.getRows("Arc_TaskDetailsHistory");
				ArrayList historyList = new ArrayList();
				SDResourceBundle bnd=new SDResourceBundle(request);
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					ArrayList historyDiff = new ArrayList();
					historyDiff.add(row.get( "HISTORYID" ));
					historyDiff.add(CommonUtil.getInstance().getDispUserName((Long)row.get("OPERATIONOWNERID")));
					historyDiff.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("OPERATIONTIME"), "N/A"));
					historyDiff.add(row.get("OPERATION"));
					Criteria crit =new Criteria(new Column("Arc_TaskDetailsHistoryDiff","HISTORYID"),row.get("HISTORYID"),QueryConstants.EQUAL);
					Iterator itr2=taskDO.getRows("Arc_TaskDetailsHistoryDiff",crit);
					ArrayList historyDiffList = new ArrayList();
					while(itr2.hasNext()) {
						Row row2 = (Row) itr2.next();
						ArrayList historyDiffListtemp = new ArrayList();
						historyDiffListtemp.add(row2.get("HISTORYDIFFID"));
						historyDiffListtemp.add(row2.get("COLUMNNAME"));
						historyDiffListtemp.add(  row2.get( "PREV_VALUE" ));
						historyDiffListtemp.add( row2.get( "CURRENT_VALUE" ));
						historyDiffListtemp.add(ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(row.get("OPERATION").toString(), row2.get("COLUMNNAME").toString(), null, bnd));
						historyDiffList.add(historyDiffListtemp);
					}
					historyDiff.add(historyDiffList);
					historyList.add(historyDiff);
				}
				taskDetails.put("History", historyList);
			}
			String ownerName = null;
			if(taskDO.containsTable("OwnerTable")) {
				ownerName = (String) taskDO.getValue("OwnerTable", "FIRST_NAME", nullCriteria);
			}
			// OWNERNAME is always set, as "N/A" when the owner alias table is absent.
			setDataInTaskDetailsTable(taskDetails, "OWNERNAME", ownerName);
		}
		return taskDetails;
	}

	/**
	 * Lists the approval levels of the archived request, sorted by level ascending. Each level is
	 * a Properties holding LEVEL_ID, NAME and STATUS, where the status id is mapped to a name.
	 * Returns null rather than an empty list when there are none.
	 */
	public ArrayList getApprovalsForArcRequest(Long arcRequestId, HttpServletRequest request) throws Exception {
		ArrayList approvalsList = null;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Request_ApprovalLevel"));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Request_ApprovalLevel", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_Request_ApprovalLevel", "EntityID"), arcRequestId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        SortColumn sort = new SortColumn("Arc_Request_ApprovalLevel","level",true);
        sqlImpl.addSortColumn(sort);		
		DataObject approvalsDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (!approvalsDO.isEmpty() && approvalsDO.containsTable("Arc_Request_ApprovalLevel")) {
			approvalsList = new ArrayList();
			Iterator approvalRows = approvalsDO.getRows("Arc_Request_ApprovalLevel");
			while(approvalRows.hasNext()) {
				Row approvalRow = (Row) approvalRows.next();
				Properties approvalProp = new Properties();
				String levelIdStr = approvalRow.get("LevelID").toString();
				String levelName = approvalRow.getString("name");
				Long status = approvalRow.getLong("status_id");
				approvalProp.setProperty("LEVEL_ID", levelIdStr);
				approvalProp.setProperty("NAME", levelName);
				approvalProp.setProperty("STATUS", MultiLevelApprovalUtil.getApprStatusName(status,null));
				approvalsList.add(approvalProp);
			}
		}
		else{
			logger.log(Level.INFO, "Approvals List is empty");
		}
		return approvalsList;
	}
		
	/**
	 * Lists the approver entries of one approval level as Properties; returns null rather than an
	 * empty list when there are none.
	 */
	public ArrayList getDetailsForApproval(Long approvalLevelId, HttpServletRequest request) throws Exception {
		ArrayList detailsList = null;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sqlImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
		DataObject detailsDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (!detailsDO.isEmpty() && detailsDO.containsTable("ApprovalDetails")) {
			Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			detailsList = new ArrayList();
			Iterator detailRows = detailsDO.getRows("ApprovalDetails");
			while (detailRows.hasNext()) {
				Row detailRow = (Row) detailRows.next();
				Properties detailProp = new Properties();
				String email = detailRow.getString("EMAIL");
				Long status = detailRow.getLong("STATUSID");
				String comments = detailRow.getString("COMMENTS");
				Long actionDate = detailRow.getLong("ACTION_DATE");
				Long sentTime = detailRow.getLong("sent_time");
				Long approverId = null;
				// An on-behalf-of approver takes precedence over the assigned approver.
				if (detailRow.getLong("OBO_APPROVERID") != null) {
					approverId = detailRow.getLong("OBO_APPROVERID");
				} else {
					approverId = detailRow.getLong("APPROVERID");
				}
				// The email falls back in this order: the stored EMAIL, the approver's email, the
				// approver's user name, then, when there is no approver, the name of role
				// ORG_ROLEID. For example, a row with no EMAIL whose approver has no email shows
				// that approver's user name.
				if (email == null) {
					if (approverId != null) {
						email = (ServiceDeskUtil.getInstance().getUserEMailID(approverId) != null) ? ServiceDeskUtil.getInstance().getUserEMailID(approverId) : ServiceDeskUtil.getInstance().getUserName(approverId);
					} else {
						email = (String) RoleUtils.getInstance().getAllRoleIDVsNameMap().get(detailRow.getLong("ORG_ROLEID"));
					}
				}
				// EMAIL, STATUS, COMMENTS and ACTION_DATE are added only when present. SENT_TIME
				// is always set, because getTimeAsString receives "N/A" as the fallback for a null
				// time.
				if (email != null) {
					detailProp.setProperty("EMAIL", email);
				}
				if (status != null) {
					detailProp.setProperty("STATUS", MultiLevelApprovalUtil.getApprStatusName(status,null));
				}
				if (comments != null) {
					detailProp.setProperty("COMMENTS", comments);
				}
				if (actionDate != null) {
					String actionDateStr = ServiceDeskUtil.getTimeAsString(loggedInUser, actionDate, "N/A");
					detailProp.setProperty("ACTION_DATE", actionDateStr);
				}
				String sentTimeStr = ServiceDeskUtil.getTimeAsString(loggedInUser, sentTime, "N/A");
				detailProp.setProperty("SENT_TIME", sentTimeStr);
				detailsList.add(detailProp);
			}
		}
		else {
			logger.log(Level.INFO, "Approvals List is empty");
		}
		return detailsList;

	}

	/**
	 * To get Previous values for Archive History. If any type of Request Conversations(like Replies, Forwards,CC Addition/Removal,Conversations Added From Task)
	 * @param convHistoryID
	 * @return
	 * @throws Exception
	 */
	public String getArchiveHistoryPreviousValue(Long convHistoryID) throws Exception {
		// Reads PREV_VALUE from the diff row matched by the given history id, through
		// DBUtilities.getResultObject.
		return (String) DBUtilities.getInstance().getResultObject("Arc_WorkOrderHistoryDiff", new Criteria(Column.getColumn("Arc_WorkOrderHistoryDiff", "HISTORYID"), convHistoryID, QueryConstants.EQUAL), "PREV_VALUE");
	}
    /**
     * To get the Archive Request id of Merged Archive Request
     * @param id
     * @return arcRequestId
     * @throws Exception
     */
    public Long getMergedArchivedRequest(Long id) throws Exception {
        // Returns the WORKORDERID of the Arc_Notify_WorkOrder row whose CHILD_WOID equals id, as
        // read by DBUtilities.getResultObject.
        Long arcRequestId = null;
        Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "CHILD_WOID"), id, QueryConstants.EQUAL);
        arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_Notify_WorkOrder", c, "WORKORDERID");
        return arcRequestId;
    }

    /**
     * To get the RecipientDeails of Archive Request 
     * @param arcwoRecipientHash
     * @param arcwoID
     * @return
     * @throws Exception
     */
    public Hashtable getArcRecipientDetails(Hashtable arcwoRecipientHash, Long arcwoID) throws Exception {
        // Adds the work order's stored TO, CC and BCC recipients to the given Hashtable,
        // comma-joined in row order, and returns that same instance. A key is written only when at
        // least one address of its type exists, and writing it replaces any earlier value under
        // that key.
        Criteria critArcWO = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), arcwoID, QueryConstants.EQUAL);
        SelectQueryImpl arcwoSQImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        Join arcwoRecipiJoin = new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        arcwoSQImpl.addJoin(arcwoRecipiJoin);
        arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Recipients", "*"));
        arcwoSQImpl.setCriteria(critArcWO);
        DataObject arcwoRecipientDO = DataAccessUtil.getInstance().get(arcwoSQImpl);
        if (arcwoRecipientDO.containsTable("Arc_WorkOrder_Recipients") ) {
            Iterator arcrecipIterator = arcwoRecipientDO.getRows("Arc_WorkOrder_Recipients");
            String toAddress = null;
            String ccAddress = null;
            String bccAddress = null;
            while (arcrecipIterator.hasNext()) {
                Row arcrecipientRow = (Row) arcrecipIterator.next();
                String arcrecipientType = (String) arcrecipientRow.get("TO_CC_BCC");
                String arcrecipientmailID = (String) arcrecipientRow.get("RECIPIENT_EMAIL");
                if (arcrecipientType != null && arcrecipientType.equals("TO")) {
                    if (toAddress != null) {
                        toAddress += ("," + arcrecipientmailID);
                    } else {
                        toAddress = arcrecipientmailID;
                    }
                } else if (arcrecipientType != null && arcrecipientType.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress += ("," + arcrecipientmailID);
                    } else {
                        ccAddress = arcrecipientmailID;
                    }
                } else if (arcrecipientType != null && arcrecipientType.equals("BCC")) {
                    if (bccAddress != null) {
                        bccAddress += ("," + arcrecipientmailID);
                    } else {
                        bccAddress = arcrecipientmailID;
                    }
                }
            }
            if (toAddress != null) {
                arcwoRecipientHash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                arcwoRecipientHash.put("CCADDRESS", ccAddress);
            }
            if (bccAddress != null) {
                arcwoRecipientHash.put("BCCADDRESS", bccAddress);
            }
        }
        return arcwoRecipientHash;
    } 
    
    /**
     * Adds the VIP flag only when the current user type is exactly "Technician" and the flag is
     * non-null.
     */
    private void checkAndAddIsVip(Hashtable woHash, String key, Boolean value) throws Exception {
        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            if (value != null) {
                woHash.put(key, value);
            }
        }
    }
    
    /**
     * Access is granted exactly when the archive detail load returns an Arc_WorkOrder row. Any
     * exception during the load is printed and treated as no access, so callers get false rather
     * than an error.
     */
    public boolean checkUserAccessPersmission(Long arcWoId) throws Exception {
        boolean canAccess = false;
        try {
            DataObject archiveWODO = getArchiveWorkOrder(arcWoId);
            if (!archiveWODO.isEmpty() && archiveWODO.containsTable("Arc_WorkOrder")) {
                canAccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canAccess;
    }
    
        /**
     * To get the Notification Recipient Deails of Archive Notification / Conversation
     * @param id
     * @param isConversation
     * @return
     * @throws Exception
     */
    public Hashtable getArcNotificationRecipientDetails(Long id, boolean isConversation) throws Exception {
        // Collects the TO and CC recipients of one archived notification or conversation; the flag
        // chooses the recipient table and its key column. Rows of type BCC or any other type are
        // skipped, and an empty Hashtable is returned when nothing matches.
        Hashtable RecipientHash = new Hashtable();
        String tableName = isConversation ? "Arc_Conv_Recipients" : "Arc_Notify_Recipients";
        String columnName = isConversation ? "CONVERSATIONID" : "NOTIFICATIONID";
        Criteria critArcWO = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
        SelectQueryImpl arNotifSQImpl = new SelectQueryImpl(Table.getTable(tableName));
        arNotifSQImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        arNotifSQImpl.setCriteria(critArcWO);
        DataObject arcNotifRecipientDO = DataAccessUtil.getInstance().get(arNotifSQImpl);
        if (arcNotifRecipientDO.containsTable(tableName)) {
            Iterator arcrecipIterator = arcNotifRecipientDO.getRows(tableName);
            String toAddress = null;
            String ccAddress = null;
            while (arcrecipIterator.hasNext()) {
                Row arcrecipientRow = (Row) arcrecipIterator.next();
                String arcrecipientType = (String) arcrecipientRow.get("TO_CC_BCC");
                String arcrecipientmailID = (String) arcrecipientRow.get("RECIPIENT_EMAIL");
                if (arcrecipientType != null && arcrecipientType.equals("TO")) {
                    if (toAddress != null) {
                        toAddress += ("," + arcrecipientmailID);
                    } else {
                        toAddress = arcrecipientmailID;
                    }
                } else if (arcrecipientType != null && arcrecipientType.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress += ("," + arcrecipientmailID);
                    } else {
                        ccAddress = arcrecipientmailID;
                    }
                }
            }
            if (toAddress != null) {
                RecipientHash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                RecipientHash.put("CCADDRESS", ccAddress);
            }
        }
        return RecipientHash;
    }

}
