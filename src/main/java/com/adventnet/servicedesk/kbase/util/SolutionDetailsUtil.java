/*
 * Provides knowledge-base solution helpers that build and run queries through the persistence
 * layer: status lookups, view counts, popular lists, associated problems, approvers, recent
 * comments, owners and non-login access checks. Conversions between status names and ids go
 * through one cached map loaded from Sol_StatusDefinition. The popular-list query and the
 * non-login check both use that map to find the id of the status named "Approved".
 * getLatestSolutionComment builds the list that constructRecentComment reads, so the two must
 * agree on its layout.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionDetailsUtil
{

	private static Logger logger = Logger.getLogger(TopicUtil.class.getName());
	/**
	 * Holds the shared instance; it is filled lazily by the first getInstance call and reused
	 * after that.
	 */
	private static SolutionDetailsUtil solutionDetailsUtil = null;

	public static SolutionDetailsUtil getInstance() throws Exception{
		if(solutionDetailsUtil == null){
			ServiceDeskUtil.getInstance();
			// A class registered under the key "SOLUTION_DETAILS_UTIL" takes priority. A plain
			// instance is created only when the lookup yields null.
			solutionDetailsUtil = (SolutionDetailsUtil) ServiceDeskUtil.getUtilClassInstance("SOLUTION_DETAILS_UTIL",null);
			if(solutionDetailsUtil == null){
				solutionDetailsUtil = new SolutionDetailsUtil();
			}

		}
		return solutionDetailsUtil;
	}
	/**
	 * Removes markup by keeping only the text outside "<...>" pairs, then passes it to StringUtil
	 * with a limit of 100. For example, "ab<p>cd</p>ef" gives "ab", then "cd", then "ef", which
	 * joins to "abcdef". A null argument throws NullPointerException at the first indexOf.
	 */
	public String getTrimmedString(String stringInDB)
	{
		String str = "";
		int startTag = stringInDB.indexOf("<");
		if(startTag == -1)
		{
			// With no "<" at all, the whole string goes straight to the trimmer.
			return StringUtil.getInstance().getTrimmedString(stringInDB, 100);
		}
		// Text before the first tag is kept as is.
		str += stringInDB.substring(0, startTag);
		int endTag = 0;
		int nextStartTag = 0;
		while(true)
		{
			endTag = stringInDB.indexOf(">", startTag); //No i18n
			if(endTag == -1)
			{
				// unclosed "<": keep the remaining text, with "<" written as an entity
				str += stringInDB.substring(startTag).replace("<", "&lt;"); //No i18n
				break;
			}
			nextStartTag = stringInDB.indexOf("<", endTag); //No i18n
			if(nextStartTag == -1)
			{
				// After the last tag, everything up to the end of the string is appended.
				str += stringInDB.substring(endTag + 1, stringInDB.length());
				break;
			}
			str += stringInDB.substring(endTag + 1, nextStartTag);
			// Scanning stops once more than 100 characters have been gathered, because the trimmer
			// cuts at 100 anyway.
			if(str.length() > 100)
			{
				break;
			}
			startTag = nextStartTag;
		}
		return StringUtil.getInstance().getTrimmedString(str, 100);
	}
    /**
     * Method returns solution status name for the given status id
     *@param statusID, the which want to know the name of solution status
     *@return the name of the solution status as String
     * @throws Exception
     */
    public String getSolutionStatusName(Long statusID) throws Exception
    {
        if(statusID != null)
        {
        	// An id missing from the cached map yields null, the same result as a null id.
        	HashMap solutionDOMap = getSolutionStatusFromCache();
        	return (String) solutionDOMap.get(statusID);
        }
        return null;
    }

    /**
     * Method returns solution status id for the given status name
     * @param statusName, name of the solution status of which you want to know the id
     * @return id of the given solution status name as Long object
     * @throws Exception
     */
    public Long getSolutionStatusId(String statusName) throws Exception {
    	// Scans the cached map for an exact, case-sensitive name match. If two ids share a name,
    	// the one returned depends on HashMap iteration order.
    	if(statusName!=null){
    		HashMap<Long,String> solutionDOMap = getSolutionStatusFromCache();
    		for(Map.Entry<Long,String> entry :solutionDOMap.entrySet()) {
    		if(statusName.equals(entry.getValue())) {
    			return entry.getKey();
    			}
    		}
    	}
    	return null;
    }

    /**
     * Reads the id-to-name map from the cache and rebuilds it from Sol_StatusDefinition when it is
     * absent or empty. The rebuilt map is stored under "ALL_SOLUTION_STATUS" and registered with
     * that table name. If the cache misses and the table has no rows, the method returns null.
     */
    private HashMap<Long,String> getSolutionStatusFromCache() throws Exception{
    	
    	HashMap<Long,String> solutionDOMap = (HashMap<Long, String>) CacheUtil.getFromCache("ALL_SOLUTION_STATUS");
    	if(solutionDOMap==null || solutionDOMap.isEmpty()) {
    		 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Sol_StatusDefinition"));
    	        List columnList = new ArrayList();
    	        columnList.add(Column.getColumn("Sol_StatusDefinition","STATUSID"));
    	        columnList.add(Column.getColumn("Sol_StatusDefinition","STATUSNAME"));
    	        columnList.add(Column.getColumn("Sol_StatusDefinition","HELPDESKID"));
    	        sqImpl.addSelectColumns(columnList);
    	       
    	       final DataObject solutionDO = DataAccessUtil.getInstance().get(sqImpl);
    	       if(!solutionDO.isEmpty()) {
    	    		solutionDOMap = new HashMap<Long, String>();
    	    		for (Iterator itr = solutionDO.getRows("Sol_StatusDefinition"); itr.hasNext();) {
    	    			final Row r = (Row) itr.next();
    	    			// Only STATUSID and STATUSNAME go into the map; the HELPDESKID value that
    	    			// was also selected is not kept.
    	    			solutionDOMap.put((Long) r.get("STATUSID"), (String) r.get("STATUSNAME"));
    	    		}
    	    		final ArrayList tableNames = new ArrayList();
    	    		tableNames.add("Sol_StatusDefinition");
    	    		CacheUtil.addToCache("ALL_SOLUTION_STATUS", solutionDOMap, tableNames);
    	       }
    	}
    	return solutionDOMap;
         
    }
    
    /**
     * Method returns solution status as json for the given status id
     * @param statusId, status id of which you want to know status name
     * @return solution status as json object that includes id & name
     * @throws Exception
     */
    public JSONObject getSolutionStatusAsJson(Long statusId) throws Exception{
		JSONObject statusObj = null;
		// A null id gives a null object rather than an empty JSON. The name may be null when the
		// id is not in the status map.
		if(statusId != null){
			statusObj = new JSONObject();
			statusObj.put("id", statusId);
			statusObj.put("name", getSolutionStatusName(statusId));
		}
		return statusObj;
	}

    /**
     * Method increments the hit count of the solution
     * @param solForm, instance of solution which is being viewed
     * @throws Exception
     */
    public void incrementHitCount(SolutionForm solForm) throws Exception {
		Long solutionId =  solForm.getSolutionID();
		UpdateQuery uQuery = new UpdateQueryImpl("SolutionInfo");
		// The addition runs inside the database as NOOFHITS + 1, so concurrent views each add one
		// without reading the value first.
		Column oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn("SolutionInfo", "NOOFHITS"),1);
		oper.setType(Types.INTEGER);
		uQuery.setUpdateColumn("NOOFHITS", oper);
		uQuery.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId,QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(uQuery);
		
		// The form's count is raised by one and then written back as an absolute value over
		// NOOFHITS only where the stored count is lower, so the addition above is never undone.
		solForm.setViewCount(solForm.getViewCount()+1L);
		solForm.setIsUpdateViewCount();
		// Worked example: stored 10 and form 10 leads to 11 after the first update; the form
		// becomes 11, and 11 < 11 fails, so nothing more changes. With form 15, the stored value
		// goes to 11, the form becomes 16, and the second update writes 16.
		Criteria solutionEqualsCriteria = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"), solForm.getSolutionID(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SolutionInfo","NOOFHITS"), solForm.getViewCount(), QueryConstants.LESS_THAN));
		UpdateQuery updateQuery = new UpdateQueryImpl("SolutionInfo");
		updateQuery.setCriteria(solutionEqualsCriteria);
		updateQuery.setUpdateColumn("NOOFHITS", solForm.getViewCount());
		ResourcesUtil.getInstance().update(updateQuery);
	}

    /**
     * Method returns list of problem ids associated with solution
     * @param solID, Long object of Solution Id
     * @return list of problem ids as ArrayList
     * @throws Exception
     */
    public ArrayList<Long> getAssociatedProblems(Long solID) throws Exception
    {

        final String solutnTableName = "SolutionToResolution";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(solutnTableName));
        sql.addSelectColumn(Column.getColumn("SolutionToResolution", "*"));
        Criteria cr = new Criteria(Column.getColumn(solutnTableName, "SOLUTIONID"), solID, QueryConstants.EQUAL);
        sql.setCriteria(cr);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashSet<Long> associatedProblems = new HashSet<Long>();
        Row probRow;
        // The add runs in the loop's update clause, after the body has assigned probRow for the
        // current row.
        for (Iterator itr = dob.getRows(solutnTableName); itr.hasNext(); associatedProblems.add((Long) probRow.get("PROBLEMID")))
        {
            probRow = (Row) itr.next();
        }
        sql = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
        sql.addSelectColumn(Column.getColumn("SolutionToWorkAround", "*"));
        cr = new Criteria(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"), solID, QueryConstants.EQUAL);
        sql.setCriteria(cr);
        dob = DataAccessUtil.getInstance().get(sql);
        Row probRow2;
        for (Iterator itr2 = dob.getRows("SolutionToWorkAround"); itr2.hasNext(); associatedProblems.add((Long) probRow2.get("PROBLEMID")))
        {
            probRow2 = (Row) itr2.next();
        }
        return new ArrayList<Long>(associatedProblems);
    }

    /**
     * Method returns dataobject of public solutions
     * @param count, max number of records to be fetched
     * @param asc, true if sorting order is ascending, false otherwise
     * @return dataobject with popular public solutions
     */
    public DataObject getPopularSolutions(int count, boolean asc) {
		try {
			final SelectQuery sq = getPopularSolutionsSelectQuery(count,asc) ;
			Criteria crt = sq.getCriteria();
			Criteria tempcrt = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);
	        final ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
	        if ((usergp != null) && !usergp.isEmpty()) {
	            final DerivedColumn dc = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
	            // The IN criterion takes a derived column, so the permitted ids are evaluated as a
	            // subquery rather than loaded first.
	            tempcrt = tempcrt.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), dc, QueryConstants.IN));
	        }
	        // The visibility test is ANDed onto the existing criteria, giving ISPUBLIC and
	        // Approved and (no group or permitted).
	        crt = crt.and(tempcrt);
			sq.setCriteria(crt);
			return DataAccessUtil.getInstance().get(sq);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching popular solutions", e);
		}
		return null;
    }

    /**
     * Method returns select query for finding public solutions
     * @param count, max number of records to be fetched
     * @param asc, true if sorting order is ascending, false otherwise
     * @return select query for popular solutions
     * @throws Exception
     */
   public SelectQuery getPopularSolutionsSelectQuery (int count,boolean asc) throws Exception{
	SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));
	sq.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
	sq.addSelectColumn(Column.getColumn("Solution", "TITLE"));
	sq.addSelectColumn(Column.getColumn("Solution", "DESCRIPTION"));
	// The inner join drops solutions without a SolutionInfo row, since both the sort and the
	// ISPUBLIC filter read that table.
	Join j = new Join("Solution", "SolutionInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "Solution", "SolutionInfo", Join.INNER_JOIN);
	sq.addJoin(j);
	sq.addSortColumn(new SortColumn(Column.getColumn("SolutionInfo", "NOOFHITS"), asc));
	sq.setRange(new Range(0,count));
	Criteria crt = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"),true , QueryConstants.EQUAL);
	// The approved status id comes from the cached status map, matched by the exact name
	// "Approved".
	final Long approveStatus = getSolutionStatusId("Approved");
	crt = crt.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, QueryConstants.EQUAL));
	sq.setCriteria(crt);
	return sq;
	}
   
   public DataObject getSolutionDataObject(final Long id) throws Exception {
	   	SelectQuery sq = getSolutionsSelectQuery();
		// setCriteria here is the only filter, so the result holds rows for just this solution id.
		sq.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"),id, QueryConstants.EQUAL));
		DataObject dobj = null;
		try {
			// A query failure is logged and null is returned; no match gives an empty data object.
			dobj = DataAccessUtil.getInstance().get(sq);	
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occuered", e);
		}
        return dobj;
    }
   
   /**
    * Returns a query without criteria; callers must set their own. The inner join to SolutionInfo
    * requires that row to exist. Topic and keyword rows are left-joined, so solutions without them
    * still match.
    */
   public SelectQuery getSolutionsSelectQuery() throws Exception {
        final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
        final Join join = new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        final Join join2 = new Join("Solution", "KB_Topics", new String[] { "TOPICID" }, new String[] { "TOPICID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        final Join join4 = new Join("Solution", "Solution_Keywords", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        sqImpl.addSelectColumn(Column.getColumn("Solution", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("KB_Topics", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Solution_Keywords", "*"));
        // The SOLUTIONID column is added again under an explicit alias of the same name, next to
        // the wildcard selections.
        sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID", "SOLUTIONID"));
        return sqImpl;
    }
   
    /**
     * Returns the last history entry as [first name, time, description] when an AaaUser row was
     * joined, or as [time, description] when it was not. constructRecentComment reads index 2
     * only, so it shows a description only in the three-element form.
     */
    public ArrayList getLatestSolutionComment(final Long solutionId) throws Exception {
    	ArrayList commentshistory = new ArrayList();
    	String userName1 = null;
    	SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("SolutionHistory"));
		Join join2 = new Join("SolutionHistory", "AaaUser", new String[] {"OPERATIONOWNERID" }, new String[] { "USER_ID" }, "SolutionHistory",
		"AaaUser", Join.LEFT_JOIN);
		sqImpl1.addJoin(join2);
		sqImpl1.addSelectColumn(Column.getColumn("SolutionHistory", "*"));
		sqImpl1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Comments_By"));
		// The history is sorted newest first, and getFirstValue reads from it below as the latest
		// entry.
		sqImpl1.addSortColumn(new SortColumn(Column.getColumn("SolutionHistory","OPERATIONTIME"), false));
		sqImpl1.setCriteria(new Criteria(Column.getColumn("SolutionHistory", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
		DataObject dobj1 = DataAccessUtil.getInstance().get(sqImpl1);
		if (dobj1.containsTable("AaaUser")) {
			// The user whose name is read is the one matching the OPERATIONOWNERID of the first
			// history row.
			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"),dobj1.getFirstValue("SolutionHistory",
			"OPERATIONOWNERID"), QueryConstants.EQUAL);
			userName1 = (String) dobj1.getValue("AaaUser", "FIRST_NAME", cri);
			commentshistory.add(userName1);
		}
		if (dobj1.containsTable("SolutionHistory")) {
			commentshistory.add(dobj1.getFirstValue("SolutionHistory","OPERATIONTIME"));
			commentshistory.add(dobj1.getFirstValue("SolutionHistory","DESCRIPTION"));
		}
		return commentshistory;
	}


    /**
     * Replaces the approver set: all existing Solution_Approvers rows for the solution are deleted
     * first. Then one row is added per id in the comma-separated list. Each token must be numeric,
     * because Long.valueOf throws on any other value.
     */
    public void addApproversToSolution(Long solutionId, String userList) throws Exception {
		deletePendingSolutionApprovers(solutionId);
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Vector userIDList = StringUtil.getInstance().makeVector(userList,",");
		for (int i = 0; i < userIDList.size(); i++) {
			Long userID = Long.valueOf((String) userIDList.get(i));
			Row row = new Row("Solution_Approvers");
			row.set("SOLUTIONID", solutionId);
			try {
				row.set("APPROVERID", userID);
			} catch (Exception e) {
				logger.log(Level.INFO, "The user does not exist.");
				}					
		dob.addRow(row);
		}
		ResourcesUtil.getInstance().add(dob);
	}	
	
    /**
     * Deletes every Solution_Approvers row whose SOLUTIONID matches, whatever its state.
     */
    public void deletePendingSolutionApprovers(Long solutionId) throws Exception {
		Column solutnColumn = new Column("Solution_Approvers", "SOLUTIONID");
		Criteria deleteCrit = new Criteria(solutnColumn, solutionId, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(deleteCrit);
	}
    
	/**
	 * Collects the approver ids, maps them to names through CommonUtil, and HTML-encodes each name
	 * followed by "<br><br>". The last "<br>" is then cut off. For example, names A and B give
	 * "A<br><br>B<br>". With no approvers, the result is "-".
	 */
	public String getListOfApprovers(Long solutionId) throws Exception {
		String approvers = "";
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution_Approvers"));
		sqImpl.addSelectColumn(Column.getColumn("Solution_Approvers", "*"));
		Criteria crit = new Criteria(Column.getColumn("Solution_Approvers", "SOLUTIONID"), solutionId,
		QueryConstants.EQUAL);	
		

        sqImpl.setCriteria(crit);
        ArrayList userList = new ArrayList();
        DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
        Row r;
		// The id is added in the loop's update clause, after r has been set in the body.
		for (Iterator itr = dob.getRows("Solution_Approvers"); itr.hasNext(); userList.add((Long) r.get("APPROVERID"))) {
			r = (Row) itr.next();
		}
		if (!userList.isEmpty()) {
			HashMap userMap = CommonUtil.getInstance().getUsertMap(userList);
			Collection col = userMap.values();
			for (Iterator itr = col.iterator(); itr.hasNext();) {
				approvers += XSSEncoder.getInstance().encodeHTML(String.valueOf(itr.next())) + "<br><br>";
			}
		}
		if ("".equals(approvers)) {
			return "-";
		}
		return approvers.substring(0, approvers.length() - "<br>".length());
	}

    /**
     * Expects the list from getLatestSolutionComment and uses only the description at index 2.
     * Resource keys stored in the text are swapped for labels in the current user's bundle. The
     * attachment keys are also prefixed with two line breaks and shown in bold. A list of two or
     * fewer items, or a blank description, gives "-".
     */
    public String constructRecentComment(ArrayList recentComment) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (recentComment.size() > 2) {
            String commentStr = (String) recentComment.get(2);
            if ((commentStr == null) || commentStr.trim().equals("")) {
                return "-";
            }
            commentStr = commentStr.replace("sdp.kbase.comment.saveandapprove", bnd.getString("sdp.kbase.comment.saveandapprove"));
            commentStr = commentStr.replace("sdp.solutions.attachments.deletedby", "<br><br><strong>" + bnd.getString("sdp.solutions.attachments.deletedby") + "</strong>");
            commentStr = commentStr.replace("sdp.solutions.attachments.addedby", "<br><br><strong>" + bnd.getString("sdp.solutions.attachments.addedby") + "</strong>");
            return commentStr;
        }
        return "-";
    }

    /**
     * Method returns list of solutions to a particular topic
     * @param topicId
     * @return list of solutions belonging to the topic as ArrayList
     * @throws Exception
     */
    public ArrayList getSolutionsForTopic(Long topicId) throws Exception{
        ArrayList solList = new ArrayList();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "*"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"),topicId,QueryConstants.EQUAL));
        DataObject solDO = DataAccessUtil.getInstance().get(sqImpl);
        Row r;
        for(Iterator itr=solDO.getRows("Solution"); itr.hasNext() ; solList.add((Long) r.get("SOLUTIONID")))
            r=(Row)itr.next();

        return solList;
    }
    
    /**
	 * Method returns the solution owner id for the given solution owner name
	 * 
	 * @param techName
	 *            , solution owner name
	 * @throws Exception
	 * @return solution owner id as Long object
	 */
	public Long getSolutionOwnerIdByName(String techName) throws Exception {
		// The search covers only technicians with solution edit permission. The match ignores
		// case, and the first hit in the map's insertion order wins. A null name never matches,
		// because equalsIgnoreCase(null) is false, so the method returns null.
		LinkedHashMap<Long, HashMap> techMap = SolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermission();
		for (Iterator<Long> itr = techMap.keySet().iterator(); itr.hasNext();) {
			Long id = itr.next();
			HashMap map = techMap.get(id);
			String name = (String) map.get("name");
			if (name.equalsIgnoreCase(techName)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Method returns the solution owner as json for the given solution owner id
	 * @param solutionOwnerID
	 * @return solution owner as json object that includes id & name
	 * @throws Exception
	 */
	public JSONObject getSolutionOwnerAsJson(Long solutionOwnerID) throws Exception{
		JSONObject solutionOwnerObj = null;
		LinkedHashMap<Long, HashMap> techMap = SolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermission();
		// The loop condition stops iterating once a match has built the object. An id outside the
		// edit-permission map leaves the result null.
		for (Iterator<Long> itr = techMap.keySet().iterator(); itr.hasNext() && solutionOwnerObj == null;) {
			Long id = itr.next();
			HashMap map = techMap.get(id);
			String name = (String) map.get("name");
			if (id.equals(solutionOwnerID)) {
				solutionOwnerObj = new JSONObject().put("id", id).put("name", name);
			}
		}
		return solutionOwnerObj;
	}

	/**
	 * This overload takes a solution id and reads that solution's STATUSID directly from the
	 * Solution table, without using the status cache.
	 */
	public Long getSolutionStatusId(Long solutionId) throws Exception {
		Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL);
		return (Long) DBUtilities.getInstance().getResultObject("Solution", criteria1, "STATUSID");
	}
	
	/**
	 * Method returns boolean value as true for authorized solution for non-login users otherwise false
	 * @param solutionId for authentication
	 * @return true for authorized solution otherwise false
	 * @throws Exception
	 */
	public boolean isSolutionAuthorizedForNonLogin(Long solutionId) throws Exception {
		// Boolean.valueOf yields true only for the text "true", ignoring case; any other value,
		// including null, disables non-login viewing.
		final Boolean nonLoginValue = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN"));
		final Long statusId = getInstance().getSolutionStatusId("Approved");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
		Join join = new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.INNER_JOIN);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
		Criteria c=new Criteria(Column.getColumn("Solution","SOLUTIONID"),solutionId,QueryConstants.EQUAL);
		// Access requires that the solution be Approved, have no user group, and be public, all at
		// once. If any one fails, the query returns no rows.
		c = c.and(new Criteria(Column.getColumn("Solution", "STATUSID"), statusId, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), false, QueryConstants.EQUAL));		
		c = c.and(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, QueryConstants.EQUAL));
		sqImpl.setCriteria(c);
		final DataObject dobj = ResourcesUtil.getInstance().get(sqImpl);
		// The query runs even when the setting is off. Both a non-empty result and the setting are
		// needed to return true.
		if (!dobj.isEmpty() && nonLoginValue) {
			return true;
		} else {
			return false;
		}
	}
	

}
