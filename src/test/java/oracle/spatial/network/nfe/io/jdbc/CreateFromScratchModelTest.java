/*
 * Creates WATER from scratch and checks what it leaves behind: uppercased model and network names,
 * the from-scratch edition mode, and SRID 8307. It also checks that the feature-class, node and
 * link tables exist with a registered sequence each, and that each network table has its own
 * spatial index, found through information_schema. A second model whose name differs only by case
 * is refused with model.duplicity.error. A model whose network name would clash with an existing
 * network is refused as well, and the model that owns that network keeps its link table.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;

import org.junit.jupiter.api.Test;

/**
 * Creating a model from scratch: its tables, registries and sequences, and its own network; a
 * second model of the same name, or of the same network name, is refused.
 */
public class CreateFromScratchModelTest {

	@Test
	public void createsModelWithItsNetwork() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEModelIOService service = db.getProvider().getModelService();
			NFEModel model = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());

			NFEModelMetadata metadata = model.getMetadata();
			// The name "Water" is stored uppercased, and the network takes the same name.
			assertEquals("WATER", metadata.getName());
			assertEquals(NFEEditionMode.FEATURES_FROM_SCRATCH, metadata.getEditionMode());
			// The SRID comes from the geometry that StandInDatabase.lonLat() supplies.
			assertEquals(8307, metadata.getGeometryDescriptor().getSrid());
			NFENetworkMetadata network = model.getNetwork().getMetadata();
			assertEquals("WATER", network.getName());
			// Each sequence is found in the model metadata by its table's name.
			assertNotNull(metadata.getTableSequence(metadata.getFeatClassTable()));
			assertNotNull(metadata.getTableSequence(network.getNodeTable()));
			assertNotNull(metadata.getTableSequence(network.getLinkTable()));
			try (Connection conn = db.getDataSource().getConnection()) {
				assertTrue(JDBCUtils.tableExists(conn, metadata.getFeatClassTable()));
				assertTrue(JDBCUtils.tableExists(conn, network.getNodeTable()));
				assertTrue(JDBCUtils.tableExists(conn, network.getLinkTable()));
				// each table's spatial index has its own name
				PreparedStatement indexTable = conn.prepareStatement(
						"select table_name from information_schema.indexes where index_name = ?");
				indexTable.setString(1, "WATER_NODES_IDX");
				ResultSet rs = indexTable.executeQuery();
				assertTrue(rs.next());
				assertEquals(network.getNodeTable().toUpperCase(), rs.getString(1));
				indexTable.setString(1, "WATER_LINKS_IDX");
				rs = indexTable.executeQuery();
				assertTrue(rs.next());
				assertEquals(network.getLinkTable().toUpperCase(), rs.getString(1));
			}

			// "water" differs from the stored WATER only by case, so the creation is refused.
			NFEIOException e = assertThrows(NFEIOException.class,
					() -> service.createFromScratchModel("water", false, StandInDatabase.lonLat()));
			ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
			assertEquals(msgs.getString("model.duplicity.error"), e.getMessage());

			// A model whose network name, the first 18 characters of its own, is taken is refused, and
			// that network stays with the model that owns it.
			NFEModel north = service.createFromScratchModel("Water_supply_north", true, StandInDatabase.lonLat());
			// "Water_supply_northeast" cut to 18 characters is "Water_supply_north" (5+1+6+1+5),
			// which is the network name the previous model already owns.
			assertThrows(NFEIOException.class,
					() -> service.createFromScratchModel("Water_supply_northeast", true, StandInDatabase.lonLat()));
			try (Connection conn = db.getDataSource().getConnection()) {
				// The refused creation must not drop or replace the other model's link table.
				assertTrue(JDBCUtils.tableExists(conn, north.getNetwork().getMetadata().getLinkTable()));
			}
		}
	}
}
