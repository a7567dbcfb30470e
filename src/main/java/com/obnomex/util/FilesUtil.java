package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: streams obfuscated by XOR with a repeating key, and last-modified times.
 */
public class FilesUtil
{
	/**
	 * @return a stream that reads the file and XORs each byte with the repeating key
	 */
	public static InputStream openXorFileInputStream(File file, final byte[] key) throws FileNotFoundException
	{
		return new FilterInputStream(new FileInputStream(file))
		{
			private long mPos;

			@Override
			public int read() throws IOException
			{
				int b = super.read();
				if (b < 0)
					return b;
				return (b ^ key[(int) (mPos++ % key.length)]) & 0xff;
			}

			@Override
			public int read(byte[] buf, int off, int len) throws IOException
			{
				int n = super.read(buf, off, len);
				for (int i = 0; i < n; i++)
					buf[off + i] ^= key[(int) (mPos++ % key.length)];
				return n;
			}

			@Override
			public long skip(long n) throws IOException
			{
				long skipped = super.skip(n);
				mPos += skipped;
				return skipped;
			}

			@Override
			public boolean markSupported()
			{
				return false;
			}
		};
	}

	/**
	 * @return a stream that XORs each byte with the repeating key and writes it to the file (replacing its content)
	 */
	public static OutputStream openXorFileOutputStream(File file, final byte[] key) throws IOException
	{
		return new FilterOutputStream(new FileOutputStream(file))
		{
			private long mPos;

			@Override
			public void write(int b) throws IOException
			{
				out.write(b ^ key[(int) (mPos++ % key.length)]);
			}

			@Override
			public void write(byte[] buf, int off, int len) throws IOException
			{
				byte[] tmp = new byte[len];
				for (int i = 0; i < len; i++)
					tmp[i] = (byte) (buf[off + i] ^ key[(int) (mPos++ % key.length)]);
				out.write(tmp, 0, len);
			}
		};
	}

	public static long getLastModified(File file)
	{
		return file.lastModified();
	}

	public static void setLastModified(File file, long time)
	{
		file.setLastModified(time);
	}
}
