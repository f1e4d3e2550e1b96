/*
 * Drives the resolution action through the test web server with different logins and query strings
 * and checks the rendered page text. createRows seeds three users, two requests (4100 by 4001 and
 * 4200 by 4003), an owner for 4100, and a resolution for each, both written by 4002. Tests cover
 * viewing, saving, permission denials and the messages for missing or bad request ids. The woID
 * parameter selects the request that is checked and shown.
 */
package com.adventnet.servicedesk.workorder.action;

import static com.adventnet.servicedesk.TestDatabase.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.WebTestServer;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resolution action as Struts runs it (struts-config.xml mapping /AddResolution.do) in the web application. */
public class RequestResolutionActionTest {

    @BeforeClass
    public static void createRows() throws Exception {
        // 4002 holds both role rows, while 4001 and 4003 each hold only one of them.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4001, 'Rita Requester'), (4002, 'Tom Tech'), (4003, 'Nora Nobody')",
            "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (4001, 'rita4'), (4002, 'tom4'), (4003, 'nora4')",
            "INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (4001, 2), (4002, 2), (4002, 3), (4003, 3)",
            "INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE, ISFCR) VALUES (4100, 4001, 'Printer jam', TRUE), (4200, 4003, 'Payroll', FALSE)",
            "INSERT INTO WorkOrderStates (WORKORDERID, OWNERID) VALUES (4100, 4002)",
            "INSERT INTO RequestResolution (REQUESTID, RESOLUTION, TECHNICIANID, LASTUPDATEDTIME) VALUES (4100, 'Removed the stuck sheet', 4002, 0), (4200, 'Salary sheet fixed', 4002, 0)");
    }

    private static HttpURLConnection open(String query, String login) throws Exception {
        return WebTestServer.get("/AddResolution.do?" + query, login);
    }

    @Test
    public void viewShowsTheStoredResolutionAndFirstCallFlag() throws Exception {
        // rita4 is the requester of 4100.
        HttpURLConnection con = open("mode=viewWOResolution&woID=4100", "rita4");
        assertEquals(200, con.getResponseCode());
        String page = WebTestServer.body(con);
        assertTrue(page, page.contains("Resolution of request 4100"));
        assertTrue(page, page.contains("Removed the stuck sheet"));
        assertTrue(page, page.contains("Updated by Tom Tech"));
        assertTrue(page, page.contains("First call resolution: true"));
        // a requestID in the form does not load a request other than the checked woID
        page = WebTestServer.body(open("mode=viewWOResolution&woID=4100&requestID=4200", "rita4"));
        // Request 4200's resolution must not leak onto the page.
        assertTrue(page, page.contains("Removed the stuck sheet") && !page.contains("Salary sheet fixed"));
    }

    @Test
    public void saveGoesToTheRequestViewWithTheResolutionQuery() throws Exception {
        // requestID is empty, and editResolution carries "<b>" URL-encoded.
        String page = WebTestServer.body(open("woID=4100&requestID=&editResolution=%3Cb%3E", "tom4"));
        assertTrue(page, page.contains("Request 4100"));
        // The submitted markup comes back HTML-escaped.
        assertTrue(page, page.contains("Mode: viewWO, from: addResolution, edit resolution: &lt;b&gt;"));
        assertTrue(page, page.contains("show resolution: true"));
    }

    @Test
    public void deniedWithoutAccessOrPermission() throws Exception {
        // nora4 is neither requester nor technician of 4100 and lacks ViewRequests
        assertTrue(WebTestServer.body(open("mode=viewWOResolution&woID=4100", "nora4")).contains("Access denied"));
        // rita4 may view but lacks ModifyRequests
        assertTrue(WebTestServer.body(open("woID=4100", "rita4")).contains("Access denied"));
        // not signed in
        assertTrue(WebTestServer.body(open("mode=viewWOResolution&woID=4100", null)).contains("Access denied"));
    }

    @Test
    public void viewWithoutRequestIdGoesToTheInvalidParameterError() throws Exception {
        // No woID and an empty requestID lead to the invalid parameter message on the denial page.
        String page = WebTestServer.body(open("mode=viewWOResolution&requestID=", "tom4"));
        assertTrue(page, page.contains("Access denied"));
        assertTrue(page, page.contains("A required parameter is missing or not valid."));
    }

    @Test
    public void viewFailureShowsTheEditResolutionPageWithAMessage() throws Exception {
        // With requestID but no woID the view cannot be shown, so the edit page appears with a
        // message.
        String page = WebTestServer.body(open("mode=viewWOResolution&requestID=4100", "tom4"));
        assertTrue(page, page.contains("edit resolution: true"));
        assertTrue(page, page.contains("The resolution of this request could not be shown."));
    }

    @Test
    public void badOrUnknownRequestIdAddsTheNoRequestDataMessage() throws Exception {
        // A non-numeric id and an id with no row give the same message, while request 4100 from
        // requestID is still shown.
        for (String woID : new String[]{"abc", "4999"}) {
            String page = WebTestServer.body(open("requestID=4100&woID=" + woID, "tom4"));
            assertTrue(page, page.contains("The request could not be found, or no valid request id was given."));
            assertTrue(page, page.contains("Request 4100"));
        }
    }
}
