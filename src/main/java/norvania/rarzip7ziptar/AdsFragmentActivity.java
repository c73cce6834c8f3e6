/*
 * Base activity that calls AdsManager.initialize during onCreate and gives subclasses
 * isAdsEnabled, which returns false here, and loadAds, which does nothing here.
 */
package norvania.rarzip7ziptar;

import android.os.Bundle;

import norvania.rarzip7ziptar.common.AdsManager;

public abstract class AdsFragmentActivity extends BaseActivity {
    protected boolean isAdsEnabled() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AdsManager.initialize();
    }

    protected void loadAds(int layoutId) {
    }
}
