/*
 * Links shared SDeskAttachment rows to one record of a module, picking the link table and id
 * column from the module name for both reading and writing. addModuleJoins narrows an attachment
 * query to one record by adding an inner join to that link table and an equality criteria on the
 * record id. For "Chat" it builds a new query instead. addModuleRow appends a link row to the
 * caller's DataObject and returns it; for problem impact, root cause and symptom links it also
 * stamps the parent record's updated-by user and time through ResourcesUtil. readHistoryFiles
 * builds a path under the attachment area and returns the text of a stored history HTML file.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdAttachmentUtil implements AttachmentUtilInterface{
	/**
	 * Stays null until the first getInstance call, then holds the one instance that later calls
	 * return.
	 */
	public static HdAttachmentUtil util = null;
	public static Logger logger = Logger.getLogger(HdAttachmentUtil.class.getName());
    
	public HdAttachmentUtil() throws Exception {
		logger.log(Level.INFO," HdAttachmentUtil ");

	}

	/**
	 * Creates the instance on first call and caches it; the constructor only logs, so the instance
	 * carries no state of its own.
	 */
	public static HdAttachmentUtil getInstance() throws Exception {
		if (util == null) {
			util = new HdAttachmentUtil();
		}
		return util;
	}

	/**
	 * Each branch sets the record filter with setCriteria rather than combining it with criteria
	 * already on sql. An unknown moduleName leaves join null, so the query comes back unchanged. A
	 * null moduleName throws at the first equals. Example: "Problem" with modID 5 adds an inner
	 * join to ProblemFileAttachment and the filter PROBLEMID = 5.
	 */
	public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID) {

		Join join = null;
		if (moduleName.equals("Solutions")) {

			join = new Join("SDeskAttachment", "SolutionsAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), modID, QueryConstants.EQUAL));
			
		} else if (moduleName.equals("Product")) {

			join = new Join("SDeskAttachment", "ComponentAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ComponentAttachment", "COMPONENTID"), modID, QueryConstants.EQUAL));
			
		} else if (moduleName.equals("Problem")) {

			join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID, QueryConstants.EQUAL));
			
		} else if (moduleName.equals("Change")) {

			join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			
		} else if (moduleName.equals("ChangeAssess")) {
			join = new Join("SDeskAttachment", "AssessmentFileAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"), modID, QueryConstants.EQUAL));
			
		} else if (moduleName.equals("Problem_Attach")) {

			// Builds the same join and criteria as "Problem", so the two names read the same link
			// table.
			join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			
		} else if (moduleName.equals("ReleaseNotifications")) {
			join = new Join("SDeskAttachment", "ReleaseNotify_Attachments", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ReleaseNotify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
		} else if (moduleName.equals("Notification") || moduleName.equals("problem_notification")) {
			join = new Join("SDeskAttachment", "Notify_Attachments", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Notify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
		} else if (moduleName.equals("Project")) {
			// joins for project, milestone & task attachments
			join = new Join("SDeskAttachment", "ProjectAttachments", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ProjectAttachments", "PROJECTID"), modID, QueryConstants.EQUAL));
		} else if (moduleName.equals("MileStone")) {
			join = new Join("SDeskAttachment", "MileStoneAttachments", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("MileStoneAttachments", "MILESTONEID"), modID, QueryConstants.EQUAL));
		} else if (moduleName.equals("Task")) {
			join = new Join("SDeskAttachment", "TaskAttachments", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("TaskAttachments", "TASKID"), modID, QueryConstants.EQUAL));
		} else if (moduleName.startsWith("Problem_IMPACTDESC") || moduleName.equals("impact_details")) {
			join = new Join("SDeskAttachment", "ImpactDetailsAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ImpactDetailsAttachment", "IMPACTID"), modID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
		} else if (moduleName.startsWith("Problem_ROOTCAUSE") || moduleName.equals("root_cause")) {
			join = new Join("SDeskAttachment", "RootCauseAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("RootCauseAttachment", "ROOTCAUSEID"), modID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
		} else if (moduleName.startsWith("Problem_SYMPTOMS") || moduleName.equals("symptoms")) {
			join = new Join("SDeskAttachment", "SymptomAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("SymptomAttachment", "SYMPTOMID"), modID, QueryConstants.EQUAL);
			sql.setCriteria(crit);
		} else if (moduleName.equals("Chat")) {

			// Chat ignores the query passed in and roots a new one at Chat_Info. join stays null,
			// so the block after the chain adds nothing more.
			sql = null;

			Table chatInfoTable = new Table("Chat_Info");
			sql = new SelectQueryImpl(chatInfoTable);
			
			// Left joins keep a chat row even when it has no attachments; its ChatAttachments
			// columns then come back empty.
			Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, Join.LEFT_JOIN);
			sql.addJoin(chatAttachmentsJoin);

			Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.LEFT_JOIN);
			sql.addJoin(attachmentJoin);

			sql.addSelectColumn(new Column("Chat_Info", "*"));
			sql.addSelectColumn(new Column("ChatAttachments", "*"));

			// Filters on CHATID rather than on an attachment link id, so every Chat_Info row of
			// that chat is returned.
			sql.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"), modID, QueryConstants.EQUAL));

		}

		// Only the link-table branches set join; the Chat branch has already added its own joins
		// to the new query.
		if (join != null) {
			sql.addJoin(join);
		}
		return sql;
	}

	public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1, Long userID, Long time,String desc) throws Exception {
		// Delegates with isDescAsAtachment set to false.
		return addModuleRow(attDO, moduleName, modId, attRow1, userID, time, desc, false);
	}


	/**
	 * Each matching branch builds one link row whose ATTACHMENTID is copied from attRow1, so
	 * attRow1 must already carry the attachment's id. Names with no branch return attDO unchanged.
	 * Product and ChangeAssess also record userID and time, under differently spelt columns
	 * (ATTACHED_BY against ATTACHEDBY). Only ChangeAssess stores desc, as TITLE.
	 */
	public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1, Long userID,Long time, String desc, boolean isDescAsAtachment) throws Exception {

		if (moduleName.equals("Solutions")) {

			Row attRow = new Row("SolutionsAttachment");
			attRow.set("SOLUTIONID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
			
		} else if (moduleName.equals("Product")) {

			Row attRow = new Row("ComponentAttachment");
			attRow.set("COMPONENTID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attDO.addRow(attRow);
			
		} else if (moduleName.equals("Problem")) {
			Row attRow = new Row("ProblemFileAttachment");
			attRow.set("PROBLEMID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		} else if (moduleName.equals("Change")) {
			Row attRow = new Row("ChangeFileAttachment");
			attRow.set("CHANGEID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		} else if(moduleName.equals("Release")) {
			Row attRow = new Row("ReleaseAttachments");
			attRow.set("RELEASEID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}else if(moduleName.equals("ReleaseNotifications")) {
			Row attRow = new Row("ReleaseNotify_Attachments");
			attRow.set("NOTIFICATIONID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}else if (moduleName.equals("Project") || moduleName.equals("MileStone") || moduleName.equals("Task") ) {
			// getTableDetails supplies the table name at index 0 and the record id column at index
			// 1 for these three modules.
			AttachmentForm attachForm=new AttachmentForm();
			String[] tableDetails = attachForm.getTableDetails(moduleName);
			Row attRow = new Row(tableDetails[0]);
			attRow.set(tableDetails[1],modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}else if (moduleName.equals("ChangeAssess")) {
			Row attRow = new Row("AssessmentFileAttachment");
			attRow.set("ASSESSMENTID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHEDBY",userID);
			attRow.set("ATTACHEDON",time);
			attRow.set("TITLE",desc);
			attDO.addRow(attRow);
		} else if (moduleName.equals("Problem_Attach")) {
			Row attRow = new Row("ProblemFileAttachment");
			attRow.set("PROBLEMID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		} else if (moduleName.equals("Problem_IMPACTDESC")|| moduleName.equals("impact_details")) {
			Row attRow = new Row("ImpactDetailsAttachment");
			attRow.set("IMPACTID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			// The parent record is read and updated right away through ResourcesUtil, apart from
			// attDO. The stamp therefore changes whatever later happens to the link row.
			setUpdatedByInProblemSubEntityFromSystemToUserId("IMPACT",modId,userID);
			attDO.addRow(attRow);
		} else if (moduleName.equals("Problem_ROOTCAUSE")|| moduleName.equals("root_cause")) {
			Row attRow = new Row("RootCauseAttachment");
			attRow.set("ROOTCAUSEID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			setUpdatedByInProblemSubEntityFromSystemToUserId("ROOTCAUSE",modId,userID);
			attDO.addRow(attRow);
		} else if (moduleName.equals("Problem_SYMPTOMS")|| moduleName.equals("symptoms")) {
			Row attRow = new Row("SymptomAttachment");
			attRow.set("SYMPTOMID", modId);
			attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
			setUpdatedByInProblemSubEntityFromSystemToUserId("SYMPTOM",modId,userID);
			attDO.addRow(attRow);
		}

		return attDO;
	}




	/*
	 * Sets the updated-by user and updated time of a problem sub module (impact, root cause, symptom)
	 * to the given user when an attachment is added
	 */
	private void setUpdatedByInProblemSubEntityFromSystemToUserId(String submodule,Long modID,Long userID) throws Exception
	{
		// The table name is the sub-module name except for IMPACT, which maps to IMPACTDETAIL. The
		// id column is always the sub-module plus "ID", for example IMPACTID on IMPACTDETAIL.
		String tableName=submodule;
		if(tableName.equalsIgnoreCase("IMPACT")){
			tableName="IMPACTDETAIL";
		}
		SelectQuery squery = new SelectQueryImpl(new Table(tableName));
		Column column = new Column(tableName, "*");
		squery.addSelectColumn(column);
		Criteria scriteria = new Criteria(Column.getColumn(tableName, submodule+"ID"), modID, QueryConstants.EQUAL);
		squery.setCriteria(scriteria);
		DataObject Dobj=ResourcesUtil.getInstance().get(squery);

		// ROOTCAUSE columns use an RC_ prefix. The others take the first three letters of the
		// sub-module: IMPACT gives IMP_UPDATED_BY and SYMPTOM gives SYM_UPDATED_BY. Times are
		// epoch milliseconds.
		if(!Dobj.isEmpty()){
			if(submodule.equalsIgnoreCase("ROOTCAUSE")){
				Dobj.set("ROOTCAUSE", "RC_UPDATED_BY", userID);
				Dobj.set("ROOTCAUSE", "RC_UPDATED_ON", Long.valueOf(System.currentTimeMillis()));
			}else{
				Dobj.set(tableName,submodule.substring(0, 3)+"_UPDATED_BY", userID);
				Dobj.set(tableName,submodule.substring(0, 3)+"_UPDATED_ON",Long.valueOf(System.currentTimeMillis()));	
			}
		}
		ResourcesUtil.getInstance().update(Dobj);
	}


	/**
	 * Returns the file's text, or an empty string when it cannot be read. Example: diffId 12,
	 * position "3" and woID 40 read 12_3.html from the Request history folder for work order 40. A
	 * columnName of "RESOLUTION" reads from the Resolution folder instead.
	 */
	public String readHistoryFiles(Long diffId,String position,Long woID,String columnName)
	{
		StringBuilder content = new StringBuilder();
		try
		{
			// position is the only caller-supplied text placed in the file name, so traversal
			// characters are stripped from it before the name is built.
			position=SecurityUtil.getInstance().removeDirectoryTraversalChars(position);
			String filename=diffId+"_"+position+".html";
			ServiceDeskUtil.getInstance().getAttachmentPath();
			// AttachmentUtil maps the work order id to a range folder; that folder sits between
			// the history type folder and the woID folder.
			String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
			// portalBasedPath is joined directly before "History" with no separator added here.
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
			String filePath=".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+"Request"+File.separator+fileRange+File.separator+woID+File.separator+filename;
			if(columnName != null && columnName.equals("RESOLUTION"))
			{
				filePath=".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+"Resolution"+File.separator+fileRange+File.separator+woID+File.separator+filename;
			}
			// The path built so far is relative, starting with "..". AttachmentUtil turns it into
			// an absolute path before the file is opened.
			filePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
			// try-with-resources closes both readers, even when reading fails partway.
			try (FileReader fileReader = new FileReader(filePath);
					BufferedReader reader = new BufferedReader(fileReader))
			{
				String line = null;
				while((line=reader.readLine())!=null)
				{
					// readLine strips line terminators, so the returned content holds the lines
					// joined with no line breaks.
					content.append(line);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a missing file, is logged at INFO and not rethrown. The
			// method then returns whatever was read before the failure.
			logger.log(Level.INFO,"Exception while reading the description history file::"+e);
		}
		return content.toString();
	}

}
