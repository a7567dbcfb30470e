package de.weekli.weekliwebwidgets.services;

/**
 * Stand-in for the Weekli web-widget SDK: the widget of Weekli brochures ("Prospekte"), the page weekli/brochures.html.
 */
public class WISBrochureService
{
	private static final WISBrochureService mInstance = new WISBrochureService();

	public static WISBrochureService getInstance()
	{
		return mInstance;
	}

	public WISWeekliService.Widget widget()
	{
		return new WISWeekliService.Widget("brochures.html");
	}
}
