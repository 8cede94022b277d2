package com.elvalio.itelmobiledialer.interfaces;

/**
 * A list page that filters itself by the text typed in its host's search view.
 */
public interface SearchQueryListener {

    /**
     * Called with the current search text; an empty string shows the whole list.
     */
    void onSearchQuery(String queryText);
}
