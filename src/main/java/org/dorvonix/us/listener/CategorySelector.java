/*
 * Callback interface whose single method reports that a category was selected.
 */
package org.dorvonix.us.listener;

/**
 * категория выбрана
 *
 */
public interface CategorySelector {

    public void categorySelected();

}
