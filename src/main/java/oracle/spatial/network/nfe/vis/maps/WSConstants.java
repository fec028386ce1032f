/*
 * Holds one property-name key for a workspace name.
 */
package oracle.spatial.network.nfe.vis.maps;

public class WSConstants 
{
	public static final String PROPERTY_WORKSPACENAME = "oracle.mdeditor.session.layer.WorkspaceLayer.workspacename";
}
