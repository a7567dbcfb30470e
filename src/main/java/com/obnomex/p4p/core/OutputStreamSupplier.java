package com.obnomex.p4p.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens an output stream when it is needed.
 */
public interface OutputStreamSupplier
{
	OutputStream get() throws IOException;
}
