/*
 * Serves a stored attachment file for an HTTP GET. The module parameter decides which permission
 * check runs first, and a denial redirects to the auth error page. The attachment row is then
 * loaded by ID and KEY, and its stored path is rebased onto the configured attachment home, or
 * onto the server directory if the file is missing there. The file is then streamed with download
 * headers. A password-protected zip is extracted before streaming, and the finally block deletes
 * that extracted copy after the streams close.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HdFileDownloadServlet extends HttpServlet
{


    private static Logger logger = Logger.getLogger(HdFileDownloadServlet.class.getName());

    /**
     * Streams an attachment row matched by both ID and KEY. Change, project, milestone and task
     * modules are checked for view permission first. Any exception after that check is logged
     * and, while nothing has been sent yet, answered with a server error; the finally block always
     * closes the streams.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        // Set only when a password-protected zip was extracted; it tells the finally block to
        // delete the file at filePath.
        boolean isSecureFileExist = Boolean.FALSE;
        // Declared outside the try so the finally block can see the last path, which by then is
        // the name-based path built below.
        String filePath = null;
        try {
       	    String module = request.getParameter("module");
            String id = request.getParameter("ID");
            String nonLogin_Key = request.getParameter("NonLogin_Key");
            // Null when the session carries no user; it is passed as is to the change attachment
            // check.
            Long userID  = (Long) request.getSession().getAttribute("userID");
            String mode = request.getParameter("mode");

            // Starts as granted, so a null module or any module other than the five checked below
            // goes straight to the row lookup.
            boolean viewPermission = Boolean.TRUE;

            // Both parameter spellings are accepted; the lowercase one wins when both are sent.
            if(module==null)
                module = request.getParameter("Module");

            if(("change".equalsIgnoreCase(module)) || ("Change_Admin".equalsIgnoreCase(module))) {
                try {
                    if(("change".equalsIgnoreCase(module))) {
                        // With no logged-in user and the ApprovalAction RequiresLogin setting
                        // true, access is refused before the per-change check runs.
                        if((ServiceDeskUtil.getInstance().getUserId() == null) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                            viewPermission = Boolean.FALSE;
                        }
                        else if(!AccessTheChange.getInstance().isChangeAttachmentViewable(userID, nonLogin_Key, id)) {
                            viewPermission = Boolean.FALSE;
                        }
                    }
                    // Change_Admin requests need the SDAdmin role instead of a per-change check.
                    if("Change_Admin".equalsIgnoreCase(module)) {
                        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            viewPermission = Boolean.FALSE;
                        }
                    }
                } catch(Exception e) {
                    // Any failure during the checks counts as a denial.
                    viewPermission = Boolean.FALSE;
                }
            } else if("project".equalsIgnoreCase(module) || "milestone".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)) {
                try {
                    //an exception while fetching the attachment denies view permission
                    AttachmentUtil.getInstance().getAttachmentDetails(Long.parseLong(id));
                } catch(Exception e) {
                    viewPermission = Boolean.FALSE;
                }
            }

            if (!viewPermission) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            // The row must match both ID and KEY. A missing or non-numeric ID throws here and ends
            // up in the outer catch, which answers with a server error.
            Criteria crit = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), new Long(request.getParameter("ID")), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("SDeskAttachment", "ATTACHMENTKEY"), request.getParameter("KEY"), QueryConstants.EQUAL));

            DataObject daob = ResourcesUtil.getInstance().get("SDeskAttachment", crit);
            
            // A 4 KB size shared by the BufferedInputStream and the copy loop.
            int BUF_LEN = 1024 * 4;
            byte[] bufr = new byte[BUF_LEN];
            int bytesRead = 0;
            
            String attachmentPathHome  = ServiceDeskUtil.getInstance().getAttachmentPath();
            logger.log(Level.FINE,"get from cache " +attachmentPathHome);
            //for getting file from old path if not found in new provided by attachmentPathHome when upgraded to new path
            String filePathPart = (String) daob.getFirstValue("SDeskAttachment", "ATTACHMENTPATH");            
            // The first match of a dot plus the character after it is replaced with the attachment
            // home, so a stored "../files/a.txt" with home "/opt/sd" becomes
            // "/opt/sd/files/a.txt".
            filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
            // When a password-protected zip exists for this path, it is extracted using the row's
            // AUTHENTICATIONID, and the return value sets the cleanup flag.
            if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)){
                isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,daob.getFirstRow("SDeskAttachment").getLong("AUTHENTICATIONID"));
            }
            File checkIfPresent = new File(filePath);
            // If the file is absent under the home path, the same rebasing is done against the
            // server.dir system property.
            if(!checkIfPresent.exists()){
                filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(System.getProperty("server.dir")));
                logger.log(Level.FINE, " Attachments have been got from default path.");
            }
            
            String fileName = (String) daob.getFirstValue("SDeskAttachment", "ATTACHMENTNAME");
            boolean deleteOperation = false;

            File file =null;
            response.setCharacterEncoding("UTF-8");
            // The directory is the path up to its last separator, and the file inside it is named
            // from ATTACHMENTNAME, not from the stored path's last part.
            String attachmentDir = filePath.substring(0, filePath.lastIndexOf(File.separator));
            String requestedPath = attachmentDir + File.separator + fileName;
            // A name that resolves outside that directory, such as one containing "../", gets the
            // not-found page instead of the file.
            if(!isInsideFolder(new File(requestedPath), new File(attachmentDir))){
                RequestDispatcher notFound = getServletConfig().getServletContext().getRequestDispatcher("/jsp/FileNotFound.jsp");
                notFound.forward(request,response);
                return;
            }
            filePath = requestedPath;
            logger.log(Level.INFO,"FilePath : " + new File(filePath).isFile());
            
            if(!deleteOperation){
                file = new File(filePath);
                if(file.exists()){
                    String fileExtn = "";
                    int lastIndex = fileName.lastIndexOf(".");
                    if (lastIndex != -1) {
                        fileExtn = fileName.substring(lastIndex + 1, fileName.length());
                    }
                    int fileLength = (int) file.length();
                    bis = new BufferedInputStream(new FileInputStream(file), BUF_LEN);
                    
                    response.setDateHeader("Expires", 0);
                    response.setHeader("Pragma", "noCache");
                    
                    if (request.getProtocol().equals("HTTP/1.1")) {
                        response.setHeader("Cache-Control", "no-cache");
                        
                    }
                    String agent = request.getHeader("USER-AGENT");
                    Boolean isPreview = "view".equals(mode) ? Boolean.TRUE : Boolean.FALSE;
                    // mode=view is passed as the preview flag, and the returned text becomes the
                    // whole Content-Disposition value.
                    String encodedFileName = AttachmentUtil.getInstance().getFileName(fileName, agent, isPreview);
                    response.setHeader("Content-Disposition", encodedFileName + ";");
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                    
                    // Only a PDF requested with mode=view is sent as application/pdf; everything
                    // else goes out as a generic download type.
                    if ("pdf".equalsIgnoreCase(fileExtn) && "view".equalsIgnoreCase(mode)) {
                        response.setContentType("application/pdf");
                    } 
                    else {
                        response.setContentType("application/x-download");
                    }
                    response.setContentLength(fileLength);
                        
                    outs = response.getOutputStream();
                    // Copies in 4 KB chunks until read returns -1.
                    while ((bytesRead = bis.read(bufr, 0, BUF_LEN)) != -1) {
                        outs.write(bufr, 0, bytesRead);
                    }
                    // The download is logged only after the whole file has been written.
                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), fileName, file.length(), file.getParent(), ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(request), Boolean.FALSE);
                }
                else{
                    ServletConfig servletConfig = getServletConfig();
                    ServletContext servletContext = servletConfig.getServletContext();
                    RequestDispatcher dispatch = servletContext.getRequestDispatcher("/jsp/FileNotFound.jsp");
                    dispatch.forward(request,response);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            // Once the response is committed, no error status can be set, so only the log records
            // the failure.
            if(!response.isCommitted()){
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally{
            // The nested finally closes the input stream and deletes the extracted copy even if
            // flushing or closing the output throws.
            try{
                if(outs!=null){
                    outs.flush();
                    outs.close();
                }
            }
            finally{
                if(bis!=null){
                    bis.close();
                }
                if(isSecureFileExist && filePath!=null){
                     AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
                }
            }
        }       
  }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison, and the
     * added trailing separator stops "/data/att" from accepting "/data/attic/x".
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if(!folderPath.endsWith(File.separator)){
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }
}
