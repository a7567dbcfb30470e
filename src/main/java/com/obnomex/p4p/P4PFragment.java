package com.obnomex.p4p;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Base of the framework's fragments, hosted by a P4PActivity.
 */
public class P4PFragment extends Fragment
{
	public P4PActivity getP4PActivity()
	{
		return (P4PActivity) getActivity();
	}

	/** "Update" was chosen in the issue-update popup opened by this fragment */
	protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object tag)
	{
		getP4PActivity().issueUpdatePopupOnUpdate(doc, tag);
	}

	/** "Open" was chosen in the issue-update popup opened by this fragment */
	protected void issueUpdatePopupOnOpen(PdfDocument doc, Object tag)
	{
		getP4PActivity().issueUpdatePopupOnOpen(doc, tag);
	}
}
