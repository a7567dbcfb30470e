package de.weekli.weekliwebwidgets.services;

/**
 * Stand-in for the Weekli web-widget SDK: its definitions. A product type names its JSON list on the content server
 * (weekli/&lt;kind&gt;.json) and its offline folder (files/weekli/&lt;kind&gt;).
 */
public class WISDefinitions
{
	public enum ProductType
	{
		WISProductTypeBrochure(1, "brochures"),
		WISProductTypePublication(2, "publications"),
		WISProductTypeOffer(3, "offers");

		private final int mValue;
		final String mKind;

		ProductType(int value, String kind)
		{
			mValue = value;
			mKind = kind;
		}

		public int getValue()
		{
			return mValue;
		}
	}
}
