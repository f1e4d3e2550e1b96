/*
 * Answers change lookups with id-to-name maps and id lists. The private query method selects every
 * column of one table, with an optional criterion and an ascending sort. The names method turns
 * those rows into an id-to-NAME map, so the definition getters only choose the table, criterion
 * and sort. getAllChangeID adds the site restriction from ServiceDeskUtil and, for
 * non-technicians, the initiator condition.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Change queries: the changes a user may see, and the stage, status, risk and reason definitions.
 */
public class CMQueryUtil {

	private static CMQueryUtil cmQueryUtil = null;

	public static synchronized CMQueryUtil getInstance() {
		if (cmQueryUtil == null) {
			cmQueryUtil = new CMQueryUtil();
		}
		return cmQueryUtil;
	}

	/** Ids of the changes within the user's site scope, by id; a requester sees only the changes he requested. */
	public List<Long> getAllChangeID(Long userId) {
		// This is null when the user's sites restrict nothing, so the null check below decides
		// between AND and the plain own criterion.
		Criteria criteria = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(userId, "ChangeDetails");
		if (!UserAdminUtil.getInstance().isTechnician(userId)) {
			Criteria own = new Criteria(Column.getColumn("ChangeDetails", "INITIATORID"), userId, QueryConstants.EQUAL);
			// Example: a requester with a site restriction gets the site criteria AND INITIATORID
			// = userId; without a restriction, only INITIATORID = userId.
			criteria = criteria == null ? own : criteria.and(own);
		}
		List<Long> changeIds = new ArrayList<Long>();
		// The list keeps the ascending CHANGEID order of the query.
		Iterator rows = DataAccessUtil.getInstance().get(query("ChangeDetails", criteria, "CHANGEID")).getRows("ChangeDetails");
		while (rows.hasNext()) {
			changeIds.add(((Row) rows.next()).getLong("CHANGEID"));
		}
		return changeIds;
	}

	/** Stages in workflow order, id to name. */
	public Map getAllStageDefinition() {
		// Sorted by STAGEINDEX rather than by id, unlike the status lookups.
		return names("Change_StageDefinition", "WFSTAGEID", null, "STAGEINDEX");
	}

	/** Every status of every stage, id to name. */
	public Map getAllStatusDefinition() {
		return names("Change_StatusDefinition", "WFSTATUSID", null, "WFSTATUSID");
	}

	/** Statuses of the stage, id to name; the inactive ones only with withInactive. */
	public Map getStatusListForStage(Long stageId, boolean withInactive, Object helpdeskId, Object templateId, Object changeId) {
		Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL);
		// Only Boolean.TRUE counts as active; rows with ISACTIVE false or null are left out unless
		// withInactive is set.
		if (!withInactive) {
			criteria = criteria.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		return names("Change_StatusDefinition", "WFSTATUSID", criteria, "WFSTATUSID");
	}

	/** The status of the stage that approves the change, -1 when the stage has none. */
	public Long getApprovedStatusId(Long stageId) {
		return statusOfType(stageId, "Approved");
	}

	/** The status of the stage that rejects the change, -1 when the stage has none. */
	public Long getRejectedStatusId(Long stageId) {
		return statusOfType(stageId, "Rejected");
	}

	/** Active risks (only riskId when given), id to name. */
	public ReadOnlyMap getActiveRiskDetails(Long riskId) {
		return activeNames("Change_RiskDefinition", "RISKID", riskId);
	}

	/** Active reasons for change (only reasonId when given), id to name. */
	public ReadOnlyMap getActiveReasonForChangeDetails(Long reasonId) {
		return activeNames("Change_ReasonDefinition", "REASONFORCHANGEID", reasonId);
	}

	private Long statusOfType(Long stageId, String statusType) {
		Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSTYPE"), statusType, QueryConstants.EQUAL));
		// Uses names only for its ordered key set; the names themselves are discarded.
		Iterator<Long> ids = names("Change_StatusDefinition", "WFSTATUSID", criteria, "WFSTATUSID").keySet().iterator();
		// A stage without a status of that type gives -1 as a Long instead of null.
		return ids.hasNext() ? ids.next() : Long.valueOf(-1L);
	}

	private ReadOnlyMap activeNames(String table, String idColumn, Long id) {
		Criteria criteria = new Criteria(Column.getColumn(table, "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
		// A null id returns every active row; a given id returns at most that row, and nothing if
		// it is inactive.
		if (id != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
		}
		return names(table, idColumn, criteria, idColumn);
	}

	private ReadOnlyMap<Long, String> names(String table, String idColumn, Criteria criteria, String sortColumn) {
		ReadOnlyMap<Long, String> names = new ReadOnlyMap<Long, String>();
		// Every table passed in must have a NAME column, which becomes the map value; the id
		// column is read as a Long.
		Iterator rows = DataAccessUtil.getInstance().get(query(table, criteria, sortColumn)).getRows(table);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			names.put(row.getLong(idColumn), row.getString("NAME"));
		}
		return names;
	}

	private SelectQuery query(String table, Criteria criteria, String sortColumn) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		// The sort is always ascending, and the sort column is required even when the criterion is
		// null.
		query.addSortColumn(new SortColumn(table, sortColumn, true));
		return query;
	}
}
