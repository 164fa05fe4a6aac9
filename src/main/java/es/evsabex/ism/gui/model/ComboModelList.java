package es.evsabex.ism.gui.model;

import javax.swing.DefaultComboBoxModel;

/**
 * The items of a combo box, added one by one.
 */
public class ComboModelList extends DefaultComboBoxModel<Object> {

    private static final long serialVersionUID = 1L;

    public void add(Object aItem) {
        addElement(aItem);
    }

    public int size() {
        return getSize();
    }

}
