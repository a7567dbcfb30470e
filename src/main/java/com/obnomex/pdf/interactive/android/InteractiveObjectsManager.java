package com.obnomex.pdf.interactive.android;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The interactive objects of the open issue (crosswords) and the user's input into them. The issues here carry no
 * interactive data: no page has objects, and there is no input to keep.
 */
public class InteractiveObjectsManager
{
	public static class InteractivePage
	{
		public final List<InteractiveObject> objects = new ArrayList<>();
	}

	private static final InteractiveObjectsManager mInstance = new InteractiveObjectsManager();

	public static InteractiveObjectsManager get()
	{
		return mInstance;
	}

	/** the page's interactive objects, null if it has none */
	public InteractivePage getInteractivePage(int rawPageIdx)
	{
		return null;
	}

	/** keeps the user's input when the reader is gone; false if it could not be kept */
	public boolean saveOnExit()
	{
		return true;
	}

	/** the cell of an object that is being edited (null, null: none) */
	public void markEditedCell(InteractiveObject object, Object cell)
	{
	}
}
