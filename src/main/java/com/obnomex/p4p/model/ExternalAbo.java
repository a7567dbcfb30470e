package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A subscription of an outside (SSO) service. The registered abos grant issues (AboModel asks them); each is stored in
 * a file of its own and checked against its service now and then.
 */
public abstract class ExternalAbo implements AboModel.DocAccess
{
	public enum EXT_ABO_STATUS
	{
		VALID, INVALID, FAILED_TO_CHECK
	}

	public static final long DEFAULT_CHECK_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

	private static final List<ExternalAbo> mAbos = new CopyOnWriteArrayList<>();
	private static final ExecutorService mCheckExecutor = Executors.newSingleThreadExecutor();

	protected volatile long mLastCheckTime;

	/** null: no end date */
	protected abstract Date getExpireDate();

	/** names the abo's file; null: its class name */
	protected abstract String getExternalAboUid();

	protected abstract boolean serialize(DataOutput output) throws IOException;

	protected abstract boolean deserialize(DataInput input) throws IOException;

	/** asks the service (blocking) */
	protected abstract EXT_ABO_STATUS performCheck();

	/** the products (ids) through which the abo grants the issue */
	public abstract String[] getDocAccessProducts(PdfDocument doc);

	public static List<ExternalAbo> getAllAbos()
	{
		return new ArrayList<>(mAbos);
	}

	public static ExternalAbo getFirstValidAbo()
	{
		for (ExternalAbo abo : mAbos)
		{
			if (abo.isValid())
				return abo;
		}
		return null;
	}

	/** reads the abo from its file; registered and returned if it was stored, else null */
	public static <T extends ExternalAbo> T restore(T abo)
	{
		if (!abo.load())
			return null;
		abo.register();
		return abo;
	}

	/** checks, in the background, each registered abo that needs it */
	public static void checkAbos()
	{
		mCheckExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				for (ExternalAbo abo : getAllAbos())
				{
					if (abo.needsCheck())
						abo.check();
				}
			}
		});
	}

	/** tells the content server whether the user has the abo (blocking) */
	public static boolean reportAboStatusToP4P(int[] groupIds, String aboName, boolean valid)
	{
		StringBuilder groups = new StringBuilder();
		for (int id : groupIds)
			groups.append(groups.length() > 0 ? "," : "").append(id);
		Map<String, String> params = new HashMap<>();
		params.put("appId", Settings.get().getAppId());
		params.put("groupIds", groups.toString());
		params.put("abo", aboName);
		params.put("valid", valid ? "1" : "0");
		return App.get().p4pHttp().POST(Settings.get().getServerUrl() + "aboStatus", null).postParams(params).execSync().httpOK();
	}

	public boolean isValid()
	{
		Date expire = getExpireDate();
		return expire == null || Settings.get().getTime().before(expire);
	}

	public void register()
	{
		if (!mAbos.contains(this))
			mAbos.add(this);
	}

	public void unregister()
	{
		mAbos.remove(this);
	}

	/** runs performCheck (blocking): VALID registers and saves the abo, INVALID removes a registered one */
	public EXT_ABO_STATUS check()
	{
		EXT_ABO_STATUS status = performCheck();
		if (status == EXT_ABO_STATUS.VALID)
		{
			mLastCheckTime = System.currentTimeMillis();
			register();
			save();
			App.get().fireDocAccessUpdated();
		}
		else if (status == EXT_ABO_STATUS.INVALID && mAbos.contains(this))
			remove();
		return status;
	}

	public boolean needsCheck()
	{
		return System.currentTimeMillis() - mLastCheckTime >= getCheckIntervalMillis();
	}

	public long getCheckIntervalMillis()
	{
		return DEFAULT_CHECK_INTERVAL_MILLIS;
	}

	/** frees the sessions of other devices; the base has no such service */
	public EXT_ABO_STATUS resetSessions(String accessToken)
	{
		return EXT_ABO_STATUS.INVALID;
	}

	public void logout()
	{
		drop();
	}

	/** the abo is no longer valid */
	public void remove()
	{
		drop();
	}

	private void drop()
	{
		unregister();
		getFile().delete();
		App.get().fireDocAccessUpdated();
	}

	protected File getFile()
	{
		String uid = getExternalAboUid();
		return new File(App.get().getFilesDir(), "extAbo_" + (uid != null ? uid : getClass().getSimpleName()));
	}

	protected synchronized boolean save()
	{
		File file = getFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			if (serialize(out))
				return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		file.delete();
		return false;
	}

	protected synchronized boolean load()
	{
		File file = getFile();
		if (!file.isFile())
			return false;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			return deserialize(in);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
