package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * A newspaper title or edition of the server's main JSON ("groups").
 */
public class PdfGroup
{
	public static class GroupProperties
	{
		protected int mPagesReview;
		protected boolean mFlagPageByPageDownload;
		protected boolean mFlagPdfPortrait50Zoom;
		protected boolean mFlagPdfLandscape50Zoom;
		protected boolean mFlagSendPageViaEmail;
		protected String mExternalAboId;

		GroupProperties(JSONObject json)
		{
			mPagesReview = json.optInt("pagesReview", 0);
			mFlagPageByPageDownload = json.optBoolean("flagPageByPageDownload");
			mFlagPdfPortrait50Zoom = json.optBoolean("flagPdfPortrait50Zoom");
			mFlagPdfLandscape50Zoom = json.optBoolean("flagPdfLandscape50Zoom");
			mFlagSendPageViaEmail = json.optBoolean("flagSendPageViaEmail");
			mExternalAboId = json.optString("externalAboId", null);
		}

		/** 0 = no preview, &gt;0 = preview page limit, &lt;0 = full preview */
		public int getPagesReview()
		{
			return mPagesReview;
		}

		public boolean getFlagPageByPageDownload()
		{
			return mFlagPageByPageDownload;
		}

		public boolean getFlagPdfPortrait50Zoom()
		{
			return mFlagPdfPortrait50Zoom;
		}

		public boolean getFlagPdfLandscape50Zoom()
		{
			return mFlagPdfLandscape50Zoom;
		}

		public boolean getFlagSendPageViaEmail()
		{
			return mFlagSendPageViaEmail;
		}

		/** the SSO products (comma-separated) that grant the group's issues, or null */
		public String getExternalAboId()
		{
			return mExternalAboId;
		}
	}

	protected int mId;
	protected int mParentId;
	protected String mName;
	protected String mType;
	protected int mProbeAboDays;
	protected String mAvTemplateUrl;
	protected boolean mEol;
	protected GroupProperties mProperties;
	protected PdfGroup mParent;
	protected final List<AboProduct> mProductsAvailable = new ArrayList<>();
	protected final Vector<PdfDocument> mDocuments = new Vector<>();

	public PdfGroup(JSONObject json)
	{
		mId = json.optInt("id");
		mParentId = json.optInt("parentId");
		mName = json.optString("name");
		mType = json.optString("type", null);
		mProbeAboDays = json.optInt("probeAboDays");
		mAvTemplateUrl = json.isNull("avTemplateUrl") ? null : json.optString("avTemplateUrl", null);
		mEol = json.optBoolean("eol");
		mProperties = new GroupProperties(json);
		JSONArray products = json.optJSONArray("products");
		for (int i = 0; products != null && i < products.length(); i++)
		{
			JSONObject product = products.optJSONObject(i);
			mProductsAvailable.add(new AboProduct(product.optString("productId"), AboProduct.TYPE.valueOf(product.optString("type")), product.optString("price")));
		}
	}

	public int getId()
	{
		return mId;
	}

	public int getGroupId()
	{
		return mId;
	}

	/** the group's issues in the order of their release, the latest last */
	public Vector<PdfDocument> getDocuments()
	{
		return mDocuments;
	}

	/** the latest issue, or null */
	public PdfDocument getLatestDoc()
	{
		return mDocuments.isEmpty() ? null : mDocuments.lastElement();
	}

	/** the issue with that id, or null */
	public PdfDocument getDocumentById(int id)
	{
		for (PdfDocument doc : mDocuments)
		{
			if (doc.getId() == id)
				return doc;
		}
		return null;
	}

	/** the issue released on that date, or null */
	public PdfDocument getDocumentByDate(Date date)
	{
		for (PdfDocument doc : mDocuments)
		{
			if (doc.getReleaseDateFull().equals(date))
				return doc;
		}
		return null;
	}

	public String getName()
	{
		return mName;
	}

	/** the app's kind of group (e.g. "region"), or null */
	public String getType()
	{
		return mType;
	}

	/** days of the trial subscription, 0 = none */
	public int getProbeAboDays()
	{
		return mProbeAboDays;
	}

	public GroupProperties getProperties()
	{
		return mProperties;
	}

	public boolean isEol()
	{
		return mEol;
	}

	public PdfGroup getParentGroupOrSelf()
	{
		return mParent != null ? mParent : this;
	}

	public int getParentGroupIdOrSelfId()
	{
		return getParentGroupOrSelf().getId();
	}

	/** the group's abos in the store */
	public List<AboProduct> getProductsAvailable()
	{
		return mProductsAvailable;
	}

	/** URL of the group's article-view HTML template, or null */
	public String getAvTemplateUrl()
	{
		return mAvTemplateUrl;
	}
}
