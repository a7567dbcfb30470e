/*
 * Tests P4PDataSource against a local ContentServer that each test starts on a fresh copy of the
 * sample data and tearDown stops. A source is built from a name, a file name and the server's
 * modification date. loadFromServer parses the answer into a MainJSON and writes the raw bytes to
 * mCurrDataCacheFile XOR-ed with C.get.ARCHIVE_STORE_SK. isUpToDate and loadFromCache then work
 * from that file when the server is gone. Background loads announce themselves with an
 * "evP4PDataSourceLoaded" event whose data is the source.
 */
package com.obnomex.p4p.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EV;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P4PDataSource as App loads its state: the server's main.json into MainJSON, the raw answer cached
 * XOR-obfuscated on the way, the cache as fallback without server, and the "loaded" event of background loads.
 */
@RunWith(RobolectricTestRunner.class)
public class P4PDataSourceTest
{
	private ContentServer mServer;

	@Before
	public void setUp() throws Exception
	{
		mServer = Host.startServer(Host.copySampleData());
	}

	@After
	public void tearDown()
	{
		// Null when a test has already stopped the server itself and cleared the field.
		if (mServer != null)
			Host.stopServer(mServer);
	}

	@Test
	public void serverAnswerIsParsedAndCachedObfuscatedForLoadingWithoutServer() throws Exception
	{
		// A fixed date, so the later sources can ask with the same date and with a date one second
		// later.
		Date modified = new Date(1700000000000L);
		P4PDataSource<MainJSON> source = new P4PDataSource<>("main", "main.json", modified);
		assertFalse(source.isUpToDate());
		assertTrue(source.loadFromServer(new MainJSON(), false));
		MainJSON served = source.getData();
		assertEquals(P4PDataSource.STATUS.LOADED_SERVER, source.getStatus());
		assertEquals(P4PDataSource.STATUS.LOADED_SERVER, served.getStatus());
		assertEquals("Die Harke", served.getPdfPlaces().findGroupById(1).getName());
		assertEquals("[102, 101, 201, 100, 103, 501]", ids(served).toString());

		// the cache holds the answer as served, XOR-ed with the archive key, no byte twice
		byte[] body;
		try (InputStream in = new URL(mServer.getBaseUrl() + "main.json").openStream())
		{
			// The served bytes, fetched separately, are the reference the decoded cache must
			// equal.
			body = in.readAllBytes();
		}
		byte[] cache = Files.readAllBytes(source.mCurrDataCacheFile.toPath());
		assertFalse(new String(cache, StandardCharsets.UTF_8).contains("Die Harke"));
		byte[] key = C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII");
		// XOR is its own inverse, so applying the key again restores the plain bytes; the key
		// repeats every key.length bytes, so with a 4-byte key, cache byte 5 is XOR-ed with
		// key[1].
		for (int i = 0; i < cache.length; i++)
			cache[i] ^= key[i % key.length];
		// Equal arrays show the cache holds each served byte exactly once, with no byte added,
		// lost or repeated.
		assertArrayEquals(body, cache);
		assertTrue(source.isUpToDate());

		// the next start without server: the cache is up to date for the same server date, and the fallback
		mServer.stop();
		mServer = null;
		// The cache counts as up to date only for the exact server date it was written under; 1000
		// ms later it does not.
		assertFalse(new P4PDataSource<MainJSON>("main", "main.json", new Date(modified.getTime() + 1000)).isUpToDate());
		P4PDataSource<MainJSON> next = new P4PDataSource<>("main", "main.json", modified);
		assertTrue(next.isUpToDate());
		next.loadFromServer(new MainJSON(), false);
		assertEquals(P4PDataSource.STATUS.FAILED_SERVER, next.getStatus());
		assertNull(next.getData());
		// A null executor makes the cache load run on the calling thread, so the status can be
		// checked right after the call.
		assertTrue(next.loadFromCache(new MainJSON(), null));
		assertEquals(P4PDataSource.STATUS.LOADED_CACHE, next.getStatus());
		assertTrue(next.getData().isLoadedFromCache());
		assertEquals(docs(served), docs(next.getData()));
		assertEquals(served.getUpdateText(), next.getData().getUpdateText());
	}

