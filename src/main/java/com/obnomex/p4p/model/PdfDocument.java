package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * One issue of the server's main JSON ("documents").
 */
public class PdfDocument
{
	/** newest release first */
	public static final Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>()
	{
		@Override
		public int compare(PdfDocument left, PdfDocument right)
		{
			return right.getReleaseDateFull().compareTo(left.getReleaseDateFull());
		}
	};

	protected JSONObject mJson;
	protected int mId;
	protected int mGroupId;
	protected Date mReleaseDate;
	protected long mPdfSize;
	protected Date mPdfUpdate;
	protected PdfGroup mGroup;
	protected AboProduct mSinglePurchaseProduct;

	public PdfDocument(JSONObject json, PdfGroup group)
	{
		mJson = json;
		mGroup = group;
		mId = json.optInt("id");
		mGroupId = json.optInt("groupId");
		mPdfSize = json.optLong("pdfSize");
		mPdfUpdate = new Date(json.optLong("pdfUpdate"));
		if (json.optBoolean("freeIssue"))
			mSinglePurchaseProduct = new AboProduct(json.optString("productId"), AboProduct.TYPE.FREE, "");
		else if (json.has("productId"))
			mSinglePurchaseProduct = new AboProduct(json.optString("productId"), AboProduct.TYPE.SINGLE, "");
		try
		{
			mReleaseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.optString("releaseDate"));
		}
		catch (ParseException e)
		{
			mReleaseDate = new Date(0);
		}
	}

	public int getId()
	{
		return mId;
	}

	public int getGroupId()
	{
		return mGroupId;
	}

	public PdfGroup getGroup()
	{
		return mGroup;
	}

	/** the URL of the issue's cover */
	public String getCoverUrl(boolean big)
	{
		return Settings.get().getServerUrl() + "covers/" + getId() + ".png";
	}

	/** the issue's title: its group's name */
	public String getName()
	{
		return mGroup.getName();
	}

	public Date getReleaseDateFull()
	{
		return mReleaseDate;
	}

	/** the store's product of this one issue (a free one for a free issue), null if none */
	public AboProduct getSinglePurchaseProduct()
	{
		return mSinglePurchaseProduct;
	}

	public boolean hasFreeIssueProduct()
	{
		return mSinglePurchaseProduct != null && mSinglePurchaseProduct.isFreeIssueProduct();
	}

	/** size of the issue's zip in bytes */
	public long getPdfSize()
	{
		return mPdfSize;
	}

	/** when the issue was last changed on the server */
	public Date getPdfUpdate()
	{
		return mPdfUpdate;
	}

	public boolean isTypePdf()
	{
		return "pdf".equals(mJson.optString("type"));
	}

	public boolean isTypeHtml()
	{
		return "html".equals(mJson.optString("type"));
	}

	public boolean getFlagPageByPage()
	{
		return mJson.optBoolean("flagPageByPage");
	}

	public boolean getFlagHasMedia()
	{
		return mJson.optBoolean("flagHasMedia");
	}

	public boolean isOnAkamai()
	{
		return mJson.optBoolean("onAkamai");
	}

	/** URL of the issue's zip */
	public String getPdfZipUrl()
	{
		return Settings.get().getServerUrl() + "issues/" + mId + ".zip";
	}

	/** URL template of the single pages of a page-by-page issue */
	public String getPdfZipPPDUrlTemplate()
	{
		return Settings.get().getServerUrl() + "issues/" + mId + (isTypeHtml() ? "/%d.html" : "/%d.pdf");
	}

	public String getPdfAkamaiZipPPDUrlTemplate()
	{
		return mJson.optString("akamaiPpdUrlTemplate", null);
	}

	public JSONObject toJSONObject()
	{
		return mJson;
	}
}
