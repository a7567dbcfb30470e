package de.weekli.weekliwebwidgets.services;

/**
 * Stand-in for the Weekli web-widget SDK: the widget of Weekli publications ("Beilagen"), the page
 * weekli/publications.html.
 */
public class WISPublicationService
{
	private static final WISPublicationService mInstance = new WISPublicationService();

	public static WISPublicationService getInstance()
	{
		return mInstance;
	}

	public WISWeekliService.Widget widget()
	{
		return new WISWeekliService.Widget("publications.html");
	}
}
