/*
 * Stand-in for jsqlite's prepared statement (see Database): binds text values and steps through
 * the rows of a query, or runs an insert, over sqlite-jdbc. Columns are counted from 0, as in jsqlite.
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Stmt {

    private final PreparedStatement statement;
    private ResultSet rows;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int position, String value) throws jsqlite.Exception {
        try {
            statement.setString(position, value);
        } catch (SQLException e) {
            throw new jsqlite.Exception(e.getMessage());
        }
    }

    /** Runs the statement and moves to the next row; false once there is none, and the statement is then closed. */
    public boolean step() throws jsqlite.Exception {
        try {
            if (rows == null) {
                if (!statement.execute()) {
                    statement.close();
                    return false;
                }
                rows = statement.getResultSet();
            }
            if (rows.next()) {
                return true;
            }
            statement.close();
            return false;
        } catch (SQLException e) {
            throw new jsqlite.Exception(e.getMessage());
        }
    }

    public String column_string(int column) throws jsqlite.Exception {
        try {
            return rows.getString(column + 1);
        } catch (SQLException e) {
            throw new jsqlite.Exception(e.getMessage());
        }
    }

    public double column_double(int column) throws jsqlite.Exception {
        try {
            return rows.getDouble(column + 1);
        } catch (SQLException e) {
            throw new jsqlite.Exception(e.getMessage());
        }
    }
}
