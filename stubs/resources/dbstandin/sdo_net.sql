-- Stand-in for the spatial database (see README, "Stand-ins"): the network routines of sdo_net,
-- written in dbstandin.NetworkRoutines. Run by setup.sql.
CREATE ALIAS IF NOT EXISTS SDO_NET.ADD_FEATURE_LAYER FOR 'dbstandin.NetworkRoutines.addFeatureLayer';
CREATE ALIAS IF NOT EXISTS SDO_NET.GET_FEATURE_LAYER_ID FOR 'dbstandin.NetworkRoutines.getFeatureLayerId';
CREATE ALIAS IF NOT EXISTS SDO_NET.DROP_FEATURE_LAYER FOR 'dbstandin.NetworkRoutines.dropFeatureLayer';
CREATE ALIAS IF NOT EXISTS SDO_NET.DELETE_NODE FOR 'dbstandin.NetworkRoutines.deleteNode';
CREATE ALIAS IF NOT EXISTS SDO_NET.DELETE_LINK FOR 'dbstandin.NetworkRoutines.deleteLink';
CREATE ALIAS IF NOT EXISTS SDO_NET.DELETE_DANGLING_LINKS FOR 'dbstandin.NetworkRoutines.deleteDanglingLinks';
CREATE ALIAS IF NOT EXISTS SDO_NET.GET_DANGLING_NODES FOR 'dbstandin.NetworkRoutines.getDanglingNodes';
