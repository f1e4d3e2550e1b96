-- Seed rows the jobs need.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator');
INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (1, 'system', '-'), (2, 'administrator', '-');
INSERT INTO SDUser (USERID, EMAILID, ISTECHNICIAN) VALUES (1, NULL, TRUE), (2, 'administrator@localhost', TRUE);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'ViewRequests'), (3, 'ModifyRequests');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (2, 1), (2, 2), (2, 3);
