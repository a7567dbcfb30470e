package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Told when a tile asked from PdfTileManager is rendered; called on the render thread.
 */
public interface PdfTileListener
{
	/** exactTile: the tile has the size asked for (not scaled down to the single-tile memory limit) */
	void onTileAvailable(PdfTileManager.Tile tile, boolean exactTile);
}
