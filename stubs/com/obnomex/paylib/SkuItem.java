package com.obnomex.paylib;

/**
 * Stand-in for the billing library's store item: a SKU with the store's price and, once bought, the transaction id.
 */
public class SkuItem
{
	private final String mName;
	private final String mPrice;
	private final String mTransactionId;

	public SkuItem(String name, String price, String transactionId)
	{
		mName = name;
		mPrice = price;
		mTransactionId = transactionId;
	}

	/** the SKU (the product id) */
	public String getName()
	{
		return mName;
	}

	public String getPrice()
	{
		return mPrice;
	}

	/** the store's id of the purchase, null if not bought */
	public String getTransactionId()
	{
		return mTransactionId;
	}
}
