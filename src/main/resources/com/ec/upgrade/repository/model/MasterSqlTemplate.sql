-- Master script of an upgrade package: runs the step scripts of every release on the upgrade
-- path, in order. Start it with SQL*Plus from the folder the package was unzipped into.
SET ECHO ON
SET FEEDBACK ON
SET SERVEROUTPUT ON SIZE UNLIMITED
SET DEFINE OFF
SET SQLBLANKLINES ON
WHENEVER SQLERROR CONTINUE
$$LOGFILE$$