	@Test
	public void backgroundLoadsPostLoaded()
	{
		List<Object> loaded = new ArrayList<>();
		// The listener gets the loaded source itself as the event data.
		EV.register("evP4PDataSourceLoaded", (name, data) -> loaded.add(data));

		P4PDataSource<MainJSON> source = new P4PDataSource<>("main", "main.json", new Date());
		// With true, the call returns before loading ends, so the test waits for the event.
		assertTrue(source.loadFromServer(new MainJSON(), true));
		Host.waitFor("the server load", () -> !loaded.isEmpty());
		assertEquals(List.of(source), loaded);
		assertEquals(P4PDataSource.STATUS.LOADED_SERVER, source.getStatus());
		assertEquals(6, ids(source.getData()).size());

		P4PDataSource<MainJSON> cached = new P4PDataSource<>("main", "main.json", new Date());
		// An executor that starts a new thread for each command makes the cache load run in the
		// background as well.
		assertTrue(cached.loadFromCache(new MainJSON(), command -> new Thread(command).start()));
		Host.waitFor("the cache load", () -> loaded.size() == 2);
		assertEquals(List.of(source, cached), loaded);
		assertEquals(P4PDataSource.STATUS.LOADED_CACHE, cached.getStatus());
		assertEquals(docs(source.getData()), docs(cached.getData()));
	}

	/** a parser that reads whole buffers, noting the status of its source meanwhile */
	static class WholeBufferJSON extends MainJSON
	{
		P4PDataSource<?> mSource;
		P4PDataSource.STATUS mSeen;

		@Override
		public void loadStateFromOriginalStream(long length, InputStream in) throws IOException, ParseException
		{
			// Records the source's status at the moment parsing begins, before any byte is read.
			mSeen = mSource != null ? mSource.getStatus() : null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Drains the stream in 8192-byte reads until -1 and hands the parent a new stream over
			// the whole body.
			for (int read; (read = in.read(buffer)) >= 0; )
				out.write(buffer, 0, read);
			super.loadStateFromOriginalStream(length, new ByteArrayInputStream(out.toByteArray()));
		}
	}

	@Test
	public void aParserReadingWholeBuffersCachesTheAnswerOnce()
	{
		P4PDataSource<MainJSON> plain = new P4PDataSource<>("main", "main.json", new Date());
		assertTrue(plain.loadFromServer(new MainJSON(), false));
		P4PDataSource<MainJSON> whole = new P4PDataSource<>("whole", "main.json", new Date());
		assertTrue(whole.loadFromServer(new WholeBufferJSON(), false));
		// The same cache length shows that reading in large buffers writes each byte to the cache
		// only once.
		assertEquals(plain.mCurrDataCacheFile.length(), whole.mCurrDataCacheFile.length());
	}

	@Test
	public void aCacheLoadIsLoadingTillItEnds()
	{
		// Fills the cache first, so the cache load below has a file to read.
		new P4PDataSource<MainJSON>("main", "main.json", new Date()).loadFromServer(new MainJSON(), false);
		P4PDataSource<MainJSON> cached = new P4PDataSource<>("main", "main.json", new Date());
		WholeBufferJSON json = new WholeBufferJSON();
		json.mSource = cached;
		assertTrue(cached.loadFromCache(json, null));
		// While the parser runs, the source reports LOADING; only after it finishes does it report
		// LOADED_CACHE.
		assertEquals(P4PDataSource.STATUS.LOADING, json.mSeen);
		assertEquals(P4PDataSource.STATUS.LOADED_CACHE, cached.getStatus());
	}

	@Test
	public void aServerLoadWithoutObjectClassIsRefused()
	{
		P4PDataSource<MainJSON> source = new P4PDataSource<>("main", "main.json", new Date());
		// Without a MainJSON to parse into, the load is refused with false; the same source still
		// loads afterwards.
		assertFalse(source.loadFromServer(false));
		assertTrue(source.loadFromServer(new MainJSON(), false));
		assertEquals(P4PDataSource.STATUS.LOADED_SERVER, source.getStatus());
	}

	private static List<Integer> ids(MainJSON json)
	{
		List<Integer> ids = new ArrayList<>();
		for (PdfDocument doc : json.getPdfPlaces().getDocuments())
			ids.add(doc.getId());
		return ids;
	}

	private static List<String> docs(MainJSON json)
	{
		List<String> docs = new ArrayList<>();
		// Each document is compared as its JSON string, so server and cache loads can be matched
		// by content rather than by identity.
		for (PdfDocument doc : json.getPdfPlaces().getDocuments())
			docs.add(doc.toJSONObject().toString());
		return docs;
	}
}
