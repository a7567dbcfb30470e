/*
 * Builds a dialog from a layout whose resource id comes in the arguments, and fills its
 * messageDialogContent container with up to three plain texts and then a list of titled messages.
 * Each listed message is reported to InappMsgService as shown while the view is built. The close
 * button dismisses the dialog, and onStart can stretch the window to full screen.
 */
package com.obnomex.uilib;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.util.ArrayList;

/**
 * Shows the hello / update / end-of-life messages or in-app messages that P4PActivity passes as arguments, in the
 * layout "dialogLayoutResId" (messageDialogContent gets the texts, messageDialogCloseBtn dismisses). Shown in-app
 * messages are marked as shown in InappMsgService.
 */
public class InAppMessageDialogFragment extends DialogFragment
{
	public InAppMessageDialogFragment()
	{
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// requireArguments throws if no Bundle was set, so the fragment must always be created
		// with arguments.
		Bundle args = requireArguments();
		View root = inflater.inflate(args.getInt("dialogLayoutResId"), container, false);
		LinearLayout content = root.findViewById(R.id.messageDialogContent);

		// A missing key gives null, which addMessage skips, so each of the three texts is
		// optional.
		addMessage(content, null, args.getString("helloMessageString"));
		addMessage(content, null, args.getString("updateMessageString"));
		addMessage(content, null, args.getString("eolMessageString"));

		ArrayList<InappMessage> messages = args.getParcelableArrayList("pendingMessages");
		if (messages != null)
		{
			for (InappMessage message : messages)
			{
				addMessage(content, message.getTitle(), message.getText());
				// The message is marked as the view is built, before the user has read or closed
				// the dialog.
				InappMsgService.get().setMessageShown(message);
			}
		}

		root.findViewById(R.id.messageDialogCloseBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// getDialog is null when the fragment is used as a plain view, and then the window is left
		// as it is.
		if (getDialog() != null && requireArguments().getBoolean("shouldDialogBeFullScreen"))
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void addMessage(LinearLayout content, String title, String text)
	{
		// Only null is skipped: an empty text still adds a blank TextView with padding.
		if (text == null)
			return;
		if (title != null && title.length() > 0)
		{
			TextView titleView = new TextView(content.getContext());
			titleView.setTypeface(null, Typeface.BOLD);
			// These padding values are raw pixels, not dp.
			titleView.setPadding(0, 24, 0, 0);
			titleView.setText(title);
			content.addView(titleView);
		}
		TextView textView = new TextView(content.getContext());
		textView.setPadding(0, 8, 0, 8);
		textView.setText(text);
		content.addView(textView);
	}
}
