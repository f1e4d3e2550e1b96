/*
 * Runs HdFileDownloadServlet in the test web server and checks which logins or keys may download
 * which attachments. It also checks the headers and FileIOLog rows a download produces, and that
 * plain copies of password-protected files are removed. fixture() inserts SDeskAttachment rows
 * whose paths point into DIR and writes the matching files. fetch() builds the ID/KEY query for an
 * attachment and turns a 302 redirect into "denied". One test calls doGet directly with proxy
 * request and response objects to act as a client that aborts mid-send.
 */
package com.adventnet.servicedesk.servlet;

import static com.adventnet.servicedesk.TestDatabase.sql;
import static com.adventnet.servicedesk.TestDatabase.value;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.WebTestServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.BeforeClass;
import org.junit.Test;

public class HdFileDownloadServletTest {

    /**
     * Stored attachment paths are relative ("../fileAttachments/att3000/…"), and this resolves the
     * same folder under the server.dir system property.
     */
    private static final File DIR = new File(System.getProperty("server.dir"), "fileAttachments/att3000");

    private static void attachment(long id, String name, String path, Long authId) throws Exception {
        // KEY is always "k" plus the id, which fetch() depends on; a null authId is concatenated
        // as the text null and so becomes SQL NULL.
        sql("INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTKEY, AUTHENTICATIONID) VALUES ("
            + id + ", '" + name + "', '../fileAttachments/att3000/" + path + "', 'k" + id + "', " + authId + ")");
    }

    private static void write(String name, String content) throws Exception {
        File file = new File(DIR, name);
        // Creating parent folders lets names such as "plain/z.txt" be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    private static HttpURLConnection get(String query, String login) throws Exception {
        return WebTestServer.get("/servlets/HdFileDownloadServlet?" + query, login);
    }

    private static String type(HttpURLConnection con) {
        // Drops parameters such as charset so only the media type is compared.
        return con.getContentType().split(";")[0];
    }

    private static String fetch(long id, String extra, String login) throws Exception {
        HttpURLConnection con = get("ID=" + id + "&KEY=k" + id + extra, login);
        // Only a 302 counts as a denial; any other status, including 500, returns the body.
        return con.getResponseCode() == 302 ? "denied" : WebTestServer.body(con);
    }

    /** The servlet deletes the plain copy in its finally block, after the response has reached the client. */
    private static void assertDeleted(File copy) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds, because deletion can happen after
        // the client has read the body.
        for (int i = 0; i < 50 && copy.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(copy.exists());
    }

