/*
 * Callbacks from the search box for a submitted query and for clearing it.
 */
package com.elnenex.ui.search;

public interface SearchListener {
    boolean onSearch(String query);
    boolean onClear();
}
