/*
 * Holds one in-app message and can pass it between Android components as a Parcelable. Its four
 * fields are filled either from a JSON object or from a Parcel.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One in-app message of the server's main JSON: {"id": int, "type": String, "title": String, "text": String}.
 */
public class InappMessage implements Parcelable
{
	private int mId;
	private String mType;
	private String mTitle;
	private String mText;

	public InappMessage(JSONObject json)
	{
		// Missing keys give 0 for the id and "" for the strings.
		mId = json.optInt("id");
		mType = json.optString("type");
		mTitle = json.optString("title");
		mText = json.optString("text");
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them (id, type, title, text);
	 * the two must stay in step.
	 */
	protected InappMessage(Parcel in)
	{
		mId = in.readInt();
		mType = in.readString();
		mTitle = in.readString();
		mText = in.readString();
	}

	public int getId()
	{
		return mId;
	}

	public String getType()
	{
		return mType;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getText()
	{
		return mText;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeString(mType);
		dest.writeString(mTitle);
		dest.writeString(mText);
	}

	public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>()
	{
		@Override
		public InappMessage createFromParcel(Parcel in)
		{
			return new InappMessage(in);
		}

		@Override
		public InappMessage[] newArray(int size)
		{
			return new InappMessage[size];
		}
	};
}
