/*
 * Runs a catalog through its whole life on a model created from scratch in StandInDatabase. A
 * VARCHAR2 catalog is persisted with three values and bound to the MATERIAL attribute of a new
 * PIPES layer. It is then edited in memory, written with updateCatalog and read back three ways:
 * getCatalogs, the map of layer attributes using it, and a fresh loadModel. The helper value
 * builds each catalog value from a string. The helper values turns a catalog into a sorted list,
 * so stored values compare by plain list equality whatever order storage returns them in.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

import org.junit.jupiter.api.Test;

/**
 * Catalogs of a model created from scratch: saved with their values, values replaced, listed,
 * found through the attributes using them, and deleted; a second catalog of the same name is
 * refused.
 */
public class CatalogsTest {

	@Test
	public void savesUpdatesListsAndDeletesCatalogs() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEIOServiceProvider provider = db.getProvider();
			NFEModelIOService service = provider.getModelService();
			NFEModel model = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			// The catalogs and layers written below belong to the model set here, which is why
			// setModel comes before any persist call.
			provider.setModel(model);
			NFEModelObjectFactory factory = model.getModelObjectFactory();

			NFECatalog materials = factory.createCatalog();
			materials.setName("MATERIALS");
			materials.setAttributeType(NFEAttributeType.VARCHAR2);
			for (String value : new String[] { "STEEL", "PVC", "IRON" }) {
				// Values are only added in memory here; they reach storage together with the
				// catalog in persistCatalog.
				materials.addCatalogValue(value(factory, value));
			}
			service.persistCatalog(materials);
			NFEAttributeDescriptor material = factory.createAttributeDescriptor();
			material.setName("MATERIAL");
			material.setType(NFEAttributeType.VARCHAR2);
			material.setLength(20);
			material.setCatalog(materials);
			NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "PIPES_FT", "PIPES_REL", "PIPES_HIER",
					Arrays.asList(material), 0, 1);

			// IRON is looked up by its value; get() throws NoSuchElementException if no such value
			// is held. The removal and the new CONCRETE value stay in memory until updateCatalog.
			materials.removeCatalogValue(materials.getCatalogValues().stream()
					.filter(v -> "IRON".equals(v.getValue())).findFirst().get());
			materials.addCatalogValue(value(factory, "CONCRETE"));
			service.updateCatalog(materials);

			Collection<NFECatalog> catalogs = service.getCatalogs();
			assertEquals(1, catalogs.size());
			NFECatalog stored = catalogs.iterator().next();
			assertEquals("MATERIALS", stored.getName());
			assertEquals(NFEAttributeType.VARCHAR2, stored.getAttributeType());
			// STEEL, PVC, IRON, minus IRON, plus CONCRETE, sorted, gives CONCRETE, PVC, STEEL.
			assertEquals(Arrays.asList("CONCRETE", "PVC", "STEEL"), values(stored));
			// The result maps each layer id to the names of its attributes bound to this catalog;
			// only PIPES.MATERIAL uses it.
			assertEquals(Collections.singletonMap(pipes.getId(), Arrays.asList("MATERIAL")),
					service.getFeatureLayersAttributesUsingCatalog(materials.getId()));
			// A fresh load shows that the attribute-to-catalog link survives storage, both by id
			// and by the updated values.
			NFECatalog loaded = service.loadModel("WATER").getFeatureLayer("PIPES").getAttributeDescriptor("MATERIAL")
					.getCatalog();
			assertEquals(materials.getId(), loaded.getId());
			assertEquals(Arrays.asList("CONCRETE", "PVC", "STEEL"), values(loaded));

			// A second catalog of the same name is refused.
			NFECatalog again = factory.createCatalog();
			// The lowercase name clashes with the stored MATERIALS, so the name check ignores
			// case.
			again.setName("materials");
			again.setAttributeType(NFEAttributeType.VARCHAR2);
			// The error code and message are read from the cause, not from the exception that
			// persistCatalog throws.
			NFEIOException duplicated = assertThrows(NFEIOException.class, () -> service.persistCatalog(again));
			assertEquals(NFEIOException.CATALOG_ALREADY_EXISTS, ((NFEIOException) duplicated.getCause()).getErrorCode());
			assertEquals("A Catalog with the name materials already exists.", duplicated.getCause().getMessage());

			// The catalog is deleted by id even though PIPES.MATERIAL still refers to it, and the
			// listing is then empty.
			service.deleteCatalog(materials.getId());
			assertTrue(service.getCatalogs().isEmpty());
		}
	}

	/**
	 * Wraps one string in a catalog value made by the model's factory.
	 */
	private static NFECatalogValue value(NFEModelObjectFactory factory, String value) {
		NFECatalogValue catalogValue = factory.createCatalogValue();
		catalogValue.setValue(value);
		return catalogValue;
	}

	/**
	 * Values are typed Object, so sorted() needs them to be mutually Comparable or it throws
	 * ClassCastException; here all are strings.
	 */
	private static List<Object> values(NFECatalog catalog) {
		return catalog.getCatalogValues().stream().map(NFECatalogValue::getValue).sorted()
				.collect(Collectors.toList());
	}
}
