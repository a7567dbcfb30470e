package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's subscriptions and purchases. Items come only from the store's answers; with none, nothing is paid.
 */
public class AboModel
{
	public static abstract class Item
	{
		protected int mGroupId;
		protected Date mValidFrom;
		protected Date mValidUntil;

		protected Item(int groupId, Date validFrom, Date validUntil)
		{
			mGroupId = groupId;
			mValidFrom = validFrom;
			mValidUntil = validUntil;
		}

		public int getGroupId()
		{
			return mGroupId;
		}

		boolean isValid(Date now)
		{
			return !now.before(mValidFrom) && now.before(mValidUntil);
		}
	}

	/** a subscription of the printed paper that includes the e-paper */
	public static class PrintAboItem extends Item
	{
		public PrintAboItem(int groupId, Date validFrom, Date validUntil)
		{
			super(groupId, validFrom, validUntil);
		}
	}

	/** an e-paper subscription */
	public static class AboItem extends Item
	{
		public AboItem(int groupId, Date validFrom, Date validUntil)
		{
			super(groupId, validFrom, validUntil);
		}
	}

	/** one issue, bought for good */
	public static class DocItem extends Item
	{
		protected final int mDocId;

		public DocItem(PdfDocument doc)
		{
			super(doc.getGroupId(), doc.getReleaseDateFull(), new Date(Long.MAX_VALUE));
			mDocId = doc.getId();
		}
	}

	/** a source of access to issues besides the store's purchases (regions, logged-in subscriptions) */
	public interface DocAccess
	{
		boolean hasDocAccess(PdfDocument doc);
	}

	protected final List<Item> mItems = new ArrayList<>();
	protected final List<DocAccess> mTmpDocAccess = new ArrayList<>();

	public void addItem(Item item)
	{
		mItems.add(item);
	}

	/** adds a source of access for this run of the app (not stored) */
	public void addTmpDocAccess(DocAccess access)
	{
		if (access != null && !mTmpDocAccess.contains(access))
			mTmpDocAccess.add(access);
	}

	/** true if a subscription of the group covers its release date, or another source grants it */
	public boolean hasDocAccess(PdfDocument doc)
	{
		for (DocAccess access : mTmpDocAccess)
		{
			if (access.hasDocAccess(doc))
				return true;
		}
		for (ExternalAbo abo : ExternalAbo.getAllAbos())
		{
			if (abo.isValid() && abo.hasDocAccess(doc))
				return true;
		}
		for (Item item : mItems)
		{
			if (item instanceof DocItem)
			{
				if (((DocItem) item).mDocId == doc.getId())
					return true;
				continue;
			}
			if ((item.getGroupId() == doc.getGroupId() || item.getGroupId() == doc.getGroup().getParentGroupIdOrSelfId())
					&& item.isValid(doc.getReleaseDateFull()))
				return true;
		}
		return false;
	}

	public List<Item> getAllValidAbos(Date now)
	{
		List<Item> valid = new ArrayList<>();
		for (Item item : mItems)
		{
			if (item.isValid(now))
				valid.add(item);
		}
		return valid;
	}
}
