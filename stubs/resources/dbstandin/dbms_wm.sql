-- Stand-in for the spatial database (see README, "Stand-ins"): the workspace manager, dbms_wm,
-- written in dbstandin.WorkspaceRoutines. Run by setup.sql.
CREATE SCHEMA IF NOT EXISTS DBMS_WM;
-- Its record: the workspaces and their parents (LIVE is the root) and the versioned tables.
CREATE TABLE IF NOT EXISTS DBMS_WM.WORKSPACES (
  WORKSPACE VARCHAR2(30) PRIMARY KEY, PARENT_WORKSPACE VARCHAR2(30));
MERGE INTO DBMS_WM.WORKSPACES KEY (WORKSPACE) VALUES ('LIVE', NULL);
CREATE TABLE IF NOT EXISTS DBMS_WM.VERSIONED_TABLES (TABLE_NAME VARCHAR2(128) PRIMARY KEY, HISTORY VARCHAR2(30));
CREATE OR REPLACE VIEW ALL_WORKSPACES AS SELECT WORKSPACE, PARENT_WORKSPACE FROM DBMS_WM.WORKSPACES;

CREATE ALIAS IF NOT EXISTS DBMS_WM.GOTOWORKSPACE FOR 'dbstandin.WorkspaceRoutines.gotoWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.CREATEWORKSPACE FOR 'dbstandin.WorkspaceRoutines.createWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.REMOVEWORKSPACE FOR 'dbstandin.WorkspaceRoutines.removeWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.REMOVEWORKSPACETREE FOR 'dbstandin.WorkspaceRoutines.removeWorkspaceTree';
CREATE ALIAS IF NOT EXISTS DBMS_WM.ENABLEVERSIONING FOR 'dbstandin.WorkspaceRoutines.enableVersioning';
CREATE ALIAS IF NOT EXISTS DBMS_WM.DISABLEVERSIONING FOR 'dbstandin.WorkspaceRoutines.disableVersioning';
CREATE ALIAS IF NOT EXISTS DBMS_WM.REFRESHWORKSPACE FOR 'dbstandin.WorkspaceRoutines.refreshWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.MERGEWORKSPACE FOR 'dbstandin.WorkspaceRoutines.mergeWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.SETCONFLICTWORKSPACE FOR 'dbstandin.WorkspaceRoutines.setConflictWorkspace';
CREATE ALIAS IF NOT EXISTS DBMS_WM.BEGINRESOLVE FOR 'dbstandin.WorkspaceRoutines.beginResolve';
CREATE ALIAS IF NOT EXISTS DBMS_WM.RESOLVECONFLICTS FOR 'dbstandin.WorkspaceRoutines.resolveConflicts';
CREATE ALIAS IF NOT EXISTS DBMS_WM.COMMITRESOLVE FOR 'dbstandin.WorkspaceRoutines.commitResolve';
