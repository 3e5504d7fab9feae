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
	 * Takes the current match index and the typed character, and returns an index.
	 */
	int doIncrementalSearch(int index, char car);
	boolean isSearching();
	void updateSearch();
}
