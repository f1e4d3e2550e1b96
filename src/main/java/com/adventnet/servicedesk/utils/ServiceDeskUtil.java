/*
 * Singleton helper around the signed-in user and product settings. The user id comes from
 * SignInFilter for the current thread, and most user methods start from it. The login name, user
 * type and role checks each run a fresh database read through DBUtilities or DataAccessUtil. Role
 * checks feed the site logic: getSiteRestrictionCriteria combines isSiteEnabled, the SDAdmin role
 * and getUserSites into one criterion. Other methods read GlobalConfig settings, the license, and
 * the helpdesk context from a thread-local.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SignInFilter;
import com.calvodex.license.LicenseStandIn;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = null;
    private static final Long SYSTEM_USER_ID = 1L;
    /**
     * Created when the class loads and shared by every caller of getSDAuthorizationUtil.
     */
    private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /** The signed-in user of this request's thread. */
    public Long getUserId() {
        return SignInFilter.getCurrentUser();
    }

    /**
     * Resolves the user through the thread's signed-in user, the same way getUserId does.
     */
    public Long getLoggedInUserID(javax.servlet.http.HttpServletRequest request) {
        return getUserId();
    }

    public Long getSystemUser() {
        // Returns the fixed SYSTEM_USER_ID constant on every call.
        return SYSTEM_USER_ID;
    }

    public String getLoginName() {
        // Returns null when no user is signed in, without touching the database.
        Long userId = getUserId();
        if (userId == null) {
            return null;
        }
        return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "NAME");
    }

    public String getLoginId() {
        return getLoginName();
    }

    public Long getUserID(String loginName) {
        // The false flag matches the login name without regard to case.
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false), "USER_ID");
    }

    public String getUserName(Long userId) {
        return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
    }

    public String getUserEMailID(Long userId) {
        return (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "EMAILID");
    }

    /** "Technician" or "Requester", for the signed-in user. */
    public String getUserType() {
        Boolean tech = (Boolean) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), getUserId(), QueryConstants.EQUAL), "ISTECHNICIAN");
        // A null or false flag yields Requester; only Boolean.TRUE yields Technician.
        return Boolean.TRUE.equals(tech) ? "Technician" : "Requester";
    }

    /** Whether the signed-in user holds the role of that name. */
    public boolean isUserContainsRole(String roleName) {
        return isUserContainsRole(getUserId(), roleName);
    }

    public boolean isUserContainsRole(Long userId, String roleName) {
        // A null id denies every role without running a query, so a thread with no signed-in user
        // fails all role checks.
        if (userId == null) {
            return false;
        }
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaUserRole"));
        query.addJoin(new com.adventnet.ds.query.Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The user must hold a role whose name matches without regard to case; any matching row
        // means the role is held.
        query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, false)));
        try {
            return !DataAccessUtil.getInstance().get(query).isEmpty();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Role check failed", e);
            return false;
        }
    }

    /** Instance of the class registered for the key in GlobalConfig (category UtilClass), else null. */
    public static Object getUtilClassInstance(String key, String mspClass) {
        // Under an MSP license, mspClass is used directly and GlobalConfig is not read; otherwise
        // a missing UtilClass setting returns null.
        String className = isMSPLicense() ? mspClass : GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UtilClass");
        if (className == null) {
            return null;
        }
        try {
            // The class needs a no-argument constructor. A missing class, a missing constructor or
            // a constructor that throws is logged and gives null.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Util class " + className + " for " + key + " not loaded", e);
            return null;
        }
    }

    public static boolean isMSPLicense() {
        return LicenseStandIn.isMSPEdition();
    }

    public boolean isModuleEnabled(String module) {
        return LicenseStandIn.isModuleLicensed(module);
    }

    /**
     * The folder that holds fileAttachments: the setting AttachmentPath (category Attachment) when set, else the
     * server home. Stored attachment paths start with ".." (relative to bin/), replaced by this folder.
     */
    public String getAttachmentPath() {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentPath", "Attachment");
        // A blank setting counts as unset and falls back to the root directory.
        if (path == null || path.trim().isEmpty()) {
            path = com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir();
        }
        // Exactly one trailing separator is dropped; for example, "/data/att/" becomes
        // "/data/att", so callers can append their own separator.
        return path.endsWith(java.io.File.separator) ? path.substring(0, path.length() - 1) : path;
    }

    /** The help desk's own subfolder ("<id>/") for a help desk other than the default one, else "". */
    public String getPortalBasedPath() {
        Long helpdeskId = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        // Example: a helpdesk 5 that is not the default gives "5/" with the Unix separator; a
        // null, negative or default helpdesk gives "".
        return helpdeskId != null && helpdeskId >= 0L && !com.calvodex.mdh.MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) ? helpdeskId + java.io.File.separator : "";
    }
    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return AUTHORIZATION_UTIL;
    }
    /**
     * Criteria on tableName.SITEID limiting records to the user's sites and to records without a site; null when
     * nothing is restricted (sites not in use, or an SDAdmin user).
     */
    public com.adventnet.ds.query.Criteria getSiteRestrictionCriteria(Long userId, String tableName) {
        // Null means no restriction, so callers must check for null before ANDing the result.
        if (!isSiteEnabled() || isUserContainsRole(userId, "SDAdmin")) {
            return null;
        }
        Criteria noSite = new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL);
        java.util.Set siteIds = getUserSites(userId).keySet();
        // Example: sites {3, 7} give SITEID IN (3, 7) OR SITEID null; with no sites, only records
        // without a site match.
        return siteIds.isEmpty() ? noSite : new Criteria(Column.getColumn(tableName, "SITEID"), siteIds.toArray(new Long[0]), QueryConstants.IN).or(noSite);
    }
    /**
     * The time in the date format of the settings (GlobalConfig Personalize/DATE_FORMAT, default
     * "dd MMM yyyy, hh:mm a") and the user's locale; defaultValue when the time is null.
     */
    public static String getTimeAsString(Long userId, Long time, String defaultValue) {
        if (time == null) {
            return defaultValue;
        }
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // must not be shared between threads.
        String pattern = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "Personalize");
        java.util.Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        return new java.text.SimpleDateFormat(pattern == null || pattern.isEmpty() ? "dd MMM yyyy, hh:mm a" : pattern, locale).format(new java.util.Date(time));
    }
    /** The sites of the user, id to name by name: every site for SDAdmin, else the user's own (UserToSite). */
    public java.util.Map getUserSites(Long userId) {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        // SDAdmin gets every site without the join; other users get only the sites linked in
        // UserToSite.
        if (!isUserContainsRole(userId, "SDAdmin")) {
            query.addJoin(new com.adventnet.ds.query.Join("SiteDefinition", "UserToSite", new String[]{"SITEID"}, new String[]{"SITEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("UserToSite", "USERID"), userId, QueryConstants.EQUAL));
        }
        query.addSortColumn(new com.adventnet.ds.query.SortColumn("SiteDefinition", "SITENAME", true));
        // LinkedHashMap keeps the SITENAME order of the query.
        java.util.Map<Long, String> sites = new java.util.LinkedHashMap<Long, String>();
        java.util.Iterator rows = DataAccessUtil.getInstance().get(query).getRows("SiteDefinition");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            sites.put(row.getLong("SITEID"), row.getString("SITENAME"));
        }
        return sites;
    }
    /** Whether request sign-off is switched on (GlobalConfig Signoff/ENABLE_SIGNOFF). */
    public boolean isSignoffEnabled() {
        // parseBoolean gives true only for "true" in any case; a missing setting or any other text
        // is false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_SIGNOFF", "Signoff"));
    }
    /** Sites are in use once a site is defined. */
    public boolean isSiteEnabled() {
        return DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, 1), "SITEID") != null;
    }
}
