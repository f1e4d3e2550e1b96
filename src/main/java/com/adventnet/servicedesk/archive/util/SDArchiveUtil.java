/*
 * Runs scheduled deletion and archiving of service desk requests. runWorkOrderArchive pages
 * through matching request ids 1000 at a time and drops those excluded by To/Cc recipient rules.
 * It then either deletes them through the v3 API or hands segments to archiveAndRemoveData inside
 * SDTxHandler transactions. That method copies rows into Arc_ tables as SDPArchive.xml and an
 * optional dynamic XML describe, writes contents to HTML files, decrements CMDB counts, then
 * deletes active rows and content attachments. Singleton fields carry state between steps:
 * runWorkOrderArchive must load tablesList and emailFilterDataObj before lookups and filtering,
 * and xmlDocument and subArray hold the run's configuration and current segment.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles the Archiving process.
 */
public class SDArchiveUtil {

    /**
     * Single shared instance, created lazily by getInstance; the segment size, time limit and
     * folder paths it holds are read only once, when it is created, so later GlobalConfig changes
     * do not reach it.
     */
    public static SDArchiveUtil sdArchiveUtilObj = null;
    public Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());

    /**
     * Maximum number of ids handled together, both as one archive segment and as one IN criteria
     * chunk when copying rows; defaults to 100 and is replaced only by a positive GlobalConfig
     * value.
     */
    int segmentationMaxCount = 100;
    /**
     * Hours a scheduled run may spend before its loops stop; defaults to 5. A negative value turns
     * the limit off, because every time check first requires archiveTimeLimitHrs >= 0, while zero
     * stops each loop after its first pass since any elapsed time is at least zero hours.
     */
    int archiveTimeLimitHrs = 5;

    /**
     * Archive_Exceptions rows holding the To/Cc recipient rules of the current phase; reloaded
     * before the deletion phase and again before the archive phase, and read by
     * handleToCcException, which cannot run while this is still null.
     */
    private DataObject emailFilterDataObj = null;
    /**
     * HTML output folders under the archive root, set once in getInstance; descriptions,
     * resolutions and notification bodies are written into id-range subfolders of these.
     */
    private String baseDirForDesc = null;
    private String baseDirForReso = null;
    private String baseDirForNotification = null;
    private String baseDirForConversation = null;
    private String baseDirForAttachment = null;
    /**
     * Names of every table known to the metadata, rebuilt at the start of each
     * runWorkOrderArchive; getIdArrayForCriteria returns null for any criteria table missing from
     * it.
     */
    private ArrayList tablesList = new ArrayList();

    /**
     * Archive configuration for the current run: SDPArchive.xml with the dynamic archiveTable
     * elements appended. It is reparsed every run, so appended nodes never pile up across runs.
     */
    Document xmlDocument;
    /**
     * Current segment of request ids. It is a field rather than a local because the loop reassigns
     * it and the anonymous transaction class can only capture effectively final locals.
     */
    Long[] subArray;
    private static final String COMMA = ",";
    private static final String DOT   = ".";

    /**
     * Maps each archived image table to the MODULE value written into MediaDetails for its images;
     * containsKey on this map also decides whether a target table gets image handling after its
     * rows are inserted.
     */
    private static Map<String, String> imageTableEntityMap = new HashMap<String, String>();
    static{
        imageTableEntityMap.put("Arc_WorkOrderImages", "archive_request");
        imageTableEntityMap.put("Arc_NotesImages", "archive_note");
        imageTableEntityMap.put("Arc_TaskImages", "archive_task");
        imageTableEntityMap.put("Arc_ChargesImages", "archive_worklog");
        imageTableEntityMap.put("Arc_CommentImages", "archive_task_comment");
        imageTableEntityMap.put("Arc_NotificationImages", "archive_notification");
    }
    
    /**
     * Page size for the id queries of both phases; a page that comes back shorter than this is
     * treated as the last one.
     */
    private static final int WO_GROUP_COUNT = 1000;

    /**
     * Constructor for Class SDArchiveUtil.
     * @throws Exception
     */
    private SDArchiveUtil() throws Exception {
    }

    /**
     * This method used to get the instance of the SDArchiveUtil class.
     * @return SDArchiveUtil instance.
     * @throws Exception
     */
    public static SDArchiveUtil getInstance() throws Exception {
        // Creates and configures the instance only on the first call: segment size and time limit
        // are read from GlobalConfig, and the folder paths are built from SDDataManager's root
        // directory with "archive" appended directly to it.
        if (sdArchiveUtilObj == null) {
            sdArchiveUtilObj = new SDArchiveUtil();
            // Both setters log and keep their defaults on any error, so creating the instance does
            // not fail on a bad configuration value.
            sdArchiveUtilObj.setSegmentationMaxCount();
            sdArchiveUtilObj.setArchiveTimeLimit();

            String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
            sdArchiveUtilObj.baseDirForAttachment = rootDir + File.separator + "fileAttachments";
            sdArchiveUtilObj.baseDirForDesc = rootDir + File.separator + "arcDescription";
            sdArchiveUtilObj.baseDirForReso = rootDir + File.separator + "arcResolution";
            sdArchiveUtilObj.baseDirForNotification = rootDir + File.separator + "arcNotification";
        }
        return sdArchiveUtilObj;
    }

    /**
     * This method used to set the maximum number of records handled in one archiving segment.
     * @throws Exception
     */
    private void setSegmentationMaxCount() throws Exception {
        try {
            // The segment size row is fetched with ResourcesUtil.get, not from the global config
            // cache that setArchiveTimeLimit reads.
            Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveMaxCountParameter, QueryConstants.EQUAL);
            c = c.and(c1);

            DataObject dataObj = ResourcesUtil.getInstance().get("GlobalConfig", c);
            if (!dataObj.isEmpty()) {
                String valueStr = (String) dataObj.getValue("GlobalConfig", "PARAMVALUE", c);
                logger.log(Level.FINE, "valueStr @ setSegmentationMaxCount() ==> {0}", valueStr);

                if (valueStr != null) {
                    // A non-numeric value throws here and is caught below, and zero or negative
                    // counts are ignored, so the default of 100 stays in both cases.
                    int count = Integer.parseInt(valueStr);
                    if (count > 0) {
                        this.segmentationMaxCount = count;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ setSegmentationMaxCount()");
            e.printStackTrace();
        }

        logger.log(Level.INFO, "segmentationMaxCount Value after setSegmentationMaxCount() ==> {0}", this.segmentationMaxCount);
    }

    /**
     * This method used to set the bulk archiving time limit which will stop the archive scheduler after limit.
     * @throws Exception
     */
    private void setArchiveTimeLimit() throws Exception {
        try {
            // Reads the cached GlobalConfig rows; when the time limit row is missing, its value is
            // null or it cannot be parsed, the default of 5 hours stays.
            DataObject dataObj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!dataObj.isEmpty()) {
                Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), SDArchiveConfigUtil.archiveCategory, QueryConstants.EQUAL);
                Criteria c1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), SDArchiveConfigUtil.archiveTimeLimitParameter, QueryConstants.EQUAL);
                c = c.and(c1);

                Row row = dataObj.getRow("GlobalConfig", c);
                if (row != null) {
                    String valueStr = (String) row.get("PARAMVALUE");
                    logger.log(Level.FINE, "valueStr @ setArchiveTimeLimit() ==> {0}", valueStr);

                    if (valueStr != null) {
                        // Values above 12 are reset to 5, e.g. 20 becomes 5 while 12 stays 12;
                        // negative values are kept as they are and switch the time checks off.
                        this.archiveTimeLimitHrs = Integer.parseInt(valueStr);
                        if(this.archiveTimeLimitHrs > 12){
                            this.archiveTimeLimitHrs = 5;
                            logger.log(Level.INFO, "RESET archiveTimeLimitHrs=5. DB Value {0} > 12  ==> {0}", valueStr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ setArchiveTimeLimit()");
            e.printStackTrace();
        }

        logger.log(Level.INFO, "archiveTimeLimitHrs Value @ setArchiveTimeLimit() ==> {0}", this.archiveTimeLimitHrs);
    }

    /**
     * This method used to archive workOrders using selectQuery in SDArchiveConfigUtil class.
     * @throws Exception
     */
    public void runWorkOrderArchive() throws Exception {
        try
        {
            // Scheduling is held back while either request conversation job has an IS_COMPLETED
            // row of "false"; rows with any other value, or no rows at all, let the run continue.
            ArrayList<String> categories = new ArrayList<String>();
            categories.add("Request_Conversation_Data_Deletion");
            categories.add("Request_Conversation_Migration");
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), categories.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", QueryConstants.EQUAL));
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
            if (dob.containsTable("GlobalConfig")) 
            { 
                Iterator itr = dob.getRows("GlobalConfig");
                while (itr.hasNext()) 
                { 
                    Row row = (Row) itr.next();
                    String value = row.getString("PARAMVALUE");
                    if ("false".equals(value)) 
                    { 
                        logger.log(Level.INFO, "Archive schedule will not happen till conversation migration/old data deletion gets completed");
                        // On this skip the last archive time is still saved and an Info entry is
                        // written to the archive log, then the run returns before any deletion or
                        // archiving.
                        long currentTime = System.currentTimeMillis();
                        SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
                        String logMessage = "Scheduled Data Archiving/Deletion skipped till request conversation migration/old data deletion gets completed.";

                        addArchiveLog(null, logMessage, "", "Info", "");
                        return;
                    }
                }
            }
        } 
        catch (Exception e)
        {
            // A failure while checking the migration flags also ends the run, without saving the
            // time or writing a log entry.
            logger.log(Level.INFO, "Exception while checking for request conversation migration details");
            e.printStackTrace();
            return;
        }

        GlobalConfigUtil globalConfigInstance = GlobalConfigUtil.getInstance();

        // Rebuilt on every run so getIdArrayForCriteria sees the current table definitions; names
        // are trimmed before being stored and compared.
        tablesList = new ArrayList();
        List tableDefinitionList = MetaDataUtil.getTableDefinitions();
        for (int i = 0; i < tableDefinitionList.size(); i++) {
            TableDefinition tD = (TableDefinition) tableDefinitionList.get(i);
            tablesList.add(tD.getTableName().trim());
        }

        Long ownerId = null;
        String logType = "Info";
        String logAction = null;
        String probCause = null;
        try {
            // Both phases measure their time limit from this single start time, so time spent
            // deleting counts against the archive phase too.
            long startTime = System.currentTimeMillis();

            // To/Cc recipient rules are shared by both phases; each phase ANDs its own
            // EXCEPTION_TYPE before loading them into emailFilterDataObj.
            Criteria c1 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL", QueryConstants.EQUAL);
            Criteria c2 = new Criteria(new Column("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL", QueryConstants.EQUAL);
            Criteria c = c1.or(c2);

            ///////////////////////////////////////// ArchiveDelete Scheduling Start ///////////////////////////////////////////////////////////////////////////////////

            String isDeletionEnabled = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.scheduleDeletionParameter, SDArchiveConfigUtil.deletionCategory);

            // Deletion runs only when the flag is exactly "true" and the date, duration and status
            // settings all exist; the settings themselves are only checked for presence here, the
            // query comes from SDArchiveConfigUtil.
            if (isDeletionEnabled != null && isDeletionEnabled.equals("true")) {

                String logMessageForDel = "Scheduled Data Deletion started.";
                addArchiveLog(ownerId, logMessageForDel, probCause, logType, logAction);

                String dateCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.dateParameter, SDArchiveConfigUtil.deletionCategory);
                String durationCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.durationParameter, SDArchiveConfigUtil.deletionCategory);
                String statusCriteriaStr = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.statusParameter, SDArchiveConfigUtil.deletionCategory);

                if( (dateCriteriaStr != null) && (durationCriteriaStr != null) && (statusCriteriaStr != null) ){
                SelectQuery sql = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.deletionExceptionType, false);

                Criteria typeCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.deletionExceptionType, QueryConstants.EQUAL);
                this.emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));

                // The transient object marks each API delete as an internal scheduled direct
                // delete; the same map goes with every delete call of this pass.
                HashMap transObj = new HashMap();
                WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
                woTransObj.setIsInternalScheduleDirectDelete(true);
                transObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

                // All deletes of both passes are issued as the system user.
                Long userId = ServiceDeskUtil.getInstance().getSystemUser();
                boolean loopArchive = true;
                boolean isTimeOut = false;
                // rangeStart stays 1: deleted requests drop out of the query, so each next page
                // starts after only those that failed, counted in catchCount. Example: a page of
                // 1000 with 3 failures makes the next page Range(4, 1000).
                int rangeStart = 1;
                int rangeRowsCount = SDArchiveUtil.WO_GROUP_COUNT;
                int catchCount = 0;
                APIRequest apiRequest = null;
                logger.log(Level.INFO, "Scheduled Active request deletion started");
                while (loopArchive && !isTimeOut){
                    Range range = new Range((rangeStart + catchCount), (rangeRowsCount));
                    sql.setRange(range);
                    
                    // Ids come from the WorkOrder rows of the ranged deletion query and are then
                    // thinned by the deletion-type To/Cc rules.
                    Long[] delWOIdsBeforeTOCC = getWorkOrderId(sql);
                    Long[] delWOIds = handleToCcException(delWOIdsBeforeTOCC, false);
                    Long[] catchedWOIds = null;
                    // A null or short page is the last one; it is still processed before the loop
                    // ends.
                    if (delWOIds == null || ((delWOIds != null) && (delWOIds.length < rangeRowsCount))) {
                        loopArchive = false; 
                    }

                    if (delWOIds != null && delWOIds.length > 0) {
                        logger.log(Level.INFO, "Ids taken for request deletion {0} ", delWOIds);
                        // Sized as the cumulative catchCount plus this page's length, so
                        // catchCount can keep serving as the index without running past the end.
                        catchedWOIds = new Long[catchCount + delWOIds.length];
                        for (Long delWOId : delWOIds) {
                            
                            // The isDeleted update through ZRMEFrameWorkHandler is sent before the
                            // delete call, whatever that call's result turns out to be.
                            ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request","isDeleted",
                                                      	"false","true","RequestID",delWOId.toString());
                            apiRequest = SDPAPIUtil.invokeAPICall("request", delWOId, EntityOperation.DELETE, null, null, null, true, userId, false, transObj);
                            // Any final status other than SUCCESS counts as a failure; such an id
                            // stays in the query's results and shifts later pages by one.
                            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                catchedWOIds[catchCount++] = delWOId;
                            }
                        }
                    }

                    // Elapsed milliseconds are cast to int and divided down to whole hours, so 5 h
                    // 59 min counts as 5 and a 5-hour limit is reached only at the sixth hour mark
                    // of elapsed time, e.g. 6 h 0 min.
                    if (this.archiveTimeLimitHrs >= 0) {
                        long currentTime = System.currentTimeMillis();
                        int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);

                        if (timeTakenInHrs >= this.archiveTimeLimitHrs) {
                            isTimeOut = true;
                            logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] { this.archiveTimeLimitHrs, timeTakenInHrs });
                        }
                    }
                    if(catchedWOIds != null){
                    	logger.log(Level.INFO, "{0} catched while deleting active requests", catchedWOIds);
                    } 
                }
                logger.log(Level.INFO, "Active requests Deleted successfully @runWorkOrderArchive ");
                
                // The archived-request pass reuses the page size and rangeStart of 1, with the
                // loop flags and failure count reset.
                loopArchive = true;
                isTimeOut = false;
                catchCount = 0;
                logger.log(Level.INFO, "Scheduled Archive requests deletion started");
                // The archived-request query is a stored select query whose id is kept in
                // GlobalConfig; without that id this pass is skipped and only logged.
                String queryId = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.archiveRequestDeletionSQID, SDArchiveConfigUtil.deletionCategory);
                if(queryId != null ){
                	SelectQuery archiveDelSql = QueryUtil.getSelectQuery(Long.parseLong(queryId));
                	logger.log(Level.INFO, "Select Query taken for archive request deletion : {0}", RelationalAPI.getInstance().getSelectSQL(archiveDelSql));
                	while (loopArchive && !isTimeOut){
                        Range range = new Range((rangeStart + catchCount), (rangeRowsCount));
                        archiveDelSql.setRange(range);
                        // Ids come from Arc_WorkOrder, and the To/Cc filter is run against the
                        // archive recipient and request tables.
                        Long[] arcWOIDsBeforeTOCC = getArchiveWorkorderIDs(archiveDelSql);
                        Long[] arcWOIDs =  handleToCcException(arcWOIDsBeforeTOCC, true);
                        Long[] archiveCatchedWOIDs = null;
                        if (arcWOIDs == null || ((arcWOIDs != null) && (arcWOIDs.length < rangeRowsCount))) {
                            loopArchive = false; 
                        }

                        if (arcWOIDs != null && arcWOIDs.length > 0) {
                        	// Collects the successfully deleted ids as a comma-terminated list,
                        	// e.g. "12,15,", written as one archive log entry per page.
                        	String deletedArchiveIds = "";
                            logger.log(Level.INFO, "Ids taken for archive request deletion : {0} ", arcWOIDs);
                            archiveCatchedWOIDs = new Long[catchCount + arcWOIDs.length];
                            for (long arcWOId : arcWOIDs) {
                                // Archived requests are deleted through the archive_request
                                // entity, without a transient object.
                                apiRequest = SDPAPIUtil.invokeAPICall("archive_request", arcWOId, EntityOperation.DELETE, null, null, null, true, userId, false, null);
                                if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                    archiveCatchedWOIDs[catchCount++] = arcWOId;
                                }else{
                                	deletedArchiveIds = deletedArchiveIds + arcWOId + COMMA;
                                }
                            }
                            addArchiveLog(ownerId, "Deleted Archived Requests : " + deletedArchiveIds, probCause, "Info", "Delete");
                        }

                        if (this.archiveTimeLimitHrs >= 0) {
                            long currentTime = System.currentTimeMillis();
                            int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);

                            if (timeTakenInHrs >= this.archiveTimeLimitHrs) {
                                isTimeOut = true;
                                logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] { this.archiveTimeLimitHrs, timeTakenInHrs });
                            }
                        }
                        if(archiveCatchedWOIDs != null){
                        	logger.log(Level.INFO, "{0} catched while deleting archive requests", archiveCatchedWOIDs);
                        }
                    }
                	logger.log(Level.INFO, "Scheduled archive requests deletion completed");	
                }else{
                	logger.log(Level.INFO, "Select query for active requests deletion is null" );
                } 
               }
            }

            ///////////////////////////////////////// ArchiveDelete Scheduling End ///////////////////////////////////////////////////////////////////////////////////

            ///////////////////////////////////////// ArchiveExec Scheduling Start ///////////////////////////////////////////////////////////////////////////////////

            String isArchive = globalConfigInstance.getGlobalConfigValue(SDArchiveConfigUtil.scheduleArchiveParameter, SDArchiveConfigUtil.archiveCategory);

            // Archiving runs only when its flag is exactly "true"; unlike deletion, it needs no
            // other settings to be present.
            if (isArchive != null && isArchive.equals("true")) {

                String logMessageForArchive = "Scheduled Data Archiving started.";
                addArchiveLog(ownerId, logMessageForArchive, probCause, logType, logAction);
                
                // The archive rule query and the archive-type To/Cc rules replace those used by
                // the deletion phase.
                SelectQuery archiveRuleQuery = SDArchiveConfigUtil.getInstance().getSchedulingSelectQueryForRequests(SDArchiveConfigUtil.archiveExceptionType, false);

                Criteria typeCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), SDArchiveConfigUtil.archiveExceptionType, QueryConstants.EQUAL);
                this.emailFilterDataObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));

                int rangeStart = 1;
                int rangeRowsCount = SDArchiveUtil.WO_GROUP_COUNT;
                boolean loopArchive = true;
                boolean isTimeOut = false;
                // The static configuration is parsed here; archiveTable elements of the dynamic
                // file are appended after it, so moveDataToArchiveTables processes them after the
                // static tables.
                this.xmlDocument = getDocument();

                Document dynamicXmlDocument = getDynamicXmlDocument();

                if(dynamicXmlDocument != null)
                {
                	// Copies are imported with all their descendants into the first SDPArchive
                	// element; a null dynamic document, from a missing or unreadable file, leaves
                	// the static configuration as it is.
                	Node parent = this.xmlDocument.getElementsByTagName("SDPArchive").item(0);
                	NodeList nodes = dynamicXmlDocument.getElementsByTagName("archiveTable");
                	for (int nodeIndex=0; nodeIndex<nodes.getLength(); nodeIndex++) 
                	{
                		Node n = nodes.item(nodeIndex);
                		Node importedNode = this.xmlDocument.importNode(n, true);
                		parent.appendChild(importedNode);
                	}
                }

                // rangeStart only grows when a single request fails to archive; archived requests
                // leave the rule query's results, so each next page begins after just those left
                // behind.
                while (loopArchive && !isTimeOut) {
                    Range range = new Range(rangeStart, rangeRowsCount);
                    archiveRuleQuery.setRange(range);
                    logger.log(Level.INFO, "Range for archiveRuleQuery : {0}", range);

                    // A clone of the ranged query is fetched, and the ids are then thinned by the
                    // archive-type To/Cc rules.
                    Long[] parentIdsBeforeToCcFilter = getWorkOrderId((SelectQuery) archiveRuleQuery.clone());
                    Long[] parentWorkOrderArray = handleToCcException(parentIdsBeforeToCcFilter, false);

                    // As in the deletion loops, a null or short page ends paging after it has been
                    // processed.
                    if (parentWorkOrderArray == null || ((parentWorkOrderArray != null) && (parentWorkOrderArray.length < rangeRowsCount))) {
                        loopArchive = false; // make loop stop
                    }

                    if (parentWorkOrderArray != null && parentWorkOrderArray.length > 0) {
                        logger.log(Level.INFO, "parentWorkOrderArray length : {0}", parentWorkOrderArray.length);
                        int mainArrayLength = parentWorkOrderArray.length;

                        // Walks the page in segments: normal mode takes segmentationMaxCount ids,
                        // exception mode one id at a time. Example with 100: a failing segment at
                        // index 200 is retried as ids 200, 201 and so on singly, and after 100
                        // successful singles normal mode resumes at index 300.
                        int mainArrayStartIdx = 0;
                        int incrementValue = 1;
                        boolean isNormalMode = true; // true =>  normal archive mode when False ==> RunAtExceptionMode
                        int exModeCounter = 0;

                        while (mainArrayStartIdx < mainArrayLength && !isTimeOut) {

                            this.subArray = null;
                            if (isNormalMode) {
                                this.subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, this.segmentationMaxCount);
                            } else {
                                this.subArray = getSubArray(parentWorkOrderArray, mainArrayStartIdx, 1); // ONE WORKORDER/REQUEST AT A TIME: handle single WO at exception mode
                                exModeCounter++;
                                logger.log(Level.INFO, "In Exception Mode. WORKORDERID : {0} ", subArray[0]);
                            }

                            logger.log(Level.INFO, "Start Index main array : {0} ", mainArrayStartIdx);

                            logger.log(Level.INFO, "Length of sub array : {0} ", this.subArray.length);

                            try {
                                // The index advances by the segment length unless the catch below
                                // changes incrementValue; the advance itself happens in finally,
                                // after success or failure.
                                incrementValue = this.subArray.length;

                                // The segment goes through SDTxHandler.runInTransaction; any
                                // exception thrown by archiveAndRemoveData reaches the catch
                                // below.
                                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                                    @Override
                                    public void execute() throws Exception {
                                        archiveAndRemoveData(SDArchiveUtil.this.subArray, SDArchiveUtil.this.xmlDocument);
                                    }
                                });

                                // Counts only successful singles; once segmentationMaxCount of
                                // them have passed, segments return to full size.
                                if (exModeCounter == this.segmentationMaxCount) {
                                    logger.log(Level.INFO, "RESET isNormalMode and exModeCounter : {0} ", exModeCounter);
                                    isNormalMode = true;
                                    exModeCounter = 0; // reset exModeCounter
                                }
                            } catch (Exception e) {
                                // A failed full segment is retried from the same index one request
                                // at a time, which is why incrementValue becomes 0 here.
                                if (isNormalMode) {
                                    isNormalMode = false;
                                    incrementValue = 0;
                                }
                                if (this.subArray != null) {
                                    // A failing single request is written to the archive log and
                                    // skipped: the index moves on by one, normal mode resumes, and
                                    // rangeStart grows because that request remains among the
                                    // query's results.
                                    if (this.subArray.length == 1) { // Update & Log the workorder which failed at Archiving
                                        isNormalMode = true; // Move to Next WO
                                        incrementValue = 1;
                                        rangeStart++;

                                        logger.log(Level.SEVERE, "EXCEPTION OCCURED WHEN ARCHIVING WO : {0}", subArray[0]);
                                        e.printStackTrace();

                                        String exMessage = "Archivinig Failed for WorkOrder : " + subArray[0];
                                        addArchiveLog(ownerId, exMessage, e.getMessage(), "Error", logAction);
                                    }
                                }
                            } finally {
                                mainArrayStartIdx += incrementValue;
                            }

                            // The time limit is checked after every segment, so a run can stop
                            // partway through a page and leave the rest for the next run.
                            if (this.archiveTimeLimitHrs >= 0) {
                                long currentTime = System.currentTimeMillis();
                                int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);

                                if (timeTakenInHrs >= this.archiveTimeLimitHrs) {
                                    isTimeOut = true;
                                    logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[] { this.archiveTimeLimitHrs, timeTakenInHrs });
                                }

                                logger.log(Level.INFO, "mainArrayStartIdx--->" + mainArrayStartIdx + "<---mainArrayLength--->" + mainArrayLength);

                            }
                        }
                    } else {
                        logger.log(Level.INFO, "parentWorkOrderArray is NULL or length==0");
                    }
                }
            }
            ///////////////////////////////////////// ArchiveExec Scheduling End ///////////////////////////////////////////////////////////////////////////////////

            long currentTime = System.currentTimeMillis();
            // Reached only when no exception escaped either phase; the last archive time and the
            // completion entry are saved only then.
            SDArchiveConfigUtil.getInstance().saveLastArchiveTime(currentTime);
            String logMessage = "Scheduled Data Archiving/Deletion completed.";
            addArchiveLog(ownerId, logMessage, probCause, logType, logAction);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns the distinct Arc_WorkOrder ids of the query's results, or null when it returns
     * nothing.
     */
    public Long[] getArchiveWorkorderIDs(SelectQuery sq) throws Exception {
        DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
        Long[] arcWOIDs = null;
        if (!workOrderDO.isEmpty()) {
            arcWOIDs = getLongArrayFromDataObject(workOrderDO, "Arc_WorkOrder", "WORKORDERID");
        }
        return arcWOIDs;
    }

    /**
     * Archives one segment in a fixed order: rows are copied to archive tables first, because the
     * inserts select from the active tables; then contents go to files, CMDB counts are
     * decremented while WorkOrder rows still exist, active rows are deleted, and content
     * attachments are deleted last.
     */
    boolean archiveAndRemoveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception {
        boolean isArchiveSuccess = false;

        ArrayList createdFilesList = null;

        try {

            moveDataToArchiveTables(xmlDocument, parentWorkOrderArray);
            logger.log(Level.FINE, "compled: moveDataToArchiveTables");

            createdFilesList = new ArrayList();
            ArrayList<Long> contentAttachments = new ArrayList<Long>();
            moveContentsToFile(parentWorkOrderArray, createdFilesList, contentAttachments);
            logger.log(Level.FINE, "compled: moveContentsToFile");

            removeCMDBData(parentWorkOrderArray);
            removeActiveData(parentWorkOrderArray, xmlDocument);
            logger.log(Level.FINE, "compled: removeActiveData");

            removeContentAttachments(contentAttachments);
            logger.log(Level.FINE, "Completed : removeContentAttachments");

            isArchiveSuccess = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured @ archiveAndRemoveData : {0}", e.getMessage());
            if (createdFilesList != null && createdFilesList.size() > 0) {
                deleteFiles(createdFilesList);
            }
            throw e;
        }

        return isArchiveSuccess;
    }

    /**
     * Deletes each collected attachment on its own; a failure is logged and the remaining
     * attachments are still attempted.
     */
    public void removeContentAttachments(ArrayList<Long> contentAttachments) throws Exception {
        logger.log(Level.INFO, "Going to delete description/resolution/notification/conversation content attachments after archiving process completed");
        if (contentAttachments != null && contentAttachments.size() > 0) {
            for (int i = 0; i < contentAttachments.size(); i++) {
                try {
                    AttachmentUtil.getInstance().deleteAttachments(contentAttachments.get(i));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured @ archiveAndRemoveData ->removeContentAttachments method: {0}", e.getMessage());
                }
            }
        }
    }

    /**
     * Reads each request with its state through a left join and, when CMDB is enabled and its
     * status counts as pending, decrements the request count of its service and of the CIs linked
     * to its asset; other statuses change no counts.
     */
    public void removeCMDBData(Long[] workOrderArray) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

        // One query per request reuses the same SelectQuery, with only its criteria replaced each
        // time.
        for (int i = 0; i < workOrderArray.length; i++) {
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderArray[i], QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject daob = DataAccessUtil.getInstance().get(sql);

            Long statusID = (Long) daob.getFirstValue("WorkOrderStates", "STATUSID");
            Long serviceId = (Long) daob.getFirstValue("WorkOrder", "SERVICEID");
            Long assetID = (Long) daob.getFirstValue("WorkOrder", "ASSETID");
            Long woID = (Long) daob.getFirstValue("WorkOrder", "WORKORDERID");

            if (HdServiceDeskUtil.getInstance().isCMDBEnabled() && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                if (serviceId != null) {
                    HdCMDBUtil.getInstance().decrementCount(serviceId, "Request", "service");
                }
                if (assetID != null) {
                    HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
                }
            }
        }
    }

    /**
     * Processes RemoveActiveData elements in document order; each one looks up its ids from the
     * parent requests at its turn, after earlier elements have already deleted their rows.
     */
    public void removeActiveData(Long[] parentWorkOrderArray, Document xmlDocument) throws Exception {

        NodeList removeActiveDataList = xmlDocument.getElementsByTagName("RemoveActiveData");

        for (int removeActiveDataIdx = 0; removeActiveDataIdx < removeActiveDataList.getLength(); removeActiveDataIdx++) {
            Element removeDataElement = (Element) removeActiveDataList.item(removeActiveDataIdx);
            String tableName = removeDataElement.getAttribute("tableName");
            String columnName = removeDataElement.getAttribute("columnName");

            logger.log(Level.FINE, "Going to Remove Data For : {0}", tableName);

            // A null id array means no rows or an unknown table, and that element is skipped with
            // a warning instead of failing the segment.
            Long[] idArray = getIdArrayForCriteria(removeDataElement, parentWorkOrderArray);
            if (idArray == null) {
                logger.log(Level.WARNING, "Archive : No data found in : {0}", tableName);
            } else {
                Criteria deleteCriteria = getCriteria(idArray, tableName, columnName);
                if (deleteCriteria != null) { // No need to throw NULL pointer excepiton. We have to delete rest of data.
                    logger.log(Level.FINE, "DELETE CRITERIA : {0}", deleteCriteria);

                    // Search index entries for WorkOrder and RequestNotification rows are removed
                    // before the rows themselves; the table name is compared ignoring case.
                    if ("workorder".equalsIgnoreCase(tableName) || "RequestNotification".equalsIgnoreCase(tableName)) {
                        logger.log(Level.INFO, "Going to Remove Data For tableName1  : {0}", tableName);
                        logger.log(Level.INFO, "Going to Remove Data For columnName1 : {0}", columnName);
                        LuceneIndexUtil.getInstance().deleteIndexRow(idArray, tableName, columnName);
                    }
                    new DeleteUtil();
                    DeleteUtil.executeDelete(tableName, deleteCriteria);
                    // Mark the requests as archived in the rule framework, once, when their WorkOrder rows are removed
                    if ("workorder".equalsIgnoreCase(tableName)) {
                        for (int i = 0; i < idArray.length; i++) {
                        	// Each deleted WorkOrder id gets its isArchived flag updated through
                        	// ZRMEFrameWorkHandler after the delete.
                        	ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().updateforAA("Request","isArchived",
                            	"false","true","RequestID",idArray[i].toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies up to subArrayMaxSize ids starting at startIndex; e.g. 250 ids, start 200, max 100
     * give 50 ids. Returns null when the main array is null or startIndex is at or past its end.
     */
    public Long[] getSubArray(Long[] mainArray, int startIndex, int subArrayMaxSize) throws Exception {
        Long[] resultArray = null;

        if (mainArray != null && mainArray.length > startIndex) {
            int lengthFromStartIndex = mainArray.length - startIndex;

            int minValue = (lengthFromStartIndex < subArrayMaxSize) ? (lengthFromStartIndex) : subArrayMaxSize;

            resultArray = new Long[minValue];

            System.arraycopy(mainArray, startIndex, resultArray, 0, minValue);
        }

        return resultArray;
    }

    /**
     * Fills every archive table named by the XML: its BaseArchiveCriteria element yields the ids
     * to copy, those ids are split into segmentationMaxCount chunks, and each chunk is copied
     * either by a generated INSERT … SELECT or, for three history and question tables, by rows
     * built in Java.
     */
    public void moveDataToArchiveTables(Document xmlDocument, Long[] parentWorkOrderArray) throws Exception {

        NodeList archiveTableList = xmlDocument.getElementsByTagName("archiveTable");

        for (int archiveTableIdx = 0; archiveTableIdx < archiveTableList.getLength(); archiveTableIdx++) {

            Element archiveTableElement = (Element) archiveTableList.item(archiveTableIdx);
            // Table names from the XML pass through MDHSettings.getDynamicTableName before use,
            // for targets as well as criteria tables.
            String targetArchiveTable = MDHSettings.getInstance().getDynamicTableName(archiveTableElement.getAttribute("targetArchiveTable"));
            logger.log(Level.FINE, "Start Archive For : {0}", targetArchiveTable);

            Long[] idMainArray = null;
            String archiveCriteriaTableName = null;
            String archiveCriteriaColumnName = null;

            NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName("BaseArchiveCriteria");
            logger.log(Level.FINE, "Length of  archiveTableList : {0}", archiveTableList.getLength());

            if (archiveTableList.getLength() > 0) {
                Element archiveCriteriaElement = (Element) archiveCriteriaList.item(0);

                archiveCriteriaTableName = MDHSettings.getInstance().getDynamicTableName(archiveCriteriaElement.getAttribute("tableName"));
                archiveCriteriaColumnName = archiveCriteriaElement.getAttribute("columnName");

                // No ids for this table means nothing to copy, and the loop moves on to the next
                // archiveTable.
                idMainArray = getIdArrayForCriteria(archiveCriteriaElement, parentWorkOrderArray);
                if (idMainArray == null) {
                    logger.log(Level.FINE, "Archive:  No data found in : {0}", archiveCriteriaTableName);
                    continue;
                } else {
                    logger.log(Level.FINE, "Length of  idArray : {0}", idMainArray.length);
                }
            }

            if (idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null) {

                SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
                logger.log(Level.FINE, "SELECTQUERY : {0}", sq);
                // The XML's own criteria, if any, is kept and ANDed onto each chunk's IN criteria.
                Criteria existingCriteria = sq.getCriteria();

                // get subarray and insert for each request
                int mainArrayLength = idMainArray.length;
                int mainArrayStartIdx = 0;
                while (mainArrayStartIdx < mainArrayLength) {
                    // Each chunk holds at most segmentationMaxCount ids; e.g. 230 ids with 100
                    // give chunks of 100, 100 and 30.
                    Long[] idSubArray = getSubArray(idMainArray, mainArrayStartIdx, this.segmentationMaxCount);
                    mainArrayStartIdx += idSubArray.length;

                    Criteria archiveCriteria = getCriteria(idSubArray, archiveCriteriaTableName, archiveCriteriaColumnName);

                    if (existingCriteria != null) {
                        archiveCriteria = archiveCriteria.and(existingCriteria);
                    }

                    sq.setCriteria(archiveCriteria);
                    // History diff rows are copied one by one so their values can be stored as
                    // resolved display text instead of raw values; the continue skips the generic
                    // INSERT for these tables.
                    if ("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) || "Arc_Conv_HistoryDiff".equals(targetArchiveTable)) {
                        logger.log(Level.FINE, "Inside History Diff Block : {0}", targetArchiveTable);
                        DataObject historyDiffDataObj = ResourcesUtil.getInstance().get(sq);
                        // Source rows are read from the WorkOrderHistoryDiff table of the result
                        // for either target table.
                        if (!historyDiffDataObj.isEmpty() && historyDiffDataObj.containsTable("WorkOrderHistoryDiff")) {
                            DataObject archiveDiffDataObj = ResourcesUtil.getInstance().constructDataObject();
                            // Values are resolved with an en_US bundle and no servlet request.
                            SDResourceBundle bundle = new SDResourceBundle(new Locale("en", "US"));
                            WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
                            HttpServletRequest request = null;
                            Iterator diffRowsItr = historyDiffDataObj.getRows("WorkOrderHistoryDiff");
                            while (diffRowsItr.hasNext()) {
                                Row diffRow = (Row) diffRowsItr.next();
                                Row archiveDiffRow = new Row(targetArchiveTable);
                                archiveDiffRow.set("HISTORYDIFFID", diffRow.get("HISTORYDIFFID"));
                                archiveDiffRow.set("HISTORYID", diffRow.get("HISTORYID"));

                                String columnName = (String) diffRow.get("COLUMNNAME");
                                archiveDiffRow.set("COLUMNNAME", columnName);

                                // Columns ending in TIME and UDF_DATE columns keep their stored
                                // values; all other columns are resolved through
                                // WorkOrderUtil.resolveColumnValue.
                                if (columnName.endsWith("TIME") || columnName.startsWith("UDF_DATE")) {
                                    archiveDiffRow.set("PREV_VALUE", diffRow.get("PREV_VALUE"));
                                    archiveDiffRow.set("CURRENT_VALUE", diffRow.get("CURRENT_VALUE"));
                                } else {
                                    Object previousValueObject = diffRow.get("PREV_VALUE");
                                    String previousEncryptedValue = (String) diffRow.get("PREV_ENCRYPTED_VALUE");
                                    if (previousValueObject != null) {
                                        String prevValue = woUtil.resolveColumnValue(bundle, columnName, previousValueObject, request);

                                        // For the request history diff, NOTE and Description
                                        // values also get their inline image links pointed at
                                        // archive URLs.
                                        if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName))){
                                            prevValue = this.modifyContentValue(columnName, prevValue, targetArchiveTable);
                                        }

                                        archiveDiffRow.set("PREV_VALUE", prevValue);
                                    }

                                    // Encrypted values are copied unchanged next to the resolved
                                    // ones.
                                    if (previousEncryptedValue != null) {
                                        archiveDiffRow.set("PREV_ENCRYPTED_VALUE", previousEncryptedValue);
                                    }

                                    Object currentValueObject = diffRow.get("CURRENT_VALUE");
                                    String currentEncryptedValue = (String) diffRow.get("CURRENT_ENCRYPTED_VALUE");
                                    if (currentValueObject != null) {
                                        String currValue = woUtil.resolveColumnValue(bundle, columnName, currentValueObject, request);
                                        
                                        if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && ("NOTE".equals(columnName) || "Description".equals(columnName))){
                                            currValue = this.modifyContentValue(columnName, currValue, targetArchiveTable);
                                        }

                                        archiveDiffRow.set("CURRENT_VALUE", currValue);
                                    }

                                    if (currentEncryptedValue != null) {
                                        archiveDiffRow.set("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue);
                                    }
                                }
                                archiveDiffDataObj.addRow(archiveDiffRow);
                            }
                            ResourcesUtil.getInstance().add(archiveDiffDataObj);
                        }
                        continue;
                    }
                    
                    else if ("Arc_WorkOrder_CatResQuestions".equals(targetArchiveTable)) {
                        // Resource question rows are copied with the question text taken from the
                        // fetched Questions rows and REFERENCED read from the Questions table;
                        // MAPPINGID becomes RESOURCEID.
                        DataObject resourceQADO = ResourcesUtil.getInstance().get(sq);
                        if (!resourceQADO.isEmpty()) 
                        {
                            DataObject arcCatResourceDO = ResourcesUtil.getInstance().constructDataObject();
                            Iterator questionsItr = resourceQADO.getRows("ResourcesQAMapping");
                            while (questionsItr.hasNext()) 
                            {
                                Row resourceQARow = (Row) questionsItr.next();
                                Long questionID = (Long)resourceQARow.get("QUESTIONID");
                                Criteria questionRowCriteria = new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL);
                                Criteria questionCriteria = new Criteria(new Column("Questions", "QUESTIONID"), questionID, QueryConstants.EQUAL);
                                String questionStr = (String)resourceQADO.getValue("Questions", "QUESTION", questionRowCriteria);
                                // REFERENCED is fetched with a separate query per question row.
                                Long referenced = (Long)DBUtilities.getInstance().getResultObject("Questions", questionCriteria, "REFERENCED");

                                Row arcCatResourceRow = new Row("Arc_WorkOrder_CatResQuestions");
                                arcCatResourceRow.set("UID", resourceQARow.get("UID"));
                                arcCatResourceRow.set("RESOURCEID", resourceQARow.get("MAPPINGID"));
                                arcCatResourceRow.set("QUESTION", questionStr);
                                // A REFERENCED value other than 0 means the stored answer is an
                                // ID. It is resolved to a software name when REFERENCED equals the
                                // software component type, and to a component name otherwise.
                                // Blank or "null" answers, answers to a question deleted since, and
                                // IDs whose name is gone are copied as they are.
                                if(referenced != null && !Long.valueOf(0).equals(referenced))
                                {
                                    String answerStr = (String)resourceQARow.get("ANSWER");
                                    if(answerStr != null && !answerStr.equalsIgnoreCase("null") && !answerStr.trim().equals(""))
                                    {
                                        // A non-numeric answer throws NumberFormatException here
                                        // and fails the whole segment.
                                        Long answerID = Long.parseLong(answerStr);
                                        Criteria componentTypeCriteria = new Criteria(new Column("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Software"), QueryConstants.EQUAL);
                                        // The software component type id is looked up again for
                                        // each answer, by its edited product type name.
                                        Long softwareType = (Long)DBUtilities.getInstance().getResultObject("ComponentType", componentTypeCriteria, "COMPONENTTYPEID");
                                        String productName = null;
                                        if(softwareType != null && referenced.equals(softwareType))
                                        {
                                            componentTypeCriteria = new Criteria(new Column("SoftwareList", "SOFTWAREID"), answerID, QueryConstants.EQUAL);
                                            productName = (String)DBUtilities.getInstance().getResultObject("SoftwareList", componentTypeCriteria, "SOFTWARENAME");
                                        }
                                        else
                                        {
                                            componentTypeCriteria = new Criteria(new Column("ComponentDefinition", "COMPONENTID"), answerID, QueryConstants.EQUAL);
                                            productName = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition", componentTypeCriteria, "COMPONENTNAME");
                                        }
                                        arcCatResourceRow.set("ANSWER", productName != null ? productName : answerStr);
                                    }
                                    else
                                    {
                                        arcCatResourceRow.set("ANSWER", answerStr);
                                    }
                                }
                                else
                                {
                                    arcCatResourceRow.set("ANSWER", resourceQARow.get("ANSWER"));
                                }
                                arcCatResourceRow.set("ANSWERCOST", resourceQARow.get("ANSWERCOST"));
                                arcCatResourceDO.addRow(arcCatResourceRow);
                            }
                            ResourcesUtil.getInstance().add(arcCatResourceDO);
                        }
                        continue;
                    }
                    else if ("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable)){
                        // Task history diff rows keep their stored values; only Comments and
                        // Description values get their image links rewritten, and the continue
                        // again skips the generic INSERT.
                        DataObject taskHistoryDiffDO = ResourcesUtil.getInstance().get(sq);
                        if (!taskHistoryDiffDO.isEmpty()) 
                        {
                            DataObject arcTaskHistoryDiffDO = ResourcesUtil.getInstance().constructDataObject();
                            Iterator taskItr = taskHistoryDiffDO.getRows("TaskDetailsHistoryDiff");
                            while (taskItr.hasNext()){
                                Row taskHisDiffRow = (Row) taskItr.next();
                                Row arcTaskHisDiffRow = new Row("Arc_TaskDetailsHistoryDiff");
                                arcTaskHisDiffRow.set("HISTORYDIFFID", taskHisDiffRow.get("HISTORYDIFFID"));
                                arcTaskHisDiffRow.set("HISTORYID", taskHisDiffRow.get("HISTORYID"));
                                arcTaskHisDiffRow.set("COLUMNNAME", taskHisDiffRow.get("COLUMNNAME"));

                                String prevVal = taskHisDiffRow.getString("PREV_VALUE");
                                String currVal = taskHisDiffRow.getString("CURRENT_VALUE");

                                if("Comments".equals(taskHisDiffRow.getString("COLUMNNAME")) || "Description".equals(taskHisDiffRow.getString("COLUMNNAME"))){
                                    prevVal = this.modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"), prevVal, targetArchiveTable);
                                    currVal = this.modifyContentValue(taskHisDiffRow.getString("COLUMNNAME"), currVal, targetArchiveTable);
                                }

                                arcTaskHisDiffRow.set("PREV_VALUE", prevVal);
                                arcTaskHisDiffRow.set("CURRENT_VALUE", currVal);

                                arcTaskHistoryDiffDO.addRow(arcTaskHisDiffRow);
                            }
                            ResourcesUtil.getInstance().add(arcTaskHistoryDiffDO);
                        }
                        continue;
                    }

                    // Generic copy: the configured select is turned into SQL and prefixed with
                    // INSERT INTO the target table.
                    String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
                    logger.log(Level.FINE, "SELECT QUERY : {0}", selectQuery);

                    // Column aliases in columnIndex order form the insert column list, matching
                    // the select's columns by position; e.g. aliases A and B give "(A,B)".
                    ArrayList cols2insert = getColumnsToInsert(archiveTableElement);
                    StringBuffer cols2insertStr = new StringBuffer("(");
                    Column col;
                    for (int colindex = 0; colindex < cols2insert.size(); colindex++) {
                        if (colindex > 0) {
                            cols2insertStr.append(",");
                        }
                        col = (Column) cols2insert.get(colindex);
                        cols2insertStr.append(col.getColumnAlias());
                    }
                    cols2insertStr.append(")");

                    // Without configured columns the INSERT carries no column list and relies on
                    // the select's column order matching the target table.
                    String insertQuery = "INSERT INTO " + targetArchiveTable + " " + selectQuery;
                    if (cols2insert.size() > 0) {
                        // When the column list contains *, build the column list from ColumnAliases instead
                        if(cols2insertStr.toString().contains("*")){
                            // The getInsertQuery form copies from the criteria table alone, using
                            // its ColumnAliases rows.
                            insertQuery = this.getInsertQuery(targetArchiveTable, archiveCriteriaTableName, sq, archiveCriteriaColumnName);
                        }else{
                            insertQuery = "INSERT INTO " + targetArchiveTable + " " + cols2insertStr.toString() + " " + selectQuery;
                        }
                    }
                    logger.log(Level.FINE, "INSERT QUERY : {0}", insertQuery);

                    // Runs the INSERT on a connection taken from DBUtilities.
                    executeUpdateQuery(insertQuery);
                    
                    // EMAIL_CC is carried onto this chunk's new Arc_WorkOrder rows from
                    // WorkOrderStates.
                    if("Arc_WorkOrder".equals(targetArchiveTable)) {
                        this.archiveEmailCCData(idSubArray);
                    }
                    
                    int woLen = parentWorkOrderArray.length;
                    // Each request of the whole segment is reread from Arc_WorkOrder with
                    // requester and technician first names, through aliased SDUser and AaaUser
                    // joins, and added to the search index; this runs after every Arc_WorkOrder
                    // chunk.
                    if ("Arc_WorkOrder".equals(targetArchiveTable)) {
                        for(int i = 0; i < woLen; i++){
                            Long woId = parentWorkOrderArray[i];
                            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
                            Join join = new Join("Arc_WorkOrder", "SDUser", new String[] { "REQUESTERID" }, new String[] { "USERID" }, "Arc_WorkOrder", "Requester", Join.LEFT_JOIN);
                            sql.addJoin(join);
                            join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "Requester", "ArcRequester", Join.LEFT_JOIN);
                            sql.addJoin(join);
                            join = new Join("Arc_WorkOrder", "SDUser", new String[] { "OWNERID" }, new String[] { "USERID" }, "Arc_WorkOrder", "Technician", Join.LEFT_JOIN);
                            sql.addJoin(join);
                            join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "Technician", "ArcTechnician", Join.LEFT_JOIN);
                            sql.addJoin(join);

                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "MODENAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "ITEMNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "QUEUENAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "STATUSNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "LEVELNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "REQUESTERID"));
                            sql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));
                            sql.addSelectColumn(Column.getColumn("Requester", "USERID"));
                            sql.addSelectColumn(Column.getColumn("ArcRequester", "USER_ID"));
                            sql.addSelectColumn(Column.getColumn("ArcRequester", "FIRST_NAME"));
                            sql.addSelectColumn(Column.getColumn("Technician", "USERID"));
                            sql.addSelectColumn(Column.getColumn("ArcTechnician", "USER_ID"));
                            sql.addSelectColumn(Column.getColumn("ArcTechnician", "FIRST_NAME"));

                            Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                            sql.setCriteria(crit);
                            DataObject indexDobj = DataAccessUtil.getInstance().get(sql);
                            LuceneIndexUtil.getInstance().addToIndexRecord(indexDobj);
                        }
                    }

                    // For the notification archive, the ids of non-system notifications of the
                    // segment's requests are wrapped as Arc_Notification rows and added to the
                    // search index.
                    if ("Arc_Notification".equals(targetArchiveTable))
                    {
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
                        Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN);
                        sql.addJoin(join);
                        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), parentWorkOrderArray, QueryConstants.IN);
                        crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), Boolean.FALSE, QueryConstants.EQUAL));
                        sql.setCriteria(crit);
                        sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
                        DataObject userTechConvDObj = ResourcesUtil.getInstance().get(sql);
                        Iterator itr = userTechConvDObj.getRows("RequestNotification");
                        DataObject arcConvDobj = DataAccessUtil.getInstance().constructDataObject();
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            Long convId = row.getLong("NOTIFICATIONID");
                            Row arcConvRow = new Row("Arc_Notification");
                            arcConvRow.set("NOTIFICATIONID", convId);
                            arcConvDobj.addRow(arcConvRow);
                        }
                        LuceneIndexUtil.getInstance().addToIndexRecord(arcConvDobj);
                    }

                    // Image tables get their MediaDetails MODULE set to the archive entity;
                    // request and notification images do it with one UPDATE over a subselect, the
                    // others through updateImageDetails, which also rewrites links in the archived
                    // text.
                    if(imageTableEntityMap.containsKey(targetArchiveTable)){

                        if("Arc_WorkOrderImages".equals(targetArchiveTable) || "Arc_NotificationImages".equals(targetArchiveTable)){

                            SelectQuery arcImages = new SelectQueryImpl(Table.getTable(targetArchiveTable));
                            arcImages.addSelectColumn(Column.getColumn(targetArchiveTable, "MEDIAID"));
                            // The subselect picks MEDIAID of this chunk's archived image rows,
                            // matched on the criteria column named in the XML.
                            arcImages.setCriteria(new Criteria(Column.getColumn(targetArchiveTable, archiveCriteriaColumnName), idSubArray, QueryConstants.IN));
                            String imagesSelectQuery = RelationalAPI.getInstance().getSelectSQL(arcImages);
                            String updateQuery = "UPDATE MediaDetails SET MODULE='"+imageTableEntityMap.get(targetArchiveTable)+"' WHERE mediaid IN (" + imagesSelectQuery + ")";

                            logger.log(Level.FINE, "UPDATE QUERY : {0}; for MediaDetails table wrt request inline images", updateQuery);
                            executeUpdateQuery(updateQuery);
                        } else if("Arc_NotesImages".equals(targetArchiveTable)){

                            this.updateImageDetails("Arc_WorkOrder_Notes", "NOTESID", targetArchiveTable, "NOTESTEXT", idSubArray);
                        } else if("Arc_TaskImages".equals(targetArchiveTable)){

                            this.updateImageDetails("Arc_TaskDetails", "TASKID", targetArchiveTable, "DESCRIPTION", idSubArray);
                        } else if("Arc_ChargesImages".equals(targetArchiveTable)){

                            this.updateImageDetails("Arc_ChargesTable", "CHARGEID", targetArchiveTable, "DESCRIPTION", idSubArray);
                        } else if("Arc_CommentImages".equals(targetArchiveTable)){

                            this.updateImageDetails("Arc_TaskComments", "COMMENTID", targetArchiveTable, "COMMENT", idSubArray);
                        }
                    }
                }
                logger.log(Level.FINE, "End Archive For : {0}", targetArchiveTable);
            } else {
                logger.log(Level.FINE, "idArray is NULL for : {0}", targetArchiveTable);
            }

        }
    }

    /**
     * Builds an IN criteria on table.column for the ids, or returns null for a null array so
     * callers can skip the step.
     */
    public Criteria getCriteria(Long[] idArray, String tableName, String columnName) throws Exception {
        Criteria returnCriteria = null;
        if (idArray != null) {
            Column criteriaColumn = new Column(tableName, columnName);
            returnCriteria = new Criteria(criteriaColumn, idArray, QueryConstants.IN);
        }
        return returnCriteria;
    }

    /**
     * Parses conf/SDPArchive.xml under the root directory with external entities disabled; unlike
     * the dynamic file, a missing or broken file throws out of runWorkOrderArchive and ends the
     * archive phase.
     */
    public Document getDocument() throws Exception {
        Document returnDoc = null;
        String rootDir = SDDataManager.getInstance().getRootDir();
        String fileName = rootDir + File.separator + "conf" + File.separator + "SDPArchive.xml";
        File file = new File(fileName);
        FileInputStream xmlFileStream = new FileInputStream(file);
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            returnDoc = docBuilder.parse(xmlFileStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (xmlFileStream != null) {
                xmlFileStream.close();
            }
        }

        return returnDoc;
    }

    /**
     * Returns the distinct values of the main select column from a query built of the main table
     * with all its columns, extra columns, joins from the first JoinList and a
     * Parent_WorkOrder.WORKORDERID IN filter, so the joins must provide a table or alias of that
     * name.
     */
    public Long[] getIdArrayForCriteria(Element criteriaElement, Long[] parentWorkOrderArray) throws Exception {

        // A null parent array is an error rather than an empty result.
        if (parentWorkOrderArray == null) {
            throw new Exception("Parent WorkOrder Array is NULL");
        }

        Long[] resultLongArray = null;

        NodeList mainSelectColumnList = criteriaElement.getElementsByTagName("CriteriaMainSelectColumn");

        if (mainSelectColumnList.getLength() > 0) {
            Element mainSelectColumnElement = (Element) mainSelectColumnList.item(0);

            String selectTableName = MDHSettings.getInstance().getDynamicTableName(mainSelectColumnElement.getAttribute("tableName"));
            // Tables absent from this run's metadata list yield null, which callers treat as no
            // data.
            if (!this.tablesList.contains(selectTableName.trim())) {
                logger.log(Level.WARNING, "Archive : Table not found : " + selectTableName);
                return null;
            }

            String selectColumnName = mainSelectColumnElement.getAttribute("columnName");

            SelectQueryImpl sq = new SelectQueryImpl(new Table(selectTableName));
            sq.addSelectColumn(new Column(selectTableName, "*"));

            NodeList otherSelectColumnList = criteriaElement.getElementsByTagName("CriteriaOtherSelectColumn");

            for (int otherSelectColIdx = 0; otherSelectColIdx < otherSelectColumnList.getLength(); otherSelectColIdx++) {
                Element otherSelectColumnElement = (Element) otherSelectColumnList.item(otherSelectColIdx);
                String otherSelectTableName = otherSelectColumnElement.getAttribute("tableName");
                String otherSelectColumnName = otherSelectColumnElement.getAttribute("columnName");
                String otherSelectColumnAlias = otherSelectColumnElement.getAttribute("columnAlias");

                sq.addSelectColumn(new Column(otherSelectTableName, otherSelectColumnName, otherSelectColumnAlias));
            }

            NodeList joinList = criteriaElement.getElementsByTagName("JoinList");
            if (joinList.getLength() > 0) {
                Element joinListElement = (Element) joinList.item(0);
                addJoinToSelectQuery(joinListElement, sq);
            }

            Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder", "WORKORDERID"), parentWorkOrderArray, QueryConstants.IN);

            // With draft="true", draft notifications are left out, which needs RequestNotification
            // among the joins.
            String draft = criteriaElement.getAttribute("draft");
            if(draft != null && "true".equals(draft)){
                Criteria draftCrit = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), Boolean.FALSE, QueryConstants.EQUAL);
                parentCriteria = parentCriteria.and(draftCrit);
            }
            sq.setCriteria(parentCriteria);
            String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
            logger.log(Level.FINE, "SELECT QUERY IN GET CRITERIA : {0}", selectQuery);

            DataObject dataObject = ResourcesUtil.getInstance().get(sq);
            logger.log(Level.FINE, "DATAOBJECT : {0}", dataObject);

            resultLongArray = getLongArrayFromDataObject(dataObject, selectTableName, selectColumnName);
        }
        return resultLongArray;
    }

    /**
     * Builds the archive select from SelectTable elements: the first becomes the base table,
     * columns go to the slot their columnIndex gives regardless of XML order, and each table's
     * JoinTable elements are added. Returns null when there are no SelectColumn elements.
     */
    public SelectQueryImpl getArchiveSelectQuery(Element archiveTableElement) throws Exception {
        SelectQueryImpl sq = null;
        Criteria criteria = null;

        int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
        if (totalSelectColumnCount > 0) {

            Column[] selectColumnArray = new Column[totalSelectColumnCount];
            NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");

            for (int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++) {
                Element selectTableElement = (Element) selectTableList.item(selectTableIdx);

                String tableName = MDHSettings.getInstance().getDynamicTableName(selectTableElement.getAttribute("tableName"));

                if (sq == null) {
                    sq = new SelectQueryImpl(new Table(tableName));
                }

                NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
                for (int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++) {
                    Element selectColumnElement = (Element) selectColumnList.item(selectColumnIdx);

                    String columnName = selectColumnElement.getAttribute("columnName");
                    String columnAlias = selectColumnElement.getAttribute("columnAlias");
                    String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
                    String nullable = selectColumnElement.getAttribute("nullable");

                    // Skip rows whose non-nullable columns are null
                    if ("false".equals(nullable)) {
                        Criteria c = null;
                        c = new Criteria(new Column(tableName, columnName), null, 1);
                        if (criteria == null) {
                            criteria = c;
                        } else {
                            criteria = criteria.and(c);
                        }
                    }

                    // columnIndex values must cover 0 to count minus 1 once each; e.g. three
                    // SelectColumn elements need indexes 0, 1 and 2.
                    int columnIndex = Integer.parseInt(columnIndexStr);

                    Column column = null;
                    if (columnAlias != null && !"".equals(columnAlias.trim())) {
                        column = new Column(tableName, columnName, columnAlias);
                    } else {
                        column = new Column(tableName, columnName);
                    }

                    selectColumnArray[columnIndex] = column;
                }

                addJoinToSelectQuery(selectTableElement, sq);
            }

            for (int columnIndex = 0; columnIndex < totalSelectColumnCount; columnIndex++) {
                sq.addSelectColumn(selectColumnArray[columnIndex], columnIndex);
            }
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        return sq;
    }

    /**
     * Rebuilds the same columns in the same columnIndex order as getArchiveSelectQuery, so the
     * INSERT column list lines up with the select by position; the two methods must stay in step.
     */
    public ArrayList getColumnsToInsert(Element archiveTableElement) throws Exception {
        ArrayList columnToInsert = new ArrayList();
        int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
        Column[] selectColumnArray = null;
        Column column = null;
        if (totalSelectColumnCount > 0) {

            selectColumnArray = new Column[totalSelectColumnCount];
            NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");

            for (int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++) {
                Element selectTableElement = (Element) selectTableList.item(selectTableIdx);

                String tableName = MDHSettings.getInstance().getDynamicTableName(selectTableElement.getAttribute("tableName"));

                NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
                for (int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++) {
                    Element selectColumnElement = (Element) selectColumnList.item(selectColumnIdx);

                    String columnName = selectColumnElement.getAttribute("columnName");
                    String columnAlias = selectColumnElement.getAttribute("columnAlias");
                    String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
                    int columnIndex = Integer.parseInt(columnIndexStr);
                    column = null;
                    if (columnAlias != null && !"".equals(columnAlias.trim())) {
                        column = new Column(tableName, columnName, columnAlias);
                    } else {
                        column = new Column(tableName, columnName);
                    }
                    selectColumnArray[columnIndex] = column;
                }
            }

            for (int columnIndex = 0; columnIndex < totalSelectColumnCount; columnIndex++) {
                columnToInsert.add(selectColumnArray[columnIndex]);
            }
        }
        return columnToInsert;
    }

    /**
     * Adds a Join for every JoinTable element under selectElement, at any depth, with its
     * JoinColumn pairs in their XML order.
     */
    public void addJoinToSelectQuery(Element selectElement, SelectQueryImpl sq) {

        NodeList joinList = selectElement.getElementsByTagName("JoinTable");

        for (int joinIdx = 0; joinIdx < joinList.getLength(); joinIdx++) {
            Element joinElement = (Element) joinList.item(joinIdx);

            String joinTypeStr = joinElement.getAttribute("joinType");
            // joinType is parsed as the join constant itself; a missing attribute gives an empty
            // string, which fails to parse and throws.
            int joinType = Integer.parseInt(joinTypeStr);

            // The base table name and alias pass through getDynamicTableName; referenced names are
            // used as written.
            String baseTableName = MDHSettings.getInstance().getDynamicTableName(joinElement.getAttribute("baseTableName"));
            String baseTableAlias = MDHSettings.getInstance().getDynamicTableName(joinElement.getAttribute("baseTableAlias"));

            String referencedTableName = joinElement.getAttribute("referencedTableName");
            String referencedTableAlias = joinElement.getAttribute("referencedTableAlias");

            boolean validBaseTableAlias = (baseTableAlias != null && !"".equals(baseTableAlias.trim()));
            boolean validReferencedTableAlias = (referencedTableAlias != null && !"".equals(referencedTableAlias.trim()));

            NodeList joinColumnList = joinElement.getElementsByTagName("JoinColumn");
            String baseColumns[] = new String[joinColumnList.getLength()];
            String referencedColumns[] = new String[joinColumnList.getLength()];
            String baseTableColumn = "";
            String referencedTableColumn = "";

            for (int joinColumnIdx = 0; joinColumnIdx < joinColumnList.getLength(); joinColumnIdx++) {
                Element joinColumnElement = (Element) joinColumnList.item(joinColumnIdx);

                baseTableColumn = joinColumnElement.getAttribute("baseTableColumn");
                referencedTableColumn = joinColumnElement.getAttribute("referencedTableColumn");
                baseColumns[joinColumnIdx] = baseTableColumn;
                referencedColumns[joinColumnIdx] = referencedTableColumn;
            }

            Join tableJoin = null;
            // The aliased form is used only when both aliases are non-blank; with either one
            // missing, neither alias is applied.
            if (validBaseTableAlias && validReferencedTableAlias) {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, baseTableAlias, referencedTableAlias, joinType);
            } else {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, joinType);
            }

            if (tableJoin != null) {
                sq.addJoin(tableJoin);
            }
        }
    }

    /**
     * Returns the distinct WorkOrder ids of the query, or null when none come back.
     */
    public Long[] getWorkOrderId(SelectQuery sq) throws Exception {
        Long[] parentWorkOrderIdArray = null;
        DataObject workOrderDO = ResourcesUtil.getInstance().get(sq);
        parentWorkOrderIdArray = getLongArrayFromDataObject(workOrderDO, "WorkOrder", "WORKORDERID");
        return parentWorkOrderIdArray;
    }

    /**
     * Drops requests a To/Cc rule excludes: each Archive_Exceptions row becomes a RECIPIENT_EMAIL
     * criteria, limited to TO or CC rows by its RULE_STRING, and all are ORed. Matching recipient
     * rows give the excluded ids, and the survivors are reread from WorkOrder, or Arc_WorkOrder
     * when isArchive is true. Null or empty input returns unchanged.
     */
    public Long[] handleToCcException(Long[] workOrderIdArray, Boolean isArchive) throws Exception {
        if (workOrderIdArray != null && workOrderIdArray.length > 0) {
            // Needs emailFilterDataObj loaded by runWorkOrderArchive; an empty rule set returns
            // the page unchanged.
            if (!emailFilterDataObj.isEmpty()) {
                String tableName = "WorkOrder_Recipients";
                String joinTableName = "WorkOrder";
                if(isArchive){
                    tableName = "Arc_WorkOrder_Recipients";
                    joinTableName = "Arc_WorkOrder";
                }
                
                Criteria mainCriteria = null;
                Iterator itr = emailFilterDataObj.getRows("Archive_Exceptions");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String ruleStr = (String) row.get("RULE_STRING");
                    String condVal = (String) row.get("CONDITION_STRING");
                    String data = (String) row.get("VALUE");

                    logger.log(Level.FINE, "ruleStr Length @ handleToCcException : {0}", ruleStr);
                    logger.log(Level.FINE, "condVal Length @ handleToCcException : {0}", condVal);
                    logger.log(Level.FINE, "data Length @ handleToCcException : {0}", data);

                    // Each CONDITION_STRING maps to a comparator passed to getStringCriteria; an
                    // unknown condition leaves -1.
                    int comparator = -1;

                    if (condVal.equals("CONTAIN") || condVal.equals("BEGINS") || condVal.equals("ENDS")) {
                        comparator = 2;
                    } else if (condVal.equals("D_N_CONTAIN")) {
                        comparator = 3;
                    } else if (condVal.equals("IS")) {
                        comparator = QueryConstants.EQUAL;
                    } else if (condVal.equals("IS_NOT")) {
                        comparator = 1;
                    }

                    StringUtil strUtil = new StringUtil();
                    // VALUE holds comma-separated addresses, each taking part in this rule's
                    // criteria.
                    Vector dataVector = strUtil.makeVector(data, COMMA);
                    Column column = Column.getColumn(tableName, "RECIPIENT_EMAIL");
                    Criteria criteria = SDArchiveRuleUtil.getInstance().getStringCriteria(column, dataVector, condVal, comparator);

                    if ("TO_EMAIL".equals(ruleStr)) {
                        Criteria toCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "TO", QueryConstants.EQUAL);
                        criteria = criteria.and(toCriteria);
                    } else if ("CC_EMAIL".equals(ruleStr)) {
                        Criteria ccCriteria = new Criteria(Column.getColumn(tableName, "TO_CC_BCC"), "CC", QueryConstants.EQUAL);
                        criteria = criteria.and(ccCriteria);
                    }

                    logger.log(Level.FINE, "criteria @ handleToCcException : {0}", criteria);

                    if (mainCriteria == null) {
                        mainCriteria = criteria;
                    } else {
                        mainCriteria = mainCriteria.or(criteria);
                    }
                }

                if (mainCriteria != null) {
                    logger.log(Level.FINE, "mainCriteria @ handleToCcException : {0}", mainCriteria);

                    // Only recipient rows of this page's requests are considered.
                    Criteria woIdCriteria = new Criteria(Column.getColumn(tableName, "WORKORDERID"), workOrderIdArray, QueryConstants.IN);
                    mainCriteria = mainCriteria.and(woIdCriteria);

                    logger.log(Level.FINE, "mainCriteria after applying woId criteria @ handleToCcException : {0}", mainCriteria);

                    // No matching recipient rows means nothing is excluded and the page comes back
                    // as it was.
                    DataObject doNotArchiveDataObj = DataAccessUtil.getInstance().get(tableName, mainCriteria);
                    if (!doNotArchiveDataObj.isEmpty()) {
                        Long[] doNotArchiveIds = getLongArrayFromDataObject(doNotArchiveDataObj, tableName, "WORKORDERID");
                        logger.log(Level.INFO, "doNotArchiveIds length @ handleToCcException : {0}", doNotArchiveIds.length);
                        if (doNotArchiveIds != null && doNotArchiveIds.length > 0) {
                            Criteria c1 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), workOrderIdArray, QueryConstants.IN);
                            Criteria c2 = new Criteria(Column.getColumn(joinTableName, "WORKORDERID"), doNotArchiveIds, 9);

                            // The surviving ids are reread from the request table with the page
                            // ids and the excluded ids as criteria, so only requests still present
                            // there are returned.
                            DataObject archiveDataObj = DataAccessUtil.getInstance().get(joinTableName, c1.and(c2));
                            if (!archiveDataObj.isEmpty()) {
                                workOrderIdArray = getLongArrayFromDataObject(archiveDataObj, joinTableName, "WORKORDERID");
                            } else {
                                // every request in the batch is excluded
                                workOrderIdArray = new Long[0];
                            }
                        }
                    }
                }
            }
        }
        return workOrderIdArray;
    }

    /**
     * Collects one column's values, dropping duplicates and keeping first-seen order; e.g. 5, 7, 5
     * gives [5, 7]. Returns null when the data object is empty or lacks the table.
     */
    public Long[] getLongArrayFromDataObject(DataObject dataObject, String tableName, String columnName) throws Exception {
        if (!dataObject.isEmpty() && dataObject.containsTable(tableName)) {
            ArrayList<Long> array = new ArrayList<Long>();
            Iterator itr = dataObject.get(tableName, columnName);
            Long idValue = null;
            while (itr.hasNext()) {
                idValue = (Long) itr.next();
                if (!array.contains(idValue)) {
                    array.add(idValue);
                }
            }
            return array.toArray(new Long[array.size()]);
        }
        return null;
    }

    /**
     * Executes raw SQL; on failure the statement text and message are logged and the exception
     * rethrown, and the statement and connection are released in finally either way.
     */
    public void executeUpdateQuery(String updateQuery) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SDArchiveUtil update query");
            stmt = conn.createStatement();
            stmt.executeUpdate(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil QUERY : {0}", updateQuery);
            logger.log(Level.SEVERE, "Exception while executeUpdateQuery in SDArchiveUtil EXCEPTION MESSAGE : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Names the id-range subfolder with integer division; e.g. id 2500: 2500/1001 = 2, times 1000
     * plus 1 gives 2001, and 2001 plus 999 gives 3000, so the folder is "2001_3000".
     */
    public String getDescFolder(Long workOrderId) throws Exception {
        Long firstID = (workOrderId / 1001 * 1000) + 1;
        Long lastID = firstID + 1000 - 1;

        return firstID + "_" + lastID;
    }

    /**
     * The first pass swaps in the full description read from its attachment when that content is
     * non-empty and records the attachment for deletion after archiving; the second pass writes
     * each row, updated or not, to an HTML file.
     */
    private void handleDescription(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
        logger.log(Level.FINE, "Starting Description Movement.");

        if (!dataObj.isEmpty() && dataObj.containsTable("WorkOrderToDescription")) {
            Iterator rowItr = dataObj.getRows("WorkOrderToDescription");
            while (rowItr.hasNext()) {
                Row tmpRow = (Row) rowItr.next();
                Long attachID = (Long) tmpRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        tmpRow.set("FULLDESCRIPTION", content);
                        dataObj.updateRow(tmpRow);
                    }
                    contentAttachments.add(attachID);
                }
            }
            rowItr = dataObj.getRows("WorkOrderToDescription");
            while (rowItr.hasNext()) {
                Row woDescriptionRow = (Row) rowItr.next();
                moveDescriptionToFile(woDescriptionRow, createdFilesList);
            }
        }
    }

    /**
     * Same two passes as handleDescription for RequestResolution rows: attachment content replaces
     * RESOLUTION, attachment ids are collected, then every row is written to a file.
     */
    private void handleResolution(DataObject resDO, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
        logger.log(Level.FINE, "Handling resolution html file handling");
        Iterator rowItr = resDO.getRows("RequestResolution");
        while (rowItr.hasNext()) {
            Row resRow = (Row) rowItr.next();
            Long attachId = (Long) resRow.get("ATTACHMENTID");
            if (attachId != null) {
                String resoContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachId);
                if (resoContent.length() > 0) {
                    resRow.set("RESOLUTION", resoContent);
                    resDO.updateRow(resRow);
                }
                contentAttachments.add(attachId);
            }
        }
        rowItr = resDO.getRows("RequestResolution");
        while (rowItr.hasNext()) {
            Row resolutionRow = (Row) rowItr.next();
            moveResolutionToFile(resolutionRow, createdFilesList);
        }
    }

    /**
     * Writes one resolution to the resolution folder, its id-range subfolder and <request
     * id>.html; a null resolution is replaced by placeholder text first.
     */
    private void moveResolutionToFile(Row resRow, ArrayList createdFilesList) throws Exception {
        logger.log(Level.FINE, "moveResolutionToFile : {0}", resRow);

        Long requestId = (Long) resRow.get("REQUESTID");
        String resolution = (String) resRow.get("RESOLUTION");

        if (resolution == null) {
            resolution = "No Resolution available.";
        }

        // ARC_REQUESTRESOLUTION matches no table-specific branch in modifyContentValue, so only
        // the request part of image URLs is rewritten.
        resolution = this.modifyContentValue(null, resolution, "ARC_REQUESTRESOLUTION");

        String subDir = SDArchiveUtil.getInstance().getDescFolder(requestId);
        String targetFolderName = null;

        targetFolderName = this.baseDirForReso + File.separator + subDir;

        logger.log(Level.FINE, "targetFolderName in  moveResolutionToFile : {0}", targetFolderName);

        writeToFile(targetFolderName, requestId, resolution, createdFilesList);
    }

    /**
     * Same two passes for notification descriptions taken from RequestNotificationToDesc rows.
     */
    private void handleNotificationDesc(DataObject dataObj, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
        if (!dataObj.isEmpty() && dataObj.containsTable("RequestNotificationToDesc")) {
            Iterator rowItr = dataObj.getRows("RequestNotificationToDesc");
            while (rowItr.hasNext()) {
                Row tmpRow = (Row) rowItr.next();
                Long attachID = (Long) tmpRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        tmpRow.set("DESCRIPTION", content);
                        dataObj.updateRow(tmpRow);
                    }
                    contentAttachments.add(attachID);
                }
            }
            rowItr = dataObj.getRows("RequestNotificationToDesc");
            while (rowItr.hasNext()) {
                Row notificationRow = (Row) rowItr.next();
                moveNotificationToFile(notificationRow, createdFilesList);
            }
        }
    }

    /**
     * For each request, loads and writes its description, resolution and notification contents,
     * then moves its history folder; the three queries are built once and only their criteria
     * change per request. Any failure is logged with the request id and rethrown, failing the
     * whole segment.
     */
    public void moveContentsToFile(Long[] parentIdArray, ArrayList createdFilesList, ArrayList<Long> contentAttachments) throws Exception {
        if (parentIdArray != null && parentIdArray.length > 0) {
            SelectQuery descSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForDescriptionArchive();
            SelectQuery resoSQ = new SelectQueryImpl(Table.getTable("RequestResolution"));
            resoSQ.addSelectColumn(new Column("RequestResolution", "*"));
            SelectQuery notifyDescSQ = SDArchiveQueryUtil.getInstance().getSelectQueryForNotificationArchive();

            SelectQueryImpl woThrdSQ = new SelectQueryImpl(new Table("WorkOrder"));
            woThrdSQ.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

            for (int i = 0; i < parentIdArray.length; i++) {
                Long workOrderId = parentIdArray[i];
                try {
                    //Handling Descriptions
                    Criteria desCriteria = new Criteria(new Column("WorkOrderToDescription", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                    descSQ.setCriteria(desCriteria);
                    DataObject descDataObject = DataAccessUtil.getInstance().get(descSQ);
                    if (!descDataObject.isEmpty() && descDataObject.containsTable("WorkOrderToDescription")) {
                        handleDescription(descDataObject, createdFilesList, contentAttachments);
                    }
                    // Handling Resolution
                    Criteria resCrit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), workOrderId, QueryConstants.EQUAL);
                    resoSQ.setCriteria(resCrit);
                    DataObject resDO = DataAccessUtil.getInstance().get(resoSQ);
                    if (!resDO.isEmpty() && resDO.containsTable("RequestResolution")) {
                        handleResolution(resDO, createdFilesList, contentAttachments);
                    }

                    // Handling Notifications
                    Criteria notifyCriteria = new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                    notifyDescSQ.setCriteria(notifyCriteria);
                    DataObject notifyDataObject = DataAccessUtil.getInstance().get(notifyDescSQ);
                    if (!notifyDataObject.isEmpty() && notifyDataObject.containsTable("RequestNotificationToDesc")) {
                        handleNotificationDesc(notifyDataObject, createdFilesList, contentAttachments);
                    }

                    // Handling request history files
                    handleDescHistory(workOrderId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception @ moveContentsToFile(...) for parentId :{0}", workOrderId);
                    e.printStackTrace();
                    throw e;
                }
            }
        } else {
            logger.log(Level.SEVERE, "workOrderIdArray is NULL @ moveContentsToFile(...)");
        }
    }

    /**
     * Description files go under the description folder by id range; e.g. request 2500 ends up as
     * 2001_3000/2500.html.
     */
    private void moveDescriptionToFile(Row woDescriptionRow, ArrayList createdFilesList) throws Exception {
        logger.log(Level.FINE, "moveDescriptionToFile : {0}", woDescriptionRow);

        Long workOrderId = (Long) woDescriptionRow.get("WORKORDERID");
        String description = (String) woDescriptionRow.get("FULLDESCRIPTION");

        logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", workOrderId);
        logger.log(Level.FINE, "Going to move Description to File For WorkOrder : {0}", description);

        if (description == null) {
            description = "No Description available.";
        }
        // Arc_WorkOrder matches no table-specific branch in modifyContentValue, so only
        // /api/v3/requests becomes /api/v3/archive_requests.
        description = modifyContentValue(null, description, "Arc_WorkOrder");

        String subDir = SDArchiveUtil.getInstance().getDescFolder(workOrderId);
        String targetFolderName = null;

        targetFolderName = this.baseDirForDesc + File.separator + subDir;
        logger.log(Level.FINE, "targetFolderName in  moveDescriptionToFile : {0}", targetFolderName);

        writeToFile(targetFolderName, workOrderId, description, createdFilesList);
    }

    /**
     * Notification bodies are keyed by notification id, for both the range folder and the file
     * name, and get their links rewritten before StringUtil.getCleanHTML cleans them.
     */
    private void moveNotificationToFile(Row notificationRow, ArrayList createdFilesList) throws Exception {
        Long notificationId = (Long) notificationRow.get("NOTIFICATIONID");

        logger.log(Level.FINE, "Going to move Description to File For Notification : {0}", notificationId);

        String subDir = SDArchiveUtil.getInstance().getDescFolder(notificationId);
        String targetFolderName = this.baseDirForNotification + File.separator + subDir;

        String description = (String) notificationRow.get("DESCRIPTION");
        description = modifyContentValue(null, description, "Arc_Notification");

        description = StringUtil.getInstance().getCleanHTML(description);
        writeToFile(targetFolderName, notificationId, description, createdFilesList);
    }

    /**
     * Creates the folder if needed, then writes the content as <id>.html in the platform default
     * charset, replacing any file of that name; the path is added to createdFilesList so a failed
     * segment can delete it.
     */
    private void writeToFile(String targetFolderName, Long id, String content, ArrayList createdFilesList) throws Exception {
        File file = new File(targetFolderName);
        file.mkdirs();

        FileOutputStream fos = null;
        try {
            String targetFileName = targetFolderName + File.separator + id.toString() + ".html";
            logger.log(Level.FINE, "targetFileName in writeToFile : {0}", targetFileName);

            fos = new FileOutputStream(targetFileName);
            byte bufr[] = content.getBytes();
            fos.write(bufr);

            logger.log(Level.FINE, "Write To File Completed : {0}", id);
            if (createdFilesList == null) {
                createdFilesList = new ArrayList();
            }
            createdFilesList.add(targetFileName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in writeTofile : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
                logger.log(Level.FINE, "Closing FOS in writeTofile : {0}", id);
            }
        }
    }

    /**
     * Removes files written for a failed segment; missing files are skipped and delete results are
     * only logged.
     */
    private void deleteFiles(ArrayList filesList) throws Exception {
        if (filesList != null && filesList.size() > 0) {
            for (int i = 0; i < filesList.size(); i++) {
                String fileName = (String) filesList.get(i);
                File fileObject = new File(fileName);
                if (fileObject.exists()) {
                    boolean isDeleted = fileObject.delete();
                    logger.log(Level.FINE, "Delete {0} : " + isDeleted, fileName);
                }
            }
        }
    }

    /**
     * Appends one ErrorLog row under the Admin module's data deletion/archiving section; a null
     * owner is stored as 1. Exceptions are logged and swallowed so a failed log write does not
     * stop archiving.
     */
    public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {

        DataObject dataObject = null;
        try {
            if (ownerId == null) {
                ownerId = 1L;
            }

            Row errorLogRow = new Row("ErrorLog");
            errorLogRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            errorLogRow.set("MESSAGE", logMessage);
            errorLogRow.set("ERRORMODULE", "Admin");
            errorLogRow.set("SUBERRORMODULE", "Data Deletion/Archiving");
            errorLogRow.set("OWNERID", ownerId);
            errorLogRow.set("PROBABLECAUSE", probCause);
            errorLogRow.set("TYPE", logType);
            errorLogRow.set("ACTION", logAction);

            dataObject = ResourcesUtil.getInstance().constructDataObject();
            dataObject.addRow(errorLogRow);
            ResourcesUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured when adding archive log");
            logger.log(Level.SEVERE, "DataObject : {0}", dataObject);

            e.printStackTrace();
        }
    }

    /**
     * Loads the optional dynamic archive configuration: SDPArchive_Dynamic_<helpdesk id>.xml for a
     * non-default helpdesk, otherwise SDPArchive_Dynamic.xml. Any failure, a missing file
     * included, returns null instead of throwing.
     */
    protected Document getDynamicXmlDocument()
    {
            FileInputStream xmlFileStream = null;
            String fileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator;
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            if ((helpdeskID != null) && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID))
            {
                    fileName += "SDPArchive_Dynamic_" + helpdeskID + ".xml";
            }
            else
            {
                    fileName += "SDPArchive_Dynamic.xml";
            }
            Document doc = null;
            File file = new File(fileName);
            try
            {
                    xmlFileStream = new FileInputStream(file);
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    docBuilderFactory.setIgnoringElementContentWhitespace(true);
                    docBuilderFactory.setIgnoringComments(true);
                    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                    doc = docBuilder.parse(xmlFileStream);
                    return doc;
            }
            catch (Exception e)
            {
                    e.printStackTrace();
                    return null;
            }
            finally
            {
                    if (xmlFileStream != null)
                    {
                            try
                            {
                                    xmlFileStream.close();
                            }
                            catch (Exception ee)
                            {
                                    ee.printStackTrace();
                            }
                    }
            }
    }
    
    
    /**
     * Builds INSERT INTO target (columns) SELECT source.column, … from source where <criteria>,
     * with columns from the source table's ColumnAliases rows plus primaryCol last. E.g. columns A
     * and B with primary ID give INSERT INTO Arc_X (A,B,ID) SELECT X.A,X.B,X.ID from X where ….
     * Only the criteria of sq is used; its joins are not.
     */
    private String getInsertQuery(String targetArchiveTable, String sourceTableName, SelectQueryImpl sq, String primaryCol) throws Exception{
        Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceTableName, QueryConstants.EQUAL);
        Criteria queryCrit = sq.getCriteria();
        Vector columnsVec = DBUtilities.getInstance().getResultVector("ColumnAliases", tableCrit, "COLUMNNAME");
        columnsVec.add(primaryCol);
        String columnName = "";
        
        StringBuffer colsToInsertStr = new StringBuffer("INSERT INTO ");
        StringBuffer colsFromInsertStr = new StringBuffer(" SELECT ");
        
        colsToInsertStr.append(targetArchiveTable).append(" (");
        
        for (int colindex = 0; colindex < columnsVec.size(); colindex++) {
            if (colindex > 0) {
                colsToInsertStr.append(COMMA);
                colsFromInsertStr.append(COMMA);
            }
            columnName = (String) columnsVec.get(colindex);
            colsToInsertStr.append(columnName);
            colsFromInsertStr.append(sourceTableName).append(DOT).append(columnName);            
        }
        
        colsToInsertStr.append(")");
        colsFromInsertStr.append(" from ").append(sourceTableName);
        colsFromInsertStr.append(" where ").append(queryCrit);
        
        colsToInsertStr.append(colsFromInsertStr.toString());
        
        return colsToInsertStr.toString();
    }
    
    /**
     * Moves the request's history folder from fileAttachments to archive/arcHistory. A non-default
     * helpdesk gets its own subfolder. The folder is copied, the source deleted once the batch's
     * transaction commits, and each copied file has its image links rewritten.
     */
    private void handleDescHistory(Long woID) throws Exception
    {
        // fileRange comes from AttachmentUtil's folder naming, so the source and archive folders
        // share the same range name.
        String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        String portalBasedPath="";
        // The default helpdesk uses the base folders; any other helpdesk adds its id as a
        // subfolder.
        portalBasedPath = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpDeskID)? "":helpDeskID+File.separator;   
        File src = new File(SDDataManager.getInstance().getRootDir()+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+"Request"+File.separator+ fileRange+File.separator+woID);
        File dest = new File(SDDataManager.getInstance().getRootDir()+File.separator+"archive"+File.separator+portalBasedPath+"arcHistory"+File.separator+"Request"+File.separator+ fileRange);
        if(src.exists() && src.isDirectory()){
            // copyDirectoryToDirectory places the request's folder inside dest, which is why the
            // files are looked up under dest/woID below.
            FileUtils.copyDirectoryToDirectory(src,dest);
            RelationalAPI.getInstance().afterCommit(() -> FileUtils.deleteQuietly(src));
        }
        // Link rewriting runs on whatever the archive folder holds, even when no source folder
        // existed this time.
        File destFolder = new File(dest.getAbsolutePath()+File.separator+woID);
        File[] destFiles = destFolder.listFiles();
        if(destFiles!=null){   
        for(int i=0; i<destFiles.length; i++)
            {
                if(destFiles[i].isFile())
                {   
                    FileInputStream inputStream = new FileInputStream(destFiles[i]);
                    InputStreamReader streamReader=new InputStreamReader(inputStream,"UTF-8");
                    FileOutputStream outputStream = null;
                    BufferedReader nbr = null;
                    try
                    {
                        nbr = new BufferedReader(streamReader);
                        StringBuilder oldContent = new StringBuilder();
                        String line = null;
                        // readLine drops line breaks, so the rewritten file has its lines joined;
                        // it is read as UTF-8 and written back with the platform default charset.
                        while ((line = nbr.readLine()) != null) {
                            oldContent.append(line);
                        }
                        //update Old Content
                        String modifiedContent = this.modifyContentValue(null, oldContent.toString(), "Arc_WorkOrder");
                        // overwrite the history file with the updated content
                        outputStream = new FileOutputStream(destFiles[i]);
                        outputStream.write(modifiedContent.getBytes());
                    }
                    catch (Exception e) 
                    { 
                        // A failure on one file is logged and the remaining files are still
                        // processed, so it does not fail the segment.
                        logger.log(Level.SEVERE, "Exception while archiving request history", e);
                    }
                    finally{
                        if (nbr != null) {
                            nbr.close();
                        }
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }    
            }   
        }
    }
    
    /**
     * Rewrites inline image sources from request API URLs to archive URLs; only img src values
     * beginning with /api/v3/requests change, and only when a target table is given. Null input
     * returns null, and any other input comes back as the body HTML of the parsed document.
     */
    public String modifyContentValue(String columnName, String value, String targetArchiveTable) throws Exception
    {
        if(value == null){
            return value;
        }
        org.jsoup.nodes.Document htmlDoc = Jsoup.parse(value);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for(org.jsoup.nodes.Element img:imageElements){
            String imageSrc = img.attr("src");
            if (imageSrc.startsWith("/api/v3/requests") && targetArchiveTable != null){
                imageSrc = imageSrc.replaceAll("/api/v3/requests", "/api/v3/archive_requests");
                // E.g. a notes image /api/v3/requests/5/notes/7/x becomes
                // /api/v3/archive_requests/5/archive_notes/7/x; a charge image
                // /api/v3/requests/5/tasks/8/worklogs/9 becomes
                // /api/v3/archive_requests/5/archive_task/8/archive_worklogs/9, while
                // /api/v3/requests/5/worklogs/9 becomes
                // /api/v3/archive_requests/5/archive_worklog/9.
                if("Arc_NotesImages".equals(targetArchiveTable)){
                    imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
                }else if("Arc_ChargesImages".equals(targetArchiveTable)){
                    if(imageSrc.contains("/tasks")){
                        imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
                        imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklogs");
                    }else{
                        imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
                    }
                }else if("Arc_TaskImages".equals(targetArchiveTable)){
                    imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
                }else if("Arc_CommentImages".equals(targetArchiveTable)){
                    imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
                    imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");
                }else if("Arc_TaskDetailsHistoryDiff".equals(targetArchiveTable) && (columnName != null)){
                    if("Comments".equals(columnName)){
                        imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
                        imageSrc = imageSrc.replaceAll("/comments", "/archive_task_comment");
                    }else if("Description".equals(columnName)){
                        imageSrc = imageSrc.replaceAll("/tasks", "/archive_task");
                        imageSrc = imageSrc.contains("/worklogs") ? imageSrc.replaceAll("/worklogs", "/archive_worklogs") : imageSrc;
                    }
                }else if("Arc_WorkOrderHistoryDiff".equals(targetArchiveTable) && (columnName != null)){
                    if("NOTE".equals(columnName)){
                        imageSrc = imageSrc.replaceAll("/notes", "/archive_notes");
                    }else if("Description".equals(columnName)){
                        imageSrc = imageSrc.replaceAll("/worklogs", "/archive_worklog");
                    }
                }else if("Arc_Notification".equals(targetArchiveTable)){
                    imageSrc = imageSrc.replaceAll("/notifications", "/archive_notification");
                }

                img.attr("src", imageSrc);
            }
        }
        
        htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
        // Only the body's inner HTML is returned, so any head content of a full document is
        // dropped.
        value = htmlDoc.body().html();
        
        return value;
    }
    
    /**
     * For this chunk's archived notes, tasks, charges or comments, rewrites image links in the
     * text column and sets MODULE on the joined MediaDetails rows to the images table's entity
     * name, saving both through one update of a cloned data object.
     */
    private void updateImageDetails(String baseTableName, String baseTableColumn, String imagesTable, String descColumn, Long[] idSubArray) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join(baseTableName, imagesTable, new String[]{baseTableColumn}, new String[]{baseTableColumn}, Join.LEFT_JOIN));
        query.addJoin(new Join(imagesTable, "MediaDetails", new String[]{"MEDIAID"}, new String[]{"MEDIAID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(baseTableName, baseTableColumn));
        query.addSelectColumn(Column.getColumn(baseTableName, descColumn));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn(baseTableName, baseTableColumn), idSubArray, QueryConstants.IN));
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        if(!dobj.isEmpty()){
            // Edited rows are applied to the clone, and only the clone is saved.
            DataObject arcDO = (DataObject) dobj.clone();
            Iterator doIter = dobj.getRows(baseTableName);
            while(doIter.hasNext()){
                Row baseRow = (Row)doIter.next();
                String content = baseRow.getString(descColumn);
                content = this.modifyContentValue(null, content, imagesTable);
                baseRow.set(descColumn, content);
                arcDO.updateRow(baseRow);
            }
            
            arcDO.set("MediaDetails", "MODULE", imageTableEntityMap.get(imagesTable));
            ResourcesUtil.getInstance().update(arcDO);
        }
    }
     
        /**
         * Method to copy EMAIL_CC value from WorkOrderStates to Arc_WorkOrder table
         * @param idSubArray - WORKORDERID array
         * @throws Exception 
         */
        private void archiveEmailCCData(Long[] idSubArray) throws Exception{
            // Both tables are read for the same ids; nothing is written unless both return rows,
            // and a null EMAIL_CC leaves the archived row as it was inserted.
            SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            woSql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));
            woSql.setCriteria(this.getCriteria(idSubArray, "WorkOrderStates", "WORKORDERID"));
            DataObject woDO = ResourcesUtil.getInstance().get(woSql);
            
            SelectQueryImpl arcWoSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
            arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
            arcWoSql.addSelectColumn(Column.getColumn("Arc_WorkOrder", "EMAIL_CC"));
            arcWoSql.setCriteria(this.getCriteria(idSubArray, "Arc_WorkOrder", "WORKORDERID"));
            DataObject arcWODO = ResourcesUtil.getInstance().get(arcWoSql);
            
            if(!woDO.isEmpty() && woDO.containsTable("WorkOrderStates") && !arcWODO.isEmpty() && arcWODO.containsTable("Arc_WorkOrder")){
                Iterator woItr = woDO.getRows("WorkOrderStates");
                while (woItr.hasNext())
                {
                    Row woStatesRow = (Row)woItr.next();
                    String email_cc = woStatesRow.getString("EMAIL_CC");
                    if(email_cc != null){
                        Row arcWoRow = arcWODO.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woStatesRow.get("WORKORDERID"), QueryConstants.EQUAL));
                        arcWoRow.set("EMAIL_CC", email_cc);
                        arcWODO.updateRow(arcWoRow);
                    }
                }
                // All changed Arc_WorkOrder rows are saved in a single update.
                ResourcesUtil.getInstance().update(arcWODO);
            }
        }
}
