-- Stand-in for the spatial database (see README, "Stand-ins"): the model routines of sdo_nfe,
-- written in dbstandin.ModelRoutines. Run by setup.sql.
CREATE ALIAS IF NOT EXISTS SDO_NFE.CREATE_MODEL_STRUCTURE FOR 'dbstandin.ModelRoutines.createModelStructure';
CREATE ALIAS IF NOT EXISTS SDO_NFE.DELETE_MODEL_STRUCTURE FOR 'dbstandin.ModelRoutines.deleteModelStructure';
CREATE ALIAS IF NOT EXISTS SDO_NFE.SET_MODEL_UNDERLYING_NETWORK FOR 'dbstandin.ModelRoutines.setModelUnderlyingNetwork';
CREATE ALIAS IF NOT EXISTS SDO_NFE.CREATE_MODEL_SEQUENCE FOR 'dbstandin.ModelRoutines.createModelSequence';
CREATE ALIAS IF NOT EXISTS SDO_NFE.DROP_MODEL_SEQUENCE FOR 'dbstandin.ModelRoutines.dropModelSequence';
CREATE ALIAS IF NOT EXISTS SDO_NFE.GET_NEXT_SEQUENCE_VALUE FOR 'dbstandin.ModelRoutines.getNextSequenceValue';
CREATE ALIAS IF NOT EXISTS SDO_NFE.CREATE_MODEL_UNDERLYING_NET FOR 'dbstandin.ModelRoutines.createModelUnderlyingNet';
CREATE ALIAS IF NOT EXISTS SDO_NFE.DROP_MODEL_UNDERLYING_NETWORK FOR 'dbstandin.ModelRoutines.dropModelUnderlyingNetwork';
CREATE ALIAS IF NOT EXISTS SDO_NFE.IMPORT_NETWORK FOR 'dbstandin.ModelRoutines.importNetwork';
