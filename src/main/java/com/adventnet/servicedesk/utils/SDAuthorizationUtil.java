/*
 * Checks a permission against the signed-in user's roles through ServiceDeskUtil; holders of
 * SDAdmin pass every check.
 */
package com.adventnet.servicedesk.utils;

/** Permission checks of the signed-in user: a permission is granted by a role of that name, or by SDAdmin. */
public class SDAuthorizationUtil {

    public boolean isUserPermitted(javax.servlet.http.HttpServletRequest request, String permission) {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        return util.isUserContainsRole(permission) || util.isUserContainsRole("SDAdmin");
    }
}
