package com.dalvera.poikilia.WallsGardens;

import com.dalvera.poikilia.billing.BillingService;

/**
 * Billing service implementation for WallsGardens.
 */
public class WallsGardensBillingService extends BillingService {
    
}
