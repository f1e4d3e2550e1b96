/*
 * Handles the resolution screen of a request as a Struts action. It reads the request ID from the
 * form and an optional woID parameter, and loads that work order's personality data. When that
 * data loads, it checks the user's access to the work order and the ViewRequests role. With mode
 * viewWOResolution it fills the resolution form and forwards to the view page. Otherwise it
 * requires the ModifyRequests permission and a request ID, then redirects to the success path
 * through createActionForward, which appends the work order query string.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestResolutionForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestResolutionAction extends Action {
   
    private static Logger logger = Logger.getLogger(RequestResolutionAction.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
        // The tab label comes from the request's resource bundle and is set before any check runs.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));    
        RequestResolutionForm resolutionForm=(RequestResolutionForm)form;  
        Long requestID = resolutionForm.getRequestID();
        logger.log(Level.FINE,"requestID : {0}",requestID);
        String cancelButton=resolutionForm.getCancelButton();
        logger.log(Level.FINE,"cancelButton : {0}",cancelButton);
        String addResolutionButton=resolutionForm.getAddResolutionButton();
        logger.log(Level.FINE,"addResolutionButton : {0}",addResolutionButton);
        String saveAndAddAsSolutionButn=resolutionForm.getSaveAndAddAsSolutionButn();
        logger.log(Level.FINE,"saveAndAddAsSolutionButn : {0}",saveAndAddAsSolutionButn);
        String saveAndCloseReqButton=resolutionForm.getSaveAndCloseReqButton();
        logger.log(Level.FINE,"---->>>>> saveAndCloseReqButton {0}",saveAndCloseReqButton);
        String timeSpent=resolutionForm.getTimeSpent();
        logger.log(Level.FINE,"timeSpent : {0}",timeSpent);
        String mode = request.getParameter("mode");
        new SDRequestWrapper(request);
        Long woID=null;
        DataObject personalityDO = null;
        try{
            // woID is parsed only when the parameter is non-empty; a non-numeric value throws, and
            // the catch adds a failure message while processing continues.
            if(request.getParameter("woID")!=null&&!request.getParameter("woID").isEmpty()){
                woID=new Long(request.getParameter("woID")); 
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                // A missing form ID or the value -1 falls back to woID, so both then name the same
                // work order.
                if (requestID==null||requestID.longValue()==-1L){
                    requestID = woID;
                }
            }
        } 
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while adding the resolution - No or Invalid WorkOrderID Passed: ",e);
            HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.norequestdata"),true);
        }
        // The access check runs only when personality data loaded, so it is skipped when woID is
        // absent or invalid.
        if(personalityDO != null){
            boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID,personalityDO);
            // Both the per-work-order access and the ViewRequests role are required.
            if(!(canAccess && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))){
                return mapping.findForward("AuthError");
            }
        }
        if(mode!=null&&mode.equals("viewWOResolution")){
            try{
                // The form may give a requestID while woID stays null; a null woID reaching
                // woID.toString() below throws, and the catch redirects to the success path with
                // the edit flag.
                if(requestID==null){
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                WorkOrderUtil.getInstance().setReqResolutionForm(woID,request);
                request.setAttribute("from","resolution");
                request.setAttribute("woID",woID);
                Boolean fcrStatus = WorkOrderUtil.getInstance().checkFCRStatus(woID);
                request.setAttribute("fcrstatus",fcrStatus);
                request.setAttribute("workOrderID",woID.toString());
                resolutionForm.setRequestID(woID);
                return mapping.findForward("viewResolutionPage");
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception while viewing resolution page : ",e);
                HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionerrormsg"),true);
                // Passing true adds editResolution=true to the redirect instead of showing the
                // resolution.
                return createActionForward(request, mapping.findForward("success"), requestID,true);

            }
        }
        else if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")){
        	return mapping.findForward("AuthError");
        }
        else if(requestID==null){
            return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
        }
        else if(cancelButton!=null){
            return createActionForward(request, mapping.findForward("success"), requestID,false);
        }
        else{
            return createActionForward(request, mapping.findForward("success"), requestID,false);    
        }        
    }
	
	/**
	 * Appends to the mapped forward path. For example, path P, requestID 42 and false give
	 * P?woMode=viewWO&woID=42&fromModule=addResolution plus a showResolution request attribute.
	 * True gives P?woMode=viewWO&woID=42&editResolution=true. requestID must be non-null.
	 */
	private ActionForward createActionForward(HttpServletRequest request, ActionForward forward, Long requestID,boolean showEditResolution) {
        
        String path = forward.getPath();
        if(!showEditResolution){
        	request.setAttribute("showResolution", "true");
            path = path+"?woMode=viewWO&woID="+requestID.toString()+"&fromModule=addResolution";
        }
        else{
        	path = path+"?woMode=viewWO&woID="+requestID.toString()+"&editResolution=true";
        }
        return new ActionForward(path);
    }
}
