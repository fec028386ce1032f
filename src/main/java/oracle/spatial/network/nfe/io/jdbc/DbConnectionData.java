package oracle.spatial.network.nfe.io.jdbc;

/**
 * DbConnectionData holds the parameters a {@link JdbcDataSource} connects with: host, port, SID or
 * service name (the service name wins when both are set), user, password and the JDBC driver mode
 * ("thin" unless set otherwise).
 */
public class DbConnectionData {
    private String host;
    /**
     * The port is kept as text, exactly as given.
     */
    private String port;
    private String sid;
    /**
     * When both this and sid are set, the service name wins. Clear it to connect by SID.
     */
    private String serviceName;
    private String userName;
    private String password;
    /**
     * Stays "thin" unless the setter is called. The setter accepts any value, including null,
     * without checking.
     */
    private String jdbcDriverMode = "thin";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJdbcDriverMode() {
        return jdbcDriverMode;
    }

    public void setJdbcDriverMode(String jdbcDriverMode) {
        this.jdbcDriverMode = jdbcDriverMode;
    }
}
