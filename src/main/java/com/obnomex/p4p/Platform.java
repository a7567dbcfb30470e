package com.obnomex.p4p;

import java.util.Date;

/**
 * The app store's records as the framework sees them.
 */
public class Platform
{
	/** a paid purchase in the store's records */
	public static class PaymentsResult
	{
		protected final String mProductId;
		protected final String mTransactionId;
		protected final Date mPurchaseTime;

		public PaymentsResult(String productId, String transactionId, Date purchaseTime)
		{
			mProductId = productId;
			mTransactionId = transactionId;
			mPurchaseTime = purchaseTime;
		}

		public String getProductId()
		{
			return mProductId;
		}

		public String getTransactionId()
		{
			return mTransactionId;
		}

		public Date getPurchaseTime()
		{
			return mPurchaseTime;
		}
	}
}
