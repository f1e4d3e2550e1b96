package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil {
    public String getAttachmentPath() { throw new UnsupportedOperationException(); }
    public static com.adventnet.servicedesk.utils.ServiceDeskUtil getInstance() { throw new UnsupportedOperationException(); }
    public Long getLoggedInUserID(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
    public String getLoginId() { throw new UnsupportedOperationException(); }
    public String getLoginName() { throw new UnsupportedOperationException(); }
    public String getPortalBasedPath() { throw new UnsupportedOperationException(); }
    public static com.adventnet.servicedesk.utils.SDAuthorizationUtil getSDAuthorizationUtil() { throw new UnsupportedOperationException(); }
    public com.adventnet.ds.query.Criteria getSiteRestrictionCriteria(Long a0, String a1) { throw new UnsupportedOperationException(); }
    public Long getSystemUser() { throw new UnsupportedOperationException(); }
    public static String getTimeAsString(Long a0, Long a1, String a2) { throw new UnsupportedOperationException(); }
    public String getUserEMailID(Long a0) { throw new UnsupportedOperationException(); }
    public Long getUserID(String a0) { throw new UnsupportedOperationException(); }
    public Long getUserId() { throw new UnsupportedOperationException(); }
    public String getUserName(Long a0) { throw new UnsupportedOperationException(); }
    public java.util.Map getUserSites(Long a0) { throw new UnsupportedOperationException(); }
    public String getUserType() { throw new UnsupportedOperationException(); }
    public static Object getUtilClassInstance(String a0, String a1) { throw new UnsupportedOperationException(); }
    public static boolean isMSPLicense() { throw new UnsupportedOperationException(); }
    public boolean isModuleEnabled(String a0) { throw new UnsupportedOperationException(); }
    public boolean isSignoffEnabled() { throw new UnsupportedOperationException(); }
    public boolean isSiteEnabled() { throw new UnsupportedOperationException(); }
    public boolean isUserContainsRole(String a0) { throw new UnsupportedOperationException(); }
}
