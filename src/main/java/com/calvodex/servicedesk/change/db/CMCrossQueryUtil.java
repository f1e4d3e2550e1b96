/*
 * Looks up the id of the change manager role by its name through a singleton helper.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class CMCrossQueryUtil {

	/** The role whose holders may be change managers. */
	private static final String CHANGE_MANAGER_ROLE = "SDChangeManager";
	private static CMCrossQueryUtil cmCrossQueryUtil = null;

	/**
	 * The single instance is created lazily under synchronization.
	 */
	public static synchronized CMCrossQueryUtil getInstance() {
		if (cmCrossQueryUtil == null) {
			cmCrossQueryUtil = new CMCrossQueryUtil();
		}
		return cmCrossQueryUtil;
	}

	/** The id of the change manager role (AaaRole). */
	public Long getSDCMRoleID() {
		// The ROLE_ID that is read is cast to Long; nothing is cached, so each call reads AaaRole
		// again.
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), CHANGE_MANAGER_ROLE, QueryConstants.EQUAL), "ROLE_ID");
	}
}
