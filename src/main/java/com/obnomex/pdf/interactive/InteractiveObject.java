package com.obnomex.pdf.interactive;

/**
 * An interactive object on a PDF page, e.g. a crossword.
 */
public abstract class InteractiveObject
{
	public enum TYPE
	{
		CROSSWORD
	}

	public abstract TYPE getType();
}
