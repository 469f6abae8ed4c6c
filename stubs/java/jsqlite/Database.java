/*
 * Stand-in for jsqlite, SpatiaLite's Android binding, which no registry serves. It holds only the
 * members SpatialiteTools calls, over sqlite-jdbc with Debian's mod_spatialite loaded, so the
 * spatial SQL functions (GeomFromText, MakePoint, X, Y, Distance) run for real.
 */
package jsqlite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

public class Database {

    private Connection connection;

    /** mode holds SQLite's open flags: 1 read only, 2 read and write, 4 create. */
    public void open(String filename, int mode) throws jsqlite.Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        config.setReadOnly((mode & 2) == 0);
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            throw new jsqlite.Exception(e.getMessage());
        }
    }

    public Stmt prepare(String sql) throws jsqlite.Exception {
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException | NullPointerException e) {
            throw new jsqlite.Exception(String.valueOf(e.getMessage()));
        }
    }

    /** Runs the SQL and hands each row of its result, if any, to the callback. */
    public void exec(String sql, Callback callback) throws jsqlite.Exception {
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(sql) && callback != null) {
                ResultSet rows = statement.getResultSet();
                int count = rows.getMetaData().getColumnCount();
                String[] columns = new String[count];
                for (int i = 0; i < count; i++) {
                    columns[i] = rows.getMetaData().getColumnName(i + 1);
                }
                callback.columns(columns);
                while (rows.next()) {
                    String[] row = new String[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rows.getString(i + 1);
                    }
                    if (callback.newrow(row)) {
                        break;
                    }
                }
            }
        } catch (SQLException | NullPointerException e) {
            throw new jsqlite.Exception(String.valueOf(e.getMessage()));
        }
    }
}
