/*
 * Records log entries and uploads them in batches through a store shared by two background
 * threads. append queues each record on a single append thread, which routes it by log type to the
 * main or the sub path, trims the store past 50 MB, turns the record into JSON and saves it.
 * scheduleCheck queues an upload pass on a separate single thread: it waits 500 ms, reads up to
 * 100 main rows and up to 100 sub rows for the configured tracks, and posts them ten at a time. It
 * then deletes by _id only the rows whose batch upload returned without throwing. The store and
 * the first-launch flag are both created lazily and kept for the process.
 */
package cn.peldevo.verify;

import android.text.TextUtils;

import cn.peldevo.FlySDK;
import cn.peldevo.tools.utils.HashonHelper;
import cn.peldevo.verify.util.Base64Utils;
import cn.peldevo.verify.util.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LogHandler {

    /**
     * Each single-thread executor runs its tasks in submission order, one at a time. The two
     * executors run concurrently with each other, so the store is reached from both threads.
     */
    private static final ExecutorService appendExecutor = Executors.newSingleThreadExecutor();
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cached by getStore, which is synchronized because both executor threads call it.
     */
    private static LogStore store;
    /**
     * Null until isFirstLaunch first runs, then holds that answer for the rest of the process;
     * only the append thread touches it.
     */
    private static Boolean fileCreated;

    /**
     * Each call queues another full pass, and passes queued back to back run one after another,
     * never in parallel.
     */
    public static void scheduleCheck() {
        uploadExecutor.execute(new UploadCheckTask());
    }

    /**
     * Returns at once; the record is handled later on the append thread, so its exceptions never
     * reach the caller.
     */
    public static void append(LogRecord log) {
        appendExecutor.execute(new LogAppendTask(log));
    }

    private static final class LogAppendTask implements Runnable {

        private LogRecord log;

        LogAppendTask(LogRecord log){
            this.log = log;
        }

        @Override
        public void run() {
            try {
                // Only a log type of exactly 1 takes the sub path; null or any other value is
                // treated as a main log.
                Integer logType = log.getLogType();
                boolean isSub = logType != null && logType == 1;
                if(isSub){
                    appendSub(log);
                } else {
                    appendMain(log);
                }
            }catch (Throwable t){
                ReportLogger.logError(t);
            }finally {
                log = null;
            }
        }
    }

    private static final class UploadCheckTask implements Runnable {

        @Override
        public void run() {
            try{
                // Waits 500 ms before reading. Appends run on the other thread, so records still
                // queued there may or may not be in the store when the read happens.
                Thread.sleep(500);
            }catch (InterruptedException ignore){
            }
            // Main logs are read, uploaded and deleted before sub logs are read.
            uploadMainLogs();
            uploadSubLogs();
        }
    }

    private static void appendMain(LogRecord log){
        try{
            // The 50 MB limit equals LogDatabase's default. After a clear, the main path still
            // goes on to record this log into the recreated database.
            if(getStore().trimDatabase(50 * 1024 * 1024)) {
                ReportLogger.log("====[LogHandler]====main log file size exceeded, clear database");
            }
            int logSwitch = LogConfig.getLogSwitch();
            // A switch of -1 stops recording main logs, while uploadMainLogs needs exactly 1. Any
            // other value, such as 0, records rows that are never uploaded and build up until the
            // size trim clears them.
            if(logSwitch != -1) {
                HashMap<String, Object> logMap = buildLogMap(log, isFirstLaunch());
                if(logMap == null || logMap.isEmpty()){
                    return;
                }
                String json = HashonHelper.fromHashMap(logMap);
                // The 0 here pairs with the 0 passed to queryLogs in uploadMainLogs, just as the
                // sub path uses 1 on both sides.
                getStore().addLog(System.currentTimeMillis(), 0, log.getMethod(), json);
            }
        }catch (Throwable t){
            ReportLogger.logError(t);
        }
    }

    private static void uploadMainLogs(){
        try{
            // 1) check config switch
            int logSwitch = LogConfig.getLogSwitch();
            if(logSwitch != 1) {
                ReportLogger.log("====[LogHandler]====cancel main log upload, logSwitch: " + logSwitch);
                return;
            }
            // 2) read logs
            ArrayList<HashMap<String, Object>> logList = getStore().queryLogs(0, 100); // max limit 100
            if(logList.isEmpty()){
                return;
            }
            int totalSize = logList.size();
            ReportLogger.log("====[LogHandler]====main log upload check total size: " + totalSize);

            // 3) upload in batches
            ArrayList<HashMap<String, Object>> allUploadedLogs = new ArrayList<>();
            int batchSize = 10;
            // Ceiling division: 23 rows give (23 + 9) / 10 = 3 batches covering indices 0-9, 10-19
            // and 20-22; an empty list has already returned above.
            int batchCount = (totalSize + batchSize - 1) / batchSize;
            
            for(int i = 0; i < batchCount; i++) {
                int fromIndex = i * batchSize;
                int toIndex = Math.min(fromIndex + batchSize, totalSize);
                
                ArrayList<HashMap<String, Object>> batchList = new ArrayList<>(logList.subList(fromIndex, toIndex));
                // parseRecords turns stored rows into decoded maps carrying track, method and _id.
                // Rows that fail to decode drop out, and a batch where all of them fail is skipped
                // without an upload.
                batchList = parseRecords(batchList);
                if(batchList.isEmpty()) {
                    continue;
                }

                HashMap<String, Object> data = new HashMap<>();
                // The payload gets copies without _id, while batchList keeps _id for the later
                // delete.
                data.put("list", stripIds(batchList));
                
                try{
                    StringBuilder methods = new StringBuilder();
                    for(HashMap<String, Object> one : batchList){
                        methods.append(one.get("method")).append(",");
                    }
                    ReportLogger.log("====[LogHandler]====main log batch methods: " + methods);
                    
                    String url = RequestSigner.buildUrl(4, null);
                    // A batch counts as uploaded when this call returns without throwing. If it
                    // throws, the error is logged, the batch is not added to allUploadedLogs, and
                    // its rows stay stored for a later pass.
                    UploadManager.getInstance().upload(data, url);
                    
                    ReportLogger.log("====[LogHandler]====main log batch " + (i + 1) + "/" + batchCount + " uploaded, size: " + batchList.size());
                    allUploadedLogs.addAll(batchList);
                    
                    // Add delay between batches (except for the last batch)
                    if(i < batchCount - 1) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(100L);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that sleep cleared, so later code on
                            // this thread can still see it.
                            Thread.currentThread().interrupt();
                        }
                    }
                }catch (Throwable t){
                    ReportLogger.logError(t);
                }
            }
            
            // 4) delete all uploaded logs at once
            if(!allUploadedLogs.isEmpty()) {
                // Rows from every batch that uploaded are removed together after all batches have
                // been tried.
                deleteUploaded(allUploadedLogs);
            }
        }catch (Throwable t){
            ReportLogger.logError(t);
        }
    }

    private static void appendSub(LogRecord log){
        try{
            // Unlike the main path, a cleared database drops this sub log instead of writing it to
            // the fresh one.
            if(getStore().trimDatabase(50 * 1024 * 1024)) {
                ReportLogger.log("====[LogHandler]====sub log file size exceeded 50M, clear database");
                return;
            }
            HashMap<String, Object> logMap = buildLogMap(log, isFirstLaunch());
            if(logMap == null || logMap.isEmpty()){
                return;
            }
            String json = HashonHelper.fromHashMap(logMap);
            getStore().addLog(System.currentTimeMillis(), 1, log.getMethod(), json);
        }catch (Throwable t){
            ReportLogger.logError(t);
        }
    }

    private static void uploadSubLogs(){
        try{
            // 1) should report track list
            String subTrack = LogConfig.getSubTracks();
            // An empty or missing track list means no sub logs are uploaded at all, though
            // appendSub keeps storing them.
            if(TextUtils.isEmpty(subTrack)){
                return;
            }
            // Entries are used exactly as split, without trimming, so "a, b" queries tracks "a"
            // and " b"; empty entries from ",," are skipped below.
            String[] tracks = subTrack.split(",");
            
            // 2) read sub logs from database for each track
            // Aggregate all logs from multiple tracks
            ArrayList<HashMap<String, Object>> allLogs = new ArrayList<>();
            // The 100-row cap is shared across tracks in list order. With tracks a,b,c and 70 rows
            // returned for a, b is queried with a limit of 30; if b returns 30, the loop stops
            // before c.
            int remainingLimit = 100; // Total limit for all tracks
            
            for(String track : tracks){
                // If we've collected enough logs, stop querying more tracks
                if(remainingLimit <= 0) {
                    break;
                }
                
                if(TextUtils.isEmpty(track)){
                    continue;
                }
                
                // Query current track with remaining limit
                ArrayList<HashMap<String, Object>> trackLogs = getStore().queryLogsByTrack(1, track, remainingLimit);
                
                // Update remaining limit
                remainingLimit -= trackLogs.size();
                
                // Add to collection if not empty
                if(!trackLogs.isEmpty()){
                    allLogs.addAll(trackLogs);
                }
            }
            
            if(allLogs.isEmpty()){
                ReportLogger.log("====[LogHandler]====sub log no logs need report");
                return;
            }
            
            int totalSize = allLogs.size();
            ReportLogger.log("====[LogHandler]====sub log upload check total size: " + totalSize);

            // 3) upload in batches
            ArrayList<HashMap<String, Object>> allUploadedLogs = new ArrayList<>();
            int batchSize = 10;
            // Same batching as the main path: ten rows per batch, 100 ms apart, with rows deleted
            // only for batches whose upload returned normally.
            int batchCount = (totalSize + batchSize - 1) / batchSize;
            
            for(int i = 0; i < batchCount; i++) {
                int fromIndex = i * batchSize;
                int toIndex = Math.min(fromIndex + batchSize, totalSize);
                
                ArrayList<HashMap<String, Object>> batchList = new ArrayList<>(allLogs.subList(fromIndex, toIndex));
                batchList = parseRecords(batchList);
                if(batchList.isEmpty()) {
                    continue;
                }
                
                HashMap<String, Object> data = new HashMap<>();
                data.put("list", stripIds(batchList));
                
                try{
                    StringBuilder methods = new StringBuilder();
                    for(HashMap<String, Object> one : batchList){
                        methods.append(one.get("method")).append(",");
                    }
                    ReportLogger.log("====[LogHandler]====sub log batch methods: " + methods);
                    
                    String url = RequestSigner.buildUrl(4, null);
                    UploadManager.getInstance().upload(data, url);
                    
                    ReportLogger.log("====[LogHandler]====sub log batch " + (i + 1) + "/" + batchCount + " uploaded, size: " + batchList.size());
                    allUploadedLogs.addAll(batchList);
                    
                    // Add delay between batches (except for the last batch)
                    if(i < batchCount - 1) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(100L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }catch (Throwable t){
                    ReportLogger.logError(t);
                }
            }
            
            // 4) delete all uploaded logs at once
            if(!allUploadedLogs.isEmpty()) {
                deleteUploaded(allUploadedLogs);
            }
        }catch (Throwable t){
            ReportLogger.logError(t);
        }
    }

    /**
     * Decodes each stored row's content into a map. Text containing "&&" is split into a Base64
     * key and an encrypted payload that CryptoUtils decrypts; any other text is parsed as JSON
     * directly. The row's track, method and _id are copied onto the result when present. Rows with
     * empty content or that fail to decode are left out, so the result can be shorter than the
     * input.
     */
    private static ArrayList<HashMap<String, Object>> parseRecords(ArrayList<HashMap<String, Object>> list){
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        if(list == null || list.isEmpty()){
            return result;
        }
        for(HashMap<String, Object> outer : list){
            try{
                String body = (String) outer.get("content");
                if(!TextUtils.isEmpty(body)){
                    HashMap<String, Object> map = null;
                    if(body.contains("&&")){
                        // Encrypted form: encoded key && encrypted json
                        String[] parts = body.split("&&");
                        // String.split drops trailing empty parts, so "key&&" yields one part and
                        // is skipped. Text with two separators yields three or more parts and is
                        // skipped as well.
                        if(parts.length != 2){
                            continue;
                        }
                        String encodedKey = parts[0];
                        String encryptedJson = parts[1];
                        String content = CryptoUtils.decrypt(Base64Utils.decode(encodedKey), encryptedJson);
                        map = HashonHelper.fromJson(content.trim(), HashMap.class);
                    }else{
                        map = HashonHelper.fromJson(body.trim(), HashMap.class);
                    }
                    if(map != null){
                        // Add track field from outer map
                        Object track = outer.get("track");
                        if(track != null){
                            map.put("track", track);
                        }
                        // Add method field from outer map
                        Object method = outer.get("method");
                        if(method != null){
                            map.put("method", method);
                        }
                        // Add _id field for internal tracking (will be removed before upload)
                        Object id = outer.get("_id");
                        if(id != null){
                            map.put("_id", id);
                        }
                        result.add(map);
                    }
                }
            }catch (Throwable t){
                ReportLogger.logError(t);
            }
        }
        return result;
    }

    /**
     * Returns shallow copies without _id, so the upload payload omits it while the original maps
     * keep it for deleteUploaded; null entries are skipped.
     */
    private static ArrayList<HashMap<String, Object>> stripIds(ArrayList<HashMap<String, Object>> list){
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        if(list == null || list.isEmpty()){
            return result;
        }
        for(HashMap<String, Object> item : list){
            if(item == null){
                continue;
            }
            HashMap<String, Object> copy = new HashMap<>(item);
            copy.remove("_id");
            result.add(copy);
        }
        return result;
    }

    /**
     * Collects ids from each map's _id and accepts an Integer, a Long narrowed with intValue, or
     * any value whose text parses as an int, such as the string "42". Entries with no _id or with
     * unparsable text are skipped, and one deleteByIds call removes the rest.
     */
    private static void deleteUploaded(ArrayList<HashMap<String, Object>> list){
        if(list == null || list.isEmpty()){
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for(HashMap<String, Object> one : list){
            Object idObj = one.get("_id");
            if(idObj == null){
                continue;
            }
            try{
                if(idObj instanceof Integer){
                    ids.add((Integer) idObj);
                }else if(idObj instanceof Long){
                    ids.add(((Long) idObj).intValue());
                }else{
                    ids.add(Integer.parseInt(String.valueOf(idObj)));
                }
            }catch (Throwable ignore){
            }
        }
        if(!ids.isEmpty()){
            getStore().deleteByIds(ids);
        }
    }

    /**
     * Mutates the record by setting its first-launch flag before formatting, and logs the
     * resulting map through ReportLogger.
     */
    private static HashMap<String, Object> buildLogMap(LogRecord log, boolean firstLaunch){
        log.setFirstLaunch(firstLaunch);
        HashMap<String, Object> map = LogRecordFormatter.toMap(log);
        ReportLogger.log("====[LogHandler]====append: method = " + log.getMethod() + ", isError = " + log.isError() + HashonHelper.fromHashMap(map));
        return map;
    }

    // True only on the run that first creates the marker file
    private static boolean isFirstLaunch(){
        // Checked once per process. The first call creates the marker in the app's files directory
        // if it is absent and caches true, or caches false if it already exists. A failed
        // createNewFile is ignored: the flag is still true, and the next process finds no file and
        // reports true again.
        if(fileCreated == null){
            File file = new File(FlySDK.getContext().getFilesDir(), ".preverfy_xhs");
            if(!file.exists()){
                try{
                    file.createNewFile();
                }catch (IOException ignore){
                }
                fileCreated = true;
            }else{
                fileCreated = false;
            }
        }
        return fileCreated;
    }

    /**
     * Synchronized because the append and upload threads can both make the first call; after that
     * the cached store is returned.
     */
    synchronized private static LogStore getStore(){
        if(store == null){
            store = LogStore.getInstance(FlySDK.getContext());
        }
        return store;
    }
}
