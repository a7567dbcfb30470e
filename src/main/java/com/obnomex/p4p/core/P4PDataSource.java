/*
 * Loads one object of a caller-chosen DataSourceObject subclass from the server or from an on-disk
 * cache and tracks the load status. Two alternating files hold the raw server response. The one
 * with the newer timestamp is current, and the other receives the next download, copied by a
 * TeeInputStream while the object parses it. An optimized file holds a compact form written by
 * dumpOptimizedCache, and loadFromCache tries it before the current raw file. Async server loads
 * finish in uiEvent, and async or background loads post evP4PDataSourceLoaded.
 */
package com.obnomex.p4p.core;

import android.os.Environment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class P4PDataSource<T extends P4PDataSource.DataSourceObject>
    implements EvReceiver {

    public static final String TAG = "P4PDataSource";

    /**
     * When external storage is emulated, the cache files go under the app's internal cache
     * directory; otherwise they go under its external cache directory (see the constructor).
     */
    public boolean useInternalStorage() {
        return Environment.isExternalStorageEmulated();
    }

    protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;
    protected P4PHttp.Request mCurrLoadRequest;

    protected String mKey;
    /**
     * Volatile because background cache loads and async completions write it while other threads
     * read it. LOADING also acts as the guard against starting a second load.
     */
    protected volatile STATUS mStatus = P4PDataSource.STATUS.UNKNOWN;
    /**
     * Set from the data object's class by each load. The no-argument load overloads, getByClass
     * and toString depend on it having been set.
     */
    protected Class mObjectClass;
    protected T mData;

    /**
     * Timestamp of the current raw cache file, 0 when neither file exists. It is compared with
     * mCurrLastModified to decide freshness.
     */
    protected Date mCacheLastModified;
    /**
     * Downloads are written only to the non-current file, so a failed download does not overwrite
     * the last good response.
     */
    protected File mCacheFile0;
    protected File mCacheFile1;
    protected File mCurrDataCacheFile;
    protected File mOptimizedCacheFile;
    protected File mNewDataCacheFile;
    /**
     * Server-side modification time, truncated to whole seconds by the constructor.
     */
    protected Date mCurrLastModified;

    protected int mCacheLoadTrials = 0;
    protected int mServerLoadTrials = 0;

    /**
     * Linear search returning the first source whose object class equals objectCls exactly
     * (subclasses do not match), or null when none does.
     */
    public static <T> P4PDataSource getByClass(List<P4PDataSource> dataSources, Class<T> objectCls)
    {
        for (int i = 0; i < dataSources.size(); i++) {
            P4PDataSource p4PDataSource = dataSources.get(i);
            if(p4PDataSource.mObjectClass.equals(objectCls)) return p4PDataSource;
        }

        return null;
    }

    /**
     * Subclasses parse a server response in loadStateFromOriginalStream. The optional cache-stream
     * pair lets them store and restore a compact form in the optimized file.
     */
    public static abstract class DataSourceObject implements P4PHttp.ResponseProcessor {
        protected String mKey;
        protected STATUS mStatus;

        OutputStream cacheStream;
        /**
         * Set by loadFromServer so that processResponse opens the next-download cache file only
         * when a response arrives.
         */
        OutputStreamSupplier outputSupplier;

        protected boolean mIsLoadedFromCache = false;
        protected long mLoadingFromServerStartTime = 0;

        void setOutputSupplier(OutputStreamSupplier supplier)
        {
            this.outputSupplier = supplier;
        }

        public STATUS getStatus() {
            return mStatus;
        }
        public boolean isLoadedFromCache() {
            return mIsLoadedFromCache;
        }

        @Override
        public final P4PHttp.Response processResponse(P4PHttp.Response response) {
            try {
                // OkHttp reports -1 when the length is unknown, and that value is passed on as is.
                long bodyLength = response.getOkHttpResponse().body().contentLength();
                InputStream inputStream = response.getOkHttpResponse().body().byteStream();

                if(outputSupplier != null) cacheStream = outputSupplier.get();

                // copies the response body into the cache file while it is parsed
                if(cacheStream != null){
                    inputStream = new TeeInputStream(inputStream, cacheStream);
                }

                loadStateFromOriginalStream(bodyLength, inputStream);
            } catch (Throwable throwable) {
                response.setProcessingError(throwable);
            } finally {
                response.getOkHttpResponse().body().close();
            }

            // Closed here as well because the tee closes it only at end of stream, which a parser
            // that stops early does not reach; errors from closing a closed stream are swallowed.
            if(cacheStream != null){
                try {
                    cacheStream.close();
                } catch (Throwable th){
                }
            }

            return response;
        }

        public abstract void loadStateFromOriginalStream(long bodyContentLength, InputStream originalStream) throws IOException, ParseException;

        /**
         * The default writer writes nothing and the default reader throws, so loadFromCache falls
         * back to the raw response for subclasses that override neither.
         */
        public void writeStateToCacheStream(OutputStream outputStream){ }
        public void readStateFromCacheStream(long bodyContentLength, InputStream originalStream) throws Exception{
            throw new Exception();
        }
    }

    /**
     * These helpers give the anonymous classes access to the private open methods. They return
     * null when the file is unset or, for reading, absent.
     */
    static InputStream readCurrentDataStream(P4PDataSource src) throws FileNotFoundException, UnsupportedEncodingException {
        return src.openCurrentDataCacheInputStream();
    }

    static OutputStream writeNewDataStream(P4PDataSource src) throws IOException {
        return src.openNewDataCacheOutputStream();
    }

    static InputStream readOptimizedStream(P4PDataSource src) throws FileNotFoundException, UnsupportedEncodingException {
        return src.openOptimizedCacheInputStream();
    }

    static OutputStream writeOptimizedStream(P4PDataSource src) throws IOException {
        return src.openOptimizedCacheOutputStream();
    }

    /**
     * LOADING is set while a load runs; the other values record which source the last load used
     * and whether it succeeded.
     */
    public enum STATUS {UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE};

    public P4PDataSource(String key, String urlPath, Date lastModifiedAtServer) {
        this(key, App.get().p4pHttp().p4pGET(urlPath), lastModifiedAtServer);
    }

    public P4PDataSource(String key, P4PHttp.RequestBuilder requestBuilder, Date lastModifiedAtServer) {
        mKey = key;

        mCurrLoadRequestBuilder = requestBuilder;

        // Truncates to whole seconds, e.g. 5678 ms becomes 5000 ms. This value is later stamped on
        // the downloaded file and compared in isUpToDate.
        long seconds = lastModifiedAtServer.getTime()/1000;
        long milis = seconds * 1000;

        mCurrLastModified = new Date(milis);

        {
            // Files sit in a 'tmgs' subdirectory and are named from the key, so keys must differ
            // between data sources and be valid in file names.
            File cacheDir = new File(useInternalStorage() ? App.get().getCacheDir() : App.get().getExternalCacheDir(), "tmgs");

            if(!cacheDir.isDirectory() || !cacheDir.exists()) cacheDir.mkdirs();

            // One optimized file per key, plus the two alternating raw files ending in -0 and -1.
            mOptimizedCacheFile = new File(cacheDir, key + "-opt"+"-"+0);
            mCacheFile0 = new File(cacheDir, key+"-"+0);
            mCacheFile1 = new File(cacheDir, key+"-"+1);
        }

        // Must run after the file fields are set, since it reads their timestamps.
        setupFilesAndDates();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("P4PDataSource{");
        sb.append(mObjectClass.getSimpleName()).append('-');
        sb.append(getStatus().name()).append('-');
        sb.append(isUpToDate()?"-UpToDate":"Old").append('}');
        return sb.toString();
    }

    /**
     * Every cache read and write goes through FilesUtil's paired Xor stream wrappers with the same
     * key, so readers and writers must stay matched.
     */
    private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {

        if (mCurrDataCacheFile != null && mCurrDataCacheFile.exists()) {
            return FilesUtil.openXorFileInputStream(mCurrDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
        }
        return null;
    }

    private OutputStream openNewDataCacheOutputStream() throws IOException {
        if (mNewDataCacheFile == null) {
            return null;
        }
        // The target file is created if missing before the stream is opened.
        if (!mNewDataCacheFile.exists()) mNewDataCacheFile.createNewFile();

        return FilesUtil.openXorFileOutputStream(mNewDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {

        if (mOptimizedCacheFile != null && mOptimizedCacheFile.exists()) {
            return FilesUtil.openXorFileInputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
        }
        return null;
    }

    private OutputStream openOptimizedCacheOutputStream() throws IOException {
        if (mOptimizedCacheFile == null) {
            return null;
        }
        if (!mOptimizedCacheFile.exists()) mOptimizedCacheFile.createNewFile();

        return FilesUtil.openXorFileOutputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    /**
     * The file with the larger timestamp becomes current and the other the download target, with a
     * missing file counting as 0. Example: file0 at 1000 and file1 at 0 give current file0 and
     * target file1. On a tie, including both missing, file1 is current and file0 the target.
     */
    private void setupFilesAndDates() {
        long lastModFile0 = mCacheFile0.exists() ? FilesUtil.getLastModified(mCacheFile0) : 0;
        long lastModFile1 = mCacheFile1.exists() ? FilesUtil.getLastModified(mCacheFile1) : 0;

        if (lastModFile0 > lastModFile1) {
            mCacheLastModified = new Date(lastModFile0);
            mCurrDataCacheFile = mCacheFile0;
            mNewDataCacheFile = mCacheFile1;
            return;
        }

        mCacheLastModified = new Date(lastModFile1);
        mCurrDataCacheFile = mCacheFile1;
        mNewDataCacheFile = mCacheFile0;

        return;
    }

    /**
     * Serializes mData through writeStateToCacheStream into the optimized file, on the given
     * executor or inline when it is null. It needs mData to be set; failures are swallowed,
     * leaving whatever the file then holds.
     */
    public void dumpOptimizedCache(ScheduledExecutorService bgSingleExecService) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;

                try {
                    outputStream = writeOptimizedStream(P4PDataSource.this);
                    mData.writeStateToCacheStream(outputStream);

                } catch (Throwable throwable) {
                } finally {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (Throwable th){
                    }
                }

            }
        };

        if(bgSingleExecService == null) {
            r.run();
        }
        else{
            bgSingleExecService.execute(r);
        }
    }

    public int getCacheLoadTrials() {
        return mCacheLoadTrials;
    }

    public Date getCachedDate() {
        return mCacheLastModified;
    }

    public T getData() {
        return mData;
    }

    public String getKey() {
        return mKey;
    }

    public int getServerLoadTrials() {
        return mServerLoadTrials;
    }

    public STATUS getStatus() {
        return mStatus;
    }

    public boolean isCacheAvailable() {
        // 0 is the timestamp given to a missing file or a failed download, so it means no usable
        // cache.
        return mCacheLastModified != null && mCacheLastModified.getTime()>0;
    }

    /**
     * True when the cache timestamp is at least the server time. After a successful download the
     * two are equal, because newDataLoaded copies the server time onto the file.
     */
    public boolean isUpToDate(){
        return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
    }

    /**
     * On success the downloaded file is stamped with the server time so that setupFilesAndDates
     * makes it current. On failure it is stamped 0 so the previous current file keeps winning.
     */
    private void newDataLoaded(boolean isSuccess){
        if(isSuccess) {
            FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
            setupFilesAndDates();
            mStatus = STATUS.LOADED_SERVER;
        }
        else{
            FilesUtil.setLastModified(mNewDataCacheFile, 0);
            mStatus = STATUS.FAILED_SERVER;
        }
    }

    public boolean loadFromServer(boolean runAsync) {
        T dataObject = null;

        try {
            // Needs mObjectClass from an earlier load and a public no-argument constructor. If
            // instantiation fails, the overload below receives null and returns false.
            dataObject = (T)mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromServer(dataObject, runAsync);
    }

    public boolean loadFromServer(T dataObject, boolean runAsync) {
        // Returns false without changing anything while another load runs or when no object is
        // given.
        if (mStatus == STATUS.LOADING || dataObject == null) return false;

        mStatus = STATUS.LOADING;

        mObjectClass = dataObject.getClass();
        mServerLoadTrials++;

        try {

            mData = dataObject;
            dataObject.mLoadingFromServerStartTime = System.currentTimeMillis();
            mData.mIsLoadedFromCache = false;
            mData.mKey = mKey;

            {
                // processResponse opens the next-download file through this supplier only when a
                // response arrives, so raw data lands in the non-current file.
                mData.setOutputSupplier(new OutputStreamSupplier() {
                    @Override
                    public OutputStream get() throws IOException {
                        return writeNewDataStream(P4PDataSource.this);
                    }
                });
            }

            mCurrLoadRequest = mCurrLoadRequestBuilder.processResponseWith(mData).build();

            // Async completion arrives later in uiEvent through the P4PHttp_asyncReqDone event. In
            // the sync path, true means the request ran, not that it succeeded, so callers check
            // the status.
            if (runAsync) {
                EV.register("P4PHttp_asyncReqDone", this);
                mCurrLoadRequest.execAsync();
            }
            else{
                P4PHttp.Response response = mCurrLoadRequest.execSync();
                boolean isSuccess = response.success();

                newDataLoaded(isSuccess);

                if(isSuccess) mData.mStatus = mStatus;
                else mData = null;
            }


        } catch (Throwable e) {
            // Any failure while building or running the request counts as a server failure and
            // discards the object.
            e.printStackTrace();
            newDataLoaded(false);
            mData = null;
            return false;
        }

        return true;

    }

    public boolean loadFromCache(Executor bgExecutor){
        T dataObject = null;

        try {
            dataObject = (T)mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromCache(dataObject, bgExecutor);
    }

    public boolean loadFromCache(final T dataObject, final Executor bgExecutor){
        if (mStatus == STATUS.LOADING || dataObject == null) {

            return false;
        };

        mStatus = STATUS.LOADING;
        mObjectClass = dataObject.getClass();
        mCacheLoadTrials++;

        try {

            mData = dataObject;
            mData.mIsLoadedFromCache = true;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    InputStream optimizedInputStream = null;
                    try{
                        // The optimized file is tried only when it has content. The default
                        // readStateFromCacheStream throws, which leads to the fallback below.
                        if(mOptimizedCacheFile != null &&  mOptimizedCacheFile.length() > 0) {
                            optimizedInputStream = readOptimizedStream(P4PDataSource.this);

                            mData.readStateFromCacheStream(mOptimizedCacheFile.length(), optimizedInputStream);

                            mStatus = STATUS.LOADED_CACHE;

                        }

                    }catch(Throwable throwable){
                        // the original cached server response is read next
                    }finally{
                        try {
                            optimizedInputStream.close();
                        } catch (Throwable th){
                        }
                    }

                    // fall back to the original cached server response
                    if(mStatus != STATUS.LOADED_CACHE) {
                        InputStream originalInputStream = null;

                        try {
                            originalInputStream = readCurrentDataStream(P4PDataSource.this);

                            // The raw file's length is passed as the content length, mirroring the
                            // body length used when parsing a server response.
                            mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), originalInputStream);

                            mStatus = STATUS.LOADED_CACHE;
                            mData.mStatus = mStatus;

                        } catch (Throwable throwable) {

                            mData = null;
                            mStatus = STATUS.FAILED_CACHE;

                            // Stamping the broken file with 0 makes the other file current the
                            // next time setupFilesAndDates runs; mCacheLastModified is not updated
                            // until then.
                            FilesUtil.setLastModified(mCurrDataCacheFile, 0);

                        }finally{
                            try {
                                originalInputStream.close();
                            } catch (Throwable th){
                            }
                        }
                    }

                    // Only background runs post the event. An inline run has finished by the time
                    // loadFromCache returns, so callers read the status directly.
                    if(bgExecutor != null) EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
                }
            };

            if(bgExecutor != null) {
                bgExecutor.execute(runnable);
            }
            else{
                runnable.run();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // True means the load was started or run, even if it ended in FAILED_CACHE.
        return true;
    }

    @Override
    public boolean uiEvent(String evName, Object evData) {
        // The identity check skips completions of other requests posted under the same event name.
        if (evData != null && evData == mCurrLoadRequest) {
            P4PHttp.Response response = mCurrLoadRequest.getLastResponse();
            boolean isSuccess = response.success();

            newDataLoaded(isSuccess);

            if(isSuccess) mData.mStatus = mStatus;
            else mData = null;

            EV.post("evP4PDataSourceLoaded", this);
            return false;
        }
        return true;
    }

    @SuppressWarnings("NullableProblems")
    private static class TeeInputStream extends BufferedInputStream implements AutoCloseable {
        protected OutputStream output;
        TeeInputStream(InputStream inputStream, OutputStream output){
            super(inputStream, 16 * 1024);
            this.output = output;
        }

        /**
         * Mark and reset are disabled because a reset would deliver buffered bytes again and copy
         * them to the output twice.
         */
        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int read() throws IOException {
            // At end of stream the output is flushed, closed and dropped, so close() and later
            // reads do not touch it again.
            final int ch = super.read();
            if(output != null){
                if(ch < 0){
                    output.flush();
                    output.close();
                    output = null;
                }
                else{
                    output.write(ch);
                }
            }
            return ch;
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Calls the three-argument super method directly. The inherited read(byte[]) would
            // dispatch to this class's own three-argument override and copy every chunk twice.
            int read = super.read(b, 0, b.length);
            if(output != null){
                if(read < 0){
                    output.flush();
                    output.close();
                    output = null;
                }
                else{
                    output.write(b, 0, read);
                }
            }
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if(output != null){
                if(read < 0){
                    output.flush();
                    output.close();
                    output = null;
                }
                else{
                    output.write(b, off, read);
                }
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            super.close();

            // Output is still set only when end of stream was not reached, for example when the
            // parser stopped early.
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }
}
