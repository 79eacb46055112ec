/*
 * Supplies this variant's configuration to the shared login activity. A single ThisVariantInfo
 * instance sets the log tag and is stored both in the shared State and in the application object.
 */
package com.welsalia.fahrradwettbewerb.tirol;

import com.welsalia.fahrradwettbewerb.library.AbstractLoginActivity;
import com.welsalia.fahrradwettbewerb.library.MyApplication;
import com.welsalia.fahrradwettbewerb.library.VariantInfo;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

public class MainActivity extends AbstractLoginActivity {

	@Override
	public void setVariantInfo() {
		VariantInfo variantInfo = new ThisVariantInfo();

		Logger.setTag(variantInfo.getLogTag());

		StateHolder.getState().variantInfo = variantInfo;
		((MyApplication) getApplication()).setVariantInfo(variantInfo);
	}

}
