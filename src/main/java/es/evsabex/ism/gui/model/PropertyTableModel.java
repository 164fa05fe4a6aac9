/*
 * Read-only two-column Swing table model that shows the entries of a sorted map as property/value
 * rows. Callers set the map and optionally the headers; rows follow the map's key order.
 */
package es.evsabex.ism.gui.model;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PropertyTableModel implements TableModel {

    /**
     * Default headers; setColumnNames may supply more names, but only the first two are ever
     * shown.
     */
    private String COLUMN_NAMES[] = { GUIText.PROPERTY, GUIText.VALUE };

    private SortedMap<String, String> m_aMap = new TreeMap<String, String>();

    /**
     * Holds a single listener; adding another replaces the previous one.
     */
    TableModelListener m_aListener;

    /**
     * Sets the column names to show in the table; ignored if fewer than two
     * names are given.
     */
    public void setColumnNames(String... names) {
        if (names.length >= 2) {
            COLUMN_NAMES = names;
        }
    }

    /**
     * The map is kept by reference, so later changes to it appear on the next read.
     */
    public void setProperties(SortedMap<String, String> aMap) {
        m_aMap = aMap;
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        m_aListener = l;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMN_NAMES[columnIndex];
    }

    @Override
    public int getRowCount() {
        return m_aMap.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Rows are positions in key order: with {a=1, b=2}, row 1 gives "b" in column 0 and
            // "2" in any other column.
            return m_aMap.keySet().toArray()[rowIndex];
        }
        return m_aMap.values().toArray()[rowIndex];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        // Clears the stored listener whatever listener is passed.
        m_aListener = null;

    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Read-only model, no changes are allowed

    }
}
