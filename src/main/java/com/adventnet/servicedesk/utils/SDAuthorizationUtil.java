package com.adventnet.servicedesk.utils;

public interface SDAuthorizationUtil {
    boolean isUserPermitted(javax.servlet.http.HttpServletRequest a0, String a1);
}
