package net.cyvano.tinyws;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Tiny webservice DAO.
 */
public final class TinyWSDB
{
// Constants
    public static final String TABLE_CONFIG = "tinywscfg";
    public static final String TABLE_APPS   = "tinywsapp";
    public static final String INIT_STATEMENTS =
        "CREATE TABLE " + TABLE_CONFIG + " (name VARCHAR(64) NOT NULL PRIMARY KEY, value VARCHAR(255));\n"
        + "-- uncomment for MySQL\n"
        + "-- CREATE TABLE " + TABLE_APPS + " (name VARCHAR(64) NOT NULL PRIMARY KEY, value MEDIUMBLOB);\n"
        + "-- uncomment for PostgreSQL\n"
        + "-- CREATE TABLE " + TABLE_APPS + " (name VARCHAR(64) NOT NULL PRIMARY KEY, value TEXT);\n"
        + "-- uncomment for other databases\n"
        + "-- CREATE TABLE " + TABLE_APPS + " (name VARCHAR(64) NOT NULL PRIMARY KEY, value BLOB);\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('soapEndpoint', '');\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('mcastGroup',   '225.66.66.66');\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('mcastPort',    '6666');\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('mcastTtl',     '1');\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('mcastHelo',    '3000');\n"
        + "INSERT INTO " + TABLE_CONFIG + " (name, value) VALUES ('mcastTimeout', '9000');\n";
    private static final String TINYWSDB_RESOURCENAME = "jdbc/TinyWSDB";

// Fields
    private DataSource _ds;
    /**
     * These are shared per instance and reset by each call. That is why every public method is
     * synchronized.
     */
    private Connection _conn;
    private PreparedStatement _stm;
    private ResultSet _rs;

// Methods
    public TinyWSDB()
    throws NamingException, SQLException
    {
        // Throws NamingException if jdbc/TinyWSDB is not bound under java:/comp/env.
        InitialContext ctx = new InitialContext();
        _ds = (DataSource) ctx.lookup("java:/comp/env/" + TINYWSDB_RESOURCENAME);
    }

    private final void makeStatement(String sql)
    throws SQLException
    {
        // Every operation takes a fresh connection from the DataSource and returns it in
        // freeStatement.
        _conn = _ds.getConnection();
        _stm  = _conn.prepareStatement(sql);
    }

    private final void freeStatement()
    {
        // Closed in reverse order of acquisition. Errors, including null fields, are swallowed so
        // they cannot hide the exception from the try block.
        try { _rs.close();   } catch (Exception ignored) {}
        try { _stm.close();  } catch (Exception ignored) {}
        try { _conn.close(); } catch (Exception ignored) {}
    }

    /**
     * Get BLOB or VARCHAR data from the tiny webservice database.
     * @param table Table to query
     * @param name Name column value to select for
     * @return The corresponding Object, null if no match could be found
     */
    public final synchronized Object select(String table, String name)
    throws SQLException
    {
        try {
            // Only name is bound as a parameter; the table name is concatenated into the SQL.
            makeStatement("SELECT value FROM " + table + " WHERE name=?");
            _stm.setString(1, name);
            _rs = _stm.executeQuery();
            // name is the primary key, so at most one row matches. The Java type returned follows
            // the column type.
            return _rs.next() ? _rs.getObject(1) : null;
        } finally {
            freeStatement();
        }
    }

    /**
     * Get all BLOB data from the tiny webservice database.
     * @param table Table to query
     * @return Table name/values in a Hashtable
     */
    public final synchronized Hashtable<String, byte[]> selectAll(String table)
    throws SQLException
    {
        Hashtable<String, byte[]> result = new Hashtable<String, byte[]>();
        try {
            makeStatement("SELECT name, value FROM " + table + " ORDER BY name");
            _rs = _stm.executeQuery();
            // Hashtable rejects nulls, so a row with a NULL value makes put throw.
            while (_rs.next())
                result.put(_rs.getString(1), _rs.getBytes(2));
        } finally {
            freeStatement();
        }
        return result;
    }

    /**
     * Update BLOB or VARCHAR data in the tiny webservice database.
     * @param table Table to update
     * @param name Name column value to select for
     * @param value Updated value
     */
    public final synchronized void update(String table, String name, Object value)
    throws SQLException
    {
        try {
            makeStatement("UPDATE " + table + " SET value=? WHERE name=?");
            _stm.setObject(1, value);
            _stm.setString(2, name);
            _stm.executeUpdate();
        } finally {
            freeStatement();
        }
    }

    /**
     * Insert BLOB or VARCHAR data in the tiny webservice database.
     * @param table Table to insert into
     * @param name Name column value to be inserted
     * @param value Value to be inserted
     */
    public final synchronized void insert(String table, String name, Object value)
    throws SQLException
    {
        try {
            makeStatement("INSERT INTO " + table + " (name, value) VALUES (?, ?)");
            _stm.setString(1, name);
            _stm.setObject(2, value);
            _stm.executeUpdate();
        } finally {
            freeStatement();
        }
    }

    /**
     * Delete rows from the tiny webservice database.
     * @param table Table to delete from
     * @param name Name column value to select the delete rows for
     */
    public final synchronized void delete(String table, String name)
    throws SQLException
    {
        try {
            makeStatement("DELETE FROM " + table + " WHERE name=?");
            _stm.setString(1, name);
            _stm.executeUpdate();
        } finally {
            freeStatement();
        }
    }

    /**
     * Initialize the tiny webservice database.
     * @return Array of result strings to indicate success or failure of the database modifications
     */
    public final synchronized String[] initDatabase(String[] initStatements)
    {
        // results[i] holds the outcome of initStatements[i]. It is "OK" on success and the
        // exception text otherwise.
        String[] results = new String[initStatements.length];
        for (int i = 0; i < initStatements.length; i++) {
            String result = "";
            try {
                // Each entry runs as one statement on its own connection. A failure does not stop
                // the remaining entries.
                makeStatement(initStatements[i]);
                _stm.execute();
            } catch (Exception xcp) {
                result = xcp.toString();
            } finally {
                freeStatement();
            }
            if (result.length() == 0)
                result = "OK";
            results[i] = result;
        }
        return results;
    }
}
