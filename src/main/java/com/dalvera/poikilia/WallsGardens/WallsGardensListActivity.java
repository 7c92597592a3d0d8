/*
 * Supplies the tab activity with a new WallsGardensBillingService on each call to
 * getServiceInstance.
 */
package com.dalvera.poikilia.WallsGardens;

import com.dalvera.poikilia.PoikiliaTabActivity;
import com.dalvera.poikilia.billing.BillingService;

public class WallsGardensListActivity extends PoikiliaTabActivity {

	@Override
	public BillingService getServiceInstance() {
		return new WallsGardensBillingService();
	}
}