    @BeforeClass
    public static void fixture() throws Exception {
        // 3001 requester of change 3001, 3002 related to nothing; administrator (2) holds SDAdmin
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3001, 'Req'), (3002, 'Other')",
            "INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (3001, 3001, 'att3001'), (3002, 3002, 'att3002')",
            "INSERT INTO ChangeDetails (CHANGEID, TITLE, INITIATORID) VALUES (3001, 'Patch', 3001)",
            "INSERT INTO ChangeApproval (APPROVALID, CHANGEID, NONLOGIN_KEY) VALUES (3001, 3001, 'nk3001')",
            "INSERT INTO ChangeFileAttachment (CHANGEID, ATTACHMENTID) VALUES (3001, 3003)",
            "INSERT INTO AttachmentAuthentication (AUTHENTICATIONID, PASSWORD) VALUES (3001, 'secret')");
        attachment(3001, "a3001.txt", "a3001.txt", null);
        attachment(3002, "r.pdf", "r.pdf", null);
        attachment(3003, "c.txt", "c.txt", null);
        // Attachment 3004 has a name starting with "../", a stored path of z.txt, and the same
        // password protection as 3006.
        attachment(3004, "../outside.txt", "z.txt", 3001L);
        attachment(3005, "gone.txt", "gone.txt", null);
        attachment(3006, "z.txt", "z.txt", 3001L);
        write("a3001.txt", "hello");
        write("r.pdf", "%PDF-1.4");
        write("c.txt", "change file");
        write("outside.txt", "not for you");
        // The file for 3005 is removed so that attachment points at nothing.
        new File(DIR, "gone.txt").delete();
        new File(DIR, "z.txt").delete();
        // Removing both files makes addFile build a fresh archive and means z.txt exists only if
        // the servlet creates it.
        new File(DIR, "z.txt.zip").delete();
        write("plain/z.txt", "zipped secret");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        // z.txt.zip holds the plain text encrypted with AES under the password of
        // AttachmentAuthentication 3001; the source sits in a subfolder, so DIR itself has no
        // z.txt.
        new ZipFile(new File(DIR, "z.txt.zip"), "secret".toCharArray()).addFile(new File(DIR, "plain/z.txt"), params);
    }

    @Test
    public void downloadStreamsTheFileAndLogsIt() throws Exception {
        // a long client-given module name is still logged (checked at the end)
        assertEquals("change file", fetch(3003, "&module=" + "m".repeat(150), null));
        HttpURLConnection con = get("ID=3001&KEY=k3001", "administrator");
        assertEquals("hello", WebTestServer.body(con));
        assertEquals("application/x-download", type(con));
        assertTrue(con.getHeaderField("Content-Disposition"), con.getHeaderField("Content-Disposition").startsWith("attachment; filename=\"a3001.txt\""));
        // The log row holds request path, size 5 (the length of "hello"), user 2 and ISUPLOAD
        // false.
        assertEquals("/servlets/HdFileDownloadServlet|5|2|FALSE", value("SELECT CONCAT_WS('|', REQUESTPATH, FILESIZE, USERID, ISUPLOAD) FROM FileIOLog WHERE FILENAME = 'a3001.txt'"));
        // Parsing the address accepts either the IPv4 or the IPv6 loopback form.
        assertTrue(InetAddress.getByName((String) value("SELECT CLIENTIP FROM FileIOLog WHERE FILENAME = 'a3001.txt'")).isLoopbackAddress());
        assertTrue(((String) value("SELECT FOLDER FROM FileIOLog WHERE FILENAME = 'a3001.txt'")).endsWith("att3000"));
        // the row must match both ID and KEY
        assertEquals(500, get("ID=3001&KEY=wrong", "administrator").getResponseCode());
        // Exactly one log row holds the full 150-character module name from the first download.
        assertEquals(1L, value("SELECT COUNT(*) FROM FileIOLog WHERE LENGTH(MODULE) = 150"));
    }

    @Test
    public void pdfIsInlineOnlyInViewMode() throws Exception {
        HttpURLConnection view = get("ID=3002&KEY=k3002&mode=view", null);
        assertEquals("%PDF-1.4", WebTestServer.body(view));
        assertEquals("application/pdf", type(view));
        assertTrue(view.getHeaderField("Content-Disposition").startsWith("inline;"));
        // Without mode=view the same PDF is offered as a download.
        HttpURLConnection plain = get("ID=3002&KEY=k3002", null);
        assertEquals("application/x-download", type(plain));
        assertTrue(plain.getHeaderField("Content-Disposition").startsWith("attachment;"));
    }

    @Test
    public void passwordProtectedCopyIsUnzippedForTheSendAndDeleted() throws Exception {
        // The servlet extracts the archive with the stored password and sends the plain text.
        assertEquals("zipped secret", fetch(3006, "", "administrator"));
        assertDeleted(new File(DIR, "z.txt"));
        // Only the extracted copy is removed; the archive stays.
        assertTrue(new File(DIR, "z.txt.zip").exists());
        // a client that aborts the download: writing and flushing fail, the copy is still deleted
        ServletOutputStream aborted = new ServletOutputStream() {
            public void write(int b) throws IOException { throw new IOException("aborted"); }
            public void flush() throws IOException { throw new IOException("aborted"); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        Map<String, String> params = Map.of("ID", "3006", "KEY", "k3006");
        ClassLoader loader = getClass().getClassLoader();
        // One handler serves both proxies. Parameters come from the map, and the session proxy
        // answers null to everything. Unknown boolean methods return false, because a proxy
        // returning null for a primitive return type throws NullPointerException.
        InvocationHandler calls = (proxy, method, args) -> switch (method.getName()) {
            case "getParameter" -> params.get(args[0]);
            case "getSession" -> Proxy.newProxyInstance(loader, new Class<?>[]{HttpSession.class}, (p, m, a) -> null);
            case "getProtocol" -> "HTTP/1.1";
            case "getOutputStream" -> aborted;
            default -> method.getReturnType() == boolean.class ? false : null;
        };
        try {
            new HdFileDownloadServlet().doGet((HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletRequest.class}, calls),
                (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[]{HttpServletResponse.class}, calls));
        } catch (IOException expected) {
        }
        // doGet ran in this thread, so its finally block has already run and no polling is needed.
        assertFalse(new File(DIR, "z.txt").exists());
    }

    @Test
    public void changeAttachmentNeedsARelatedUserOrApprovalKey() throws Exception {
        // att3001 is the initiator of change 3001, which links attachment 3003.
        assertEquals("change file", fetch(3003, "&module=change", "att3001"));
        assertEquals("denied", fetch(3003, "&module=change", "att3002"));
        // Without a login, the approval key of change 3001 grants access.
        assertEquals("change file", fetch(3003, "&module=change&NonLogin_Key=nk3001", null));
        assertEquals("denied", fetch(3003, "&module=change&NonLogin_Key=other", null));
        // Even with the parameter name capitalized the request is denied, and the redirect goes to
        // the authorization error page.
        HttpURLConnection con = get("ID=3003&KEY=k3003&Module=change", "att3002");
        assertEquals(302, con.getResponseCode());
        assertTrue(con.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"));
    }

    @Test
    public void changeWithoutLoginIsDeniedWhenLoginRequired() throws Exception {
        // With RequiresLogin on, the approval key alone no longer suffices, but a related login
        // still does; the setting is reset in finally.
        sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'RequiresLogin'");
        try {
            assertEquals("denied", fetch(3003, "&module=change&NonLogin_Key=nk3001", null));
            assertEquals("change file", fetch(3003, "&module=change", "att3001"));
        } finally {
            sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'ApprovalAction' AND PARAMETER = 'RequiresLogin'");
        }
    }

    @Test
    public void changeAdminNeedsTheSDAdminRole() throws Exception {
        // Only the login holding SDAdmin passes for Change_Admin.
        assertEquals("denied", fetch(3001, "&module=Change_Admin", "att3002"));
        assertEquals("hello", fetch(3001, "&module=Change_Admin", "administrator"));
    }

    @Test
    public void projectModulesNeedAnExistingAttachment() throws Exception {
        // For task, an existing attachment is enough even for a login unrelated to it.
        assertEquals("hello", fetch(3001, "&module=task", "att3002"));
        // No attachment row has id 3999, so project and milestone requests are denied.
        assertEquals("denied", fetch(3999, "&module=project", "att3002"));
        assertEquals("denied", fetch(3999, "&module=milestone", "att3002"));
    }

    @Test
    public void escapingOrMissingFileGivesFileNotFound() throws Exception {
        // The name of 3004 starts with "../", and the response is "File not found" rather than the
        // content of outside.txt.
        assertTrue(fetch(3004, "", "administrator").contains("File not found"));
        // No extracted z.txt may be left behind on this path either.
        assertDeleted(new File(DIR, "z.txt"));
        // 3005's file was deleted in the fixture, which gives the same message.
        assertTrue(fetch(3005, "", "administrator").contains("File not found"));
    }
}
