package oracle.spatial.network.nfe.io.jdbc;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import dbstandin.DatabaseServer;
import oracle.spatial.network.nfe.io.jdbc.service.JDBCIOServiceProvider;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.SDODimElement;

import org.h2.tools.Server;

/**
 * The database stand-in started in-process on a free port, in a fresh directory, and joined as the
 * program joins it: DbConnectionData into JdbcDataSource, JdbcDataSource into JDBCIOServiceProvider.
 */
public class StandInDatabase implements AutoCloseable {

	private final File directory;
	private final Server server;
	private final JdbcDataSource dataSource = new JdbcDataSource();
	private final JDBCIOServiceProvider provider = new JDBCIOServiceProvider();

	public StandInDatabase() throws Exception {
		// A fresh temporary directory per instance, so no database files are shared between tests.
		directory = Files.createTempDirectory("nfe-db").toFile();
		// Port 0 lets the server pick a free port, so the real port must be read back from the
		// server.
		server = DatabaseServer.start(0, directory.getPath());
		dataSource.setConnectionData(connectionData("localhost", String.valueOf(server.getPort())));
		// The connection data must be set before the data source is initialised, and only the
		// initialised source goes to the provider.
		dataSource.initDatasource();
		provider.setDataSource(dataSource);
	}

	/** Connection data for the database NFE of user nfe. */
	public static DbConnectionData connectionData(String host, String port) {
		DbConnectionData data = new DbConnectionData();
		data.setHost(host);
		data.setPort(port);
		data.setSid("NFE");
		data.setUserName("nfe");
		data.setPassword("nfe");
		return data;
	}

	/** Longitude/latitude geometries (SRID 8307). */
	public static NFEGeometryDescriptor lonLat() {
		// SRID 8307 is the same one that EditedModel.point and EditedModel.line stamp on every
		// geometry.
		return new NFEGeometryDescriptor(8307, Arrays.asList(new SDODimElement("X", -180, 180, 0.05),
				new SDODimElement("Y", -90, 90, 0.05)));
	}

	public JdbcDataSource getDataSource() {
		return dataSource;
	}

	public JDBCIOServiceProvider getProvider() {
		return provider;
	}

	@Override
	public void close() {
		server.stop();
		File[] files = directory.listFiles();
		// listFiles gives null if the directory is gone or unreadable. Only the files directly
		// inside are deleted, so the directory itself is removed only if that leaves it empty.
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
		directory.delete();
	}
}
