// Stands in for the in-app billing helper of the app store (Google Play billing): the sticker market
// only holds a field of this type and never creates or asks it, so it has no members; purchases are
// answered by the app's own server from the balance.
package com.zalrebex.wizzy.billing.util;

public class BillingHelper {
}
