/*
 * Checks JdbcDataSource in two ways: a connection from StandInDatabase opens with auto-commit off,
 * and initDatasource refuses bad host or port data with the matching message from LabelsBundle.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ResourceBundle;

import oracle.spatial.network.nfe.io.InvalidDBConnectionException;

import org.junit.jupiter.api.Test;

/**
 * Connecting: the connection data into JdbcDataSource, a working connection, and the messages for
 * a missing host and a bad port.
 */
public class ConnectTest {

	@Test
	public void connectsAndRefusesBadConnectionData() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			db.getDataSource().testConnection();
			Connection conn = db.getDataSource().getConnection();
			// With auto-commit off, writes made through such a connection last only after an
			// explicit commit.
			assertFalse(conn.getAutoCommit());
			conn.close();
		}

		ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
		// An empty host, a non-numeric port and a port of 70000, which is above 65535, each map to
		// their own bundle key.
		assertRefused(StandInDatabase.connectionData("", "1521"), msgs.getString("connection.host.error"));
		assertRefused(StandInDatabase.connectionData("localhost", "abc"), msgs.getString("connection.format.port.error"));
		assertRefused(StandInDatabase.connectionData("localhost", "70000"), msgs.getString("connection.range.port.error"));
	}

	/**
	 * Each case builds a new data source and compares the exact message text.
	 */
	private static void assertRefused(DbConnectionData data, String message) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setConnectionData(data);
		InvalidDBConnectionException e = assertThrows(InvalidDBConnectionException.class, dataSource::initDatasource);
		assertEquals(message, e.getMessage());
	}
}
