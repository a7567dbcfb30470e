package com.obnomex.paylib;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app store's billing library (there is no store here): the catalogue (SKU to price) is the content
 * server's store.json, every purchase is answered unpaid, and only paid purchases are kept in the store's records.
 */
public class PayLib
{
	/** request code of the store's purchase screen */
	public static final int PURCHASE_REQUEST_CODE = 0x5041;
	private static final PayLib mInstance = new PayLib();

	public interface PayLibItemDataListener
	{
		void payLibItemDataLoaded(List<SkuItem> items);
	}

	public interface PayLibPurchaseListener
	{
		void payLibPurchaseResult(String reqId, SkuItem item, boolean success, Object userData);
	}

	private final List<Platform.PaymentsResult> mPurchases = new CopyOnWriteArrayList<>();
	private final AtomicInteger mLastReqId = new AtomicInteger();
	private volatile boolean mAnswerPaid;

	public static PayLib get()
	{
		return mInstance;
	}

	/** @return true if the result was the purchase screen's */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		return requestCode == PURCHASE_REQUEST_CODE;
	}

	/**
	 * Loads the store's items of the SKUs it knows, in the background; the listener hears on the main thread. The
	 * prices are store.json's strings as they are (a store would format them for the locale).
	 */
	public void loadItemData(final PayLibItemDataListener listener, final List<String> skus, Locale locale)
	{
		new Thread(() -> {
			final JSONObject[] store = { new JSONObject() };
			App.get().p4pHttp().p4pGET("store.json").processResponseWith(response -> {
				try
				{
					store[0] = new JSONObject(response.getOkHttpResponse().body().string());
				}
				catch (IOException | JSONException e)
				{
					response.setProcessingError(e);
				}
				return response;
			}).build().execSync();
			final List<SkuItem> items = new ArrayList<>();
			for (String sku : skus)
			{
				if (store[0].has(sku))
					items.add(new SkuItem(sku, store[0].optString(sku), null));
			}
			App.get().postOnUIThread(() -> listener.payLibItemDataLoaded(items));
		}).start();
	}

	/**
	 * Buys an item: the listener hears on the main thread, unpaid unless a test called setAnswerPaid(true); a paid
	 * purchase goes into the store's records.
	 * @return the request id
	 */
	public String purchase(Activity activity, final SkuItem item, final PayLibPurchaseListener listener, final Object userData)
	{
		final String reqId = Integer.toString(mLastReqId.incrementAndGet());
		final boolean paid = mAnswerPaid;
		final SkuItem answer = paid ? new SkuItem(item.getName(), item.getPrice(), UUID.randomUUID().toString()) : item;
		if (paid)
			mPurchases.add(new Platform.PaymentsResult(item.getName(), answer.getTransactionId(), new Date()));
		App.get().postOnUIThread(() -> {
			if (listener != null)
				listener.payLibPurchaseResult(reqId, answer, paid, userData);
		});
		return reqId;
	}

	/** the store's records of paid purchases */
	public List<Platform.PaymentsResult> getPurchases()
	{
		return new ArrayList<>(mPurchases);
	}

	/** for tests only: the next purchases are answered paid (true) or unpaid (false, the default) */
	public void setAnswerPaid(boolean paid)
	{
		mAnswerPaid = paid;
	}
}
