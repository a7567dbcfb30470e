package com.obnomex.p4p.model;

import org.json.JSONObject;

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

		GroupProperties(JSONObject json)
		{
			mPagesReview = json.optInt("pagesReview", 0);
			mFlagPageByPageDownload = json.optBoolean("flagPageByPageDownload");
			mFlagPdfPortrait50Zoom = json.optBoolean("flagPdfPortrait50Zoom");
			mFlagPdfLandscape50Zoom = json.optBoolean("flagPdfLandscape50Zoom");
			mFlagSendPageViaEmail = json.optBoolean("flagSendPageViaEmail");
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
	}

	protected int mId;
	protected int mParentId;
	protected String mName;
	protected String mAvTemplateUrl;
	protected boolean mEol;
	protected GroupProperties mProperties;
	protected PdfGroup mParent;

	public PdfGroup(JSONObject json)
	{
		mId = json.optInt("id");
		mParentId = json.optInt("parentId");
		mName = json.optString("name");
		mAvTemplateUrl = json.isNull("avTemplateUrl") ? null : json.optString("avTemplateUrl", null);
		mEol = json.optBoolean("eol");
		mProperties = new GroupProperties(json);
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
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

	/** URL of the group's article-view HTML template, or null */
	public String getAvTemplateUrl()
	{
		return mAvTemplateUrl;
	}
}
