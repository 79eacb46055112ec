/*
 * Callback through which a POI search pushes GPS and progress state.
 */
package com.welsalia.fahrradwettbewerb.library;

public interface POISearchFeedbackReceiverActivity {

	public void rebuildPOISearchFeedbackUi(boolean gpsFix, GpsReception gpsReception, boolean updateAfterSearchFinished, boolean newSearchItemFound);

}
