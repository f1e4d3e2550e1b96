-- Seed rows of a new database.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (1, 'system', '-'), (2, 'administrator', '-');
INSERT INTO SDUser (USERID, EMAILID, ISTECHNICIAN) VALUES (1, NULL, TRUE), (2, 'administrator@localhost', TRUE);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'ViewRequests'), (3, 'ModifyRequests');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (2, 1), (2, 2), (2, 3);
-- Knowledge base: solution statuses, the role that lets technicians edit solutions, non-login view off
INSERT INTO Sol_StatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Approved'), (2, 'Unapproved'), (3, 'Approval Pending'), (4, 'Rejected');
INSERT INTO AaaRole (NAME) VALUES ('ModifySolutions');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SOLUTIONS_NONLOGIN', 'SOLUTION_VIEW_NONLOGIN', 'false');
-- Requests and archiving
INSERT INTO HelpDesk (HELPDESKID, NAME, ISDEFAULT) VALUES (1, 'Default', TRUE);
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', TRUE), (2, 'On Hold', TRUE), (3, 'Resolved', FALSE), (4, 'Closed', FALSE);
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, ORIGINALNAME) VALUES (1, 'Software', 'Software');
-- Change management: stages and statuses, workflows, change field catalogue, the default template, lookups, change manager role
INSERT INTO Change_StageDefinition (WFSTAGEID, NAME, STAGEINDEX) VALUES (1, 'Submission', 1), (2, 'Planning', 2), (3, 'Approval', 3), (4, 'Implementation', 4), (5, 'Review', 5), (6, 'Close', 6);
INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, NAME, STATUSTYPE) VALUES (1, 1, 'Requested', NULL), (2, 1, 'Approved', 'Approved'), (3, 1, 'Rejected', 'Rejected'), (4, 2, 'In Progress', NULL), (5, 2, 'Planning Completed', NULL), (6, 3, 'Pending Approval', NULL), (7, 3, 'Approved', 'Approved'), (8, 3, 'Rejected', 'Rejected'), (9, 4, 'In Progress', NULL), (10, 4, 'Implemented', NULL), (11, 5, 'In Review', NULL), (12, 5, 'Reviewed', NULL), (13, 6, 'Completed', NULL), (14, 6, 'Canceled', NULL);
INSERT INTO Change_WorkflowDefinition (WFID, NAME, ISEMERGENCY) VALUES (1, 'General Workflow', FALSE), (2, 'Emergency Workflow', TRUE);
INSERT INTO Change_TemplateDefinition (TEMPLATEID, NAME, WFID, ISDEFAULT, ISEMERGENCY) VALUES (1, 'Default Change Template', 1, TRUE, FALSE), (2, 'Emergency Change Template', 2, FALSE, TRUE);
INSERT INTO Change_FieldDefinition (FIELDNAME, FIELDTYPE, DISPLAYNAME) VALUES ('TITLE', 'title', 'sdp.change.field.title'), ('FULL_DESCRIPTION', 'description', 'sdp.change.field.description'), ('INITIATORID', 'requestedby', 'sdp.change.field.requestedby'), ('TECHNICIANID', 'technician', 'sdp.change.field.technician'), ('CHANGEMANAGERID', 'changemanager', 'sdp.change.field.changemanager'), ('SITEID', 'site', 'sdp.change.field.site'), ('GROUPID', 'group', 'sdp.change.field.group'), ('CATEGORYID', 'category', 'sdp.change.field.category'), ('SUBCATEGORYID', 'subcategory', 'sdp.change.field.subcategory'), ('ITEMID', 'item', 'sdp.change.field.item'), ('PRIORITYID', 'priority', 'sdp.change.field.priority'), ('URGENCYID', 'urgency', 'sdp.change.field.urgency'), ('IMPACTID', 'impact', 'sdp.change.field.impact'), ('CHANGETYPEID', 'changetype', 'sdp.change.field.changetype'), ('RISKID', 'risk', 'sdp.change.field.risk'), ('REASONFORCHANGEID', 'reasonforchange', 'sdp.change.field.reasonforchange'), ('SCHEDULEDSTARTTIME', 'scheduledstarttime', 'sdp.change.field.scheduledstarttime'), ('SCHEDULEDENDTIME', 'scheduledendtime', 'sdp.change.field.scheduledendtime'), ('SERVICEID', 'service', 'sdp.change.field.service'), ('ASSETID', 'asset', 'sdp.change.field.asset'), ('WFSTAGEID', 'wfstage', 'sdp.change.field.stage'), ('WFSTATUSID', 'wfstatus', 'sdp.change.field.status'), ('STATUSCOMMENTS', 'statuscomments', 'sdp.change.field.statuscomments');
INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION) SELECT 1, FIELDNAME, ROWNUM() FROM Change_FieldDefinition;
INSERT INTO Change_TemplateFields (TEMPLATEID, FIELDNAME, POSITION) SELECT 2, FIELDNAME, ROWNUM() FROM Change_FieldDefinition;
INSERT INTO Change_TypeDefinition (CHANGETYPEID, NAME) VALUES (1, 'Minor'), (2, 'Standard'), (3, 'Major'), (4, 'Significant');
INSERT INTO Change_RiskDefinition (RISKID, NAME) VALUES (1, 'Low'), (2, 'Medium'), (3, 'High'), (4, 'Very High');
INSERT INTO Change_ReasonDefinition (REASONFORCHANGEID, NAME) VALUES (1, 'Upgrade'), (2, 'Maintenance'), (3, 'Security Fix'), (4, 'New Requirement');
INSERT INTO AaaRole (NAME) VALUES ('SDChangeManager'), ('CreateRequester');
-- Attachments: change attachments may be opened from a non-login approval link unless login is required
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ApprovalAction', 'RequiresLogin', 'false');
-- Columns copied to the Arc_ table where SDPArchive.xml selects "*" (the id column of the archive criteria is added by the code)
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrder_Recipients', 'WORKORDERID'), ('WorkOrder_Recipients', 'RECIPIENT_EMAIL'), ('WorkOrder_Recipients', 'TO_CC_BCC');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('RequestResolution', 'TECHNICIANID'), ('RequestResolution', 'LASTUPDATEDTIME');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrderImages', 'MEDIAID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrder_Notes', 'WORKORDERID'), ('WorkOrder_Notes', 'NOTESTEXT'), ('WorkOrder_Notes', 'ISPUBLIC'), ('WorkOrder_Notes', 'CREATEDBY'), ('WorkOrder_Notes', 'CREATEDTIME'), ('WorkOrder_Notes', 'UPDATEDBY'), ('WorkOrder_Notes', 'UPDATEDTIME');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('NotesImages', 'MEDIAID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrderHistory', 'WORKORDERID'), ('WorkOrderHistory', 'OPERATION'), ('WorkOrderHistory', 'OPERATIONOWNERID'), ('WorkOrderHistory', 'OPERATIONTIME'), ('WorkOrderHistory', 'DESCRIPTION');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('RequestNotification', 'NOTIFICATIONTYPE'), ('RequestNotification', 'NOTIFICATIONTITLE'), ('RequestNotification', 'NOTIFICATIONDATE'), ('RequestNotification', 'SENDERID'), ('RequestNotification', 'ISPUBLIC'), ('RequestNotification', 'MESSAGEID'), ('RequestNotification', 'OLD_CONV_ID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('Notify_WorkOrder', 'WORKORDERID'), ('Notify_WorkOrder', 'CHILD_WOID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('Notify_Recipients', 'NOTIFICATIONID'), ('Notify_Recipients', 'RECIPIENT_EMAIL'), ('Notify_Recipients', 'TO_CC_BCC');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('Notify_Attachments', 'ATTACHMENTID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('NotificationImages', 'MEDIAID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WO_ToTaskDetails', 'WORKORDERID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('TaskComments', 'PARENTID'), ('TaskComments', 'COMMENT'), ('TaskComments', 'COMMENTOWNER'), ('TaskComments', 'CREATEDTIME');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('TaskDetailsHistory', 'TASKID'), ('TaskDetailsHistory', 'OPERATION'), ('TaskDetailsHistory', 'OPERATIONOWNERID'), ('TaskDetailsHistory', 'OPERATIONTIME');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('ChargesTable', 'TECHNICIANID'), ('ChargesTable', 'DESCRIPTION'), ('ChargesTable', 'TIMESPENT'), ('ChargesTable', 'TS_STARTTIME'), ('ChargesTable', 'TS_ENDTIME'), ('ChargesTable', 'OTHER_CHARGE'), ('ChargesTable', 'TOTAL_CHARGE'), ('ChargesTable', 'CREATEDTIME');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrderToCharge', 'WORKORDERID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('TaskToCharge', 'TASKID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('Request_ApprovalLevel', 'ENTITYID'), ('Request_ApprovalLevel', 'LEVEL'), ('Request_ApprovalLevel', 'NAME'), ('Request_ApprovalLevel', 'STATUS_ID');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('WorkOrder_Resources', 'WORKORDERID'), ('WorkOrder_Resources', 'RESOURCENAME');
-- Action plugins and automation rules: the change roles with their own change fields
INSERT INTO Change_Roles (ROLEID, NAME, INTERNALNAME) VALUES (1, 'Change Owner', 'ChangeOwner'), (2, 'Change Manager', 'ChangeManager'), (3, 'Change Requester', 'ChangeRequester');
-- Archived request views: approval statuses, the role that may view changes, columns copied by the archive run
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied'), (4, 'Yet to Send');
INSERT INTO AaaRole (NAME) VALUES ('ViewChanges');
INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME) VALUES ('TaskComments', 'TASKID'), ('TaskAttachments', 'ATTACHMENTID'), ('WorkOrder_Signoff', 'SIGNEDBY'), ('WorkOrder_Signoff', 'SIGNEDTIME'), ('WorkOrder_Signoff', 'COMMENTS'), ('Conv_Recipients', 'CONVERSATIONID'), ('Conv_Recipients', 'RECIPIENT_EMAIL'), ('Conv_Recipients', 'TO_CC_BCC');
