package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the store: a single issue, a free issue, or an abo of a group for a number of days.
 */
public class AboProduct
{
	public enum TYPE
	{
		SINGLE(0), FREE(0), ABO_30(30), ABO_90(90), ABO_180(180), ABO_365(365);

		final int mDays;

		TYPE(int days)
		{
			mDays = days;
		}
	}

	protected final String mProductId;
	protected final TYPE mType;
	protected String mPrice;

	public AboProduct(String productId, TYPE type, String price)
	{
		mProductId = productId;
		mType = type;
		mPrice = price;
	}

	/** the product's SKU in the store */
	public String getProductId()
	{
		return mProductId;
	}

	public TYPE getType()
	{
		return mType;
	}

	/** the days an abo runs (0 for an issue) */
	public int getDays()
	{
		return mType.mDays;
	}

	public boolean isFreeIssueProduct()
	{
		return mType == TYPE.FREE;
	}

	/** the store's price, formatted ("" until known) */
	public String getPrice()
	{
		return mPrice;
	}

	public void setPrice(String price)
	{
		mPrice = price;
	}

	public static List<String> getSkus(List<AboProduct> products)
	{
		List<String> skus = new ArrayList<>();
		for (AboProduct product : products)
			skus.add(product.getProductId());
		return skus;
	}
}
