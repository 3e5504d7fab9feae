package com.torvevia.bimodeler.bigf.figures.interfaces;

/**
 * <p><strong>Title :</strong>List the operations which can be applied to a figure
 * when performing incremental search on figures tree's leaves.</p>
 */
public interface ISearchable 
{
	void initSearching();
	void stopSearching();
	/**
	 * Takes the pressed key's code and character. Returns the number of matching columns, 0 for a
	 * key that does not search, or -1 when the key ended the search.
	 */
	int doIncrementalSearch(int keyCode, char character);
	boolean isSearching();
	void updateSearch();
}
