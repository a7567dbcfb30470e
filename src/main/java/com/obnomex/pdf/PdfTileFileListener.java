package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page asked from PdfTileManager.requestRenderToFile is written; called on the render thread.
 */
public interface PdfTileFileListener
{
	/** file is null if the page could not be rendered or written */
	void onPdfTileFileReady(File file, int width, int height);
}
