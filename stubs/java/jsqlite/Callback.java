/* Stand-in for jsqlite's row callback (see Database): receives the column names and each row. */
package jsqlite;

public interface Callback {

    void columns(String[] coldata);

    void types(String[] types);

    boolean newrow(String[] rowdata);
}
