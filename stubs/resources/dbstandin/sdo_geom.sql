-- Stand-in for the spatial database (see README, "Stand-ins"): the geometry constructor, operator,
-- aggregate and functions, written in dbstandin.GeometryRoutines. Run by setup.sql.
CREATE ALIAS IF NOT EXISTS SDO_ELEM_INFO_ARRAY FOR 'dbstandin.GeometryRoutines.elemInfoArray';
CREATE ALIAS IF NOT EXISTS SDO_ORDINATE_ARRAY FOR 'dbstandin.GeometryRoutines.ordinateArray';
CREATE ALIAS IF NOT EXISTS SDO_GEOMETRY FOR 'dbstandin.GeometryRoutines.geometry';
CREATE ALIAS IF NOT EXISTS SDO_FILTER FOR 'dbstandin.GeometryRoutines.filter';
CREATE AGGREGATE IF NOT EXISTS SDO_AGGR_MBR FOR 'dbstandin.GeometryRoutines$AggregateMbr';
CREATE SCHEMA IF NOT EXISTS SDO_GEOM;
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_MIN_MBR_ORDINATE FOR 'dbstandin.GeometryRoutines.minMbrOrdinate';
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_MAX_MBR_ORDINATE FOR 'dbstandin.GeometryRoutines.maxMbrOrdinate';
CREATE ALIAS IF NOT EXISTS SDO_GEOM.SDO_LENGTH FOR 'dbstandin.GeometryRoutines.length';
