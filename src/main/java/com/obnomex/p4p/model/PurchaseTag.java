package com.obnomex.p4p.model;

import com.obnomex.paylib.SkuItem;

/**
 * What a purchase is for: the product, the issue it was bought on and the store's item.
 */
public class PurchaseTag
{
	protected final AboProduct mProduct;
	protected final PdfDocument mDocument;
	protected final SkuItem mSkuItem;

	public PurchaseTag(AboProduct product, PdfDocument document, SkuItem skuItem)
	{
		mProduct = product;
		mDocument = document;
		mSkuItem = skuItem;
	}

	public AboProduct getProduct()
	{
		return mProduct;
	}

	public PdfDocument getDocument()
	{
		return mDocument;
	}

	public SkuItem getSkuItem()
	{
		return mSkuItem;
	}
}
