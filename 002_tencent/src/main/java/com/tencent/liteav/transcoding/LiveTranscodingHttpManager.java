/*
 * A singleton that sends four kinds of JSON POST requests (type 0 start mix, 1 stop mix, 2 start
 * CDN, 3 stop CDN), retries them, reports each request and result through TXCDRApi, and turns the
 * last response into a TranscodingListener callback. submit marks older tasks of the same type
 * cancelled, records a TaskInfo in the shared synchronized map under a nanoTime key, and posts a
 * RequestTask to the mix or CDN handler thread. The RequestTask checks its TaskInfo's cancelled
 * flag before and after each retry delay, removes the entry when done, then reports and calls
 * handleResponse. init must run before any request, since reportRequest locks dateFormat, which
 * only init creates.
 */
package com.tencent.liteav.transcoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.liteav.LiveTranscodingAdapter.TranscodingListener;
import com.tencent.liteav.basic.datareport.TXCDRApi;
import com.tencent.liteav.basic.log.TXCLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * 云端混流HTTP请求管理类
 *
 */
public class LiveTranscodingHttpManager
{
    /**
     * Starts as the logging default, and setListener swaps a null argument for that default, so
     * callbacks always have a target.
     */
    private TranscodingListener listener = defaultListener;  // transcoding 回调
    
    /**
     * Runs start and stop CDN tasks (types 2 and 3) one after another on its own looper thread.
     */
    private Handler cdnHandler;
    /**
     * Runs start and stop mix tasks (types 0 and 1) on a second thread, so slow CDN retries do not
     * hold up mix requests.
     */
    private Handler mixHandler;
    private long     sdkAppId;
    private String   userId = "";
    private String   roomId = "";

    /**
     * SimpleDateFormat is not thread-safe, and it is used from the caller's thread and from both
     * handler threads, so every use locks it.
     */
    private SimpleDateFormat  dateFormat;
    
    /**
     * Sets the ids copied into every report; all three go into each TXCDRApi.reportAVRoomEvent
     * call.
     */
    public void init(long sdkAppId, String userId, String roomId)
    {
        this.sdkAppId = sdkAppId;
        this.userId   = userId;
        this.roomId   = roomId;
        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSSS");
    }
    
    /**
     * Fallback listener that only logs each callback's code and message.
     */
    private static final TranscodingListener defaultListener = new TranscodingListener()
    {
        @Override
        public void onStreamPublished(int code, String msg)
        {
            TXCLog.d("LiveTranscoding:HTTPMgr", "onStreamPublished code = " + code + " msg = " + msg);
        }

        @Override
        public void onStreamUnpublished(int code, String msg)
        {
            TXCLog.d("LiveTranscoding:HTTPMgr", "onStreamUnpublished code = " + code + " msg = " + msg);
        }

        @Override
        public void onTranscodingUpdated(int code, String msg)
        {
            TXCLog.d("LiveTranscoding:HTTPMgr", "onTranscodingUpdated code = " + code + " msg = " + msg);
        }

        @Override
        public void onCancelTranscoding(int code, String msg)
        {
            TXCLog.d("LiveTranscoding:HTTPMgr", "onCancelTranscoding code = " + code + " msg = " + msg);
        }
    };

    /**
     * Holder idiom: the instance is built, and its two threads started, on the first getInstance
     * call.
     */
    private static class SingletonHolder
    {
        public static LiveTranscodingHttpManager instance = new LiveTranscodingHttpManager();
    }

    public static LiveTranscodingHttpManager getInstance()
    {
        return SingletonHolder.instance;
    }

    
    /**
     * Pending tasks keyed by task name; written by callers in submit and read and removed by the
     * handler threads, which is why the constructor wraps it.
     */
    private Map<String, TaskInfo> tasks = new HashMap<>();

    private static class TaskInfo
    {
        /**
         * Volatile because it is set from caller threads (submit, cancelAll) and polled by a
         * handler thread inside RequestTask.run.
         */
        public volatile boolean cancelled;
        public int     type;
        public String  name;

        public TaskInfo(int type, String name, boolean cancelled)
        {
            this.type = type;
            this.name = name;
            this.cancelled = cancelled;
        }
    }

    private LiveTranscodingHttpManager()
    {
        // The map is wrapped before either thread starts, so no thread ever sees the unwrapped
        // map.
        tasks = Collections.synchronizedMap(tasks);
        HandlerThread cdnThread = new HandlerThread("Transcoding Http CDN Handler Thread");
        cdnThread.start();
        cdnHandler = new Handler(cdnThread.getLooper());

        HandlerThread mixThread = new HandlerThread("Transcoding Http MIX Handler Thread");
        mixThread.start();
        mixHandler = new Handler(mixThread.getLooper());
    }
    
    public void setListener(TranscodingListener listener)
    {
        if (listener == null)
            this.listener = defaultListener;
        else
            this.listener = listener;
    }
    
    /**
     * Quits both loopers when the instance is collected; any Exception or Error is swallowed so
     * finalization stops there.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        
        try
        {
            if (cdnHandler != null)
                cdnHandler.getLooper().quit();
            if (mixHandler != null)
                mixHandler.getLooper().quit();
        }
        catch (Exception e)
        {
        }
        catch (Error ie)
        {
        }
    }
    
    /**
     * extraInfo is passed only to the request report; a null value is reported as an empty string.
     */
    public synchronized void startMix(String url, String params, String extraInfo)
    {
        submit(0, url, params, extraInfo);
    }

    public synchronized void stopMix(String url, String params)
    {
        submit(1, url, params, null);
    }

    public synchronized void startCDN(String url, String params)
    {
        submit(2, url, params, null);
    }

    public synchronized void stopCDN(String url, String params)
    {
        submit(3, url, params, null);
    }
    
    /**
     * Marks only start tasks (types 0 and 2) cancelled; pending stop requests still run. A marked
     * task stops at its next cancel check inside run.
     */
    public synchronized void cancelAll()
    {
        TXCLog.i("LiveTranscoding:HTTPMgr", "============ cancel all start task! ============");

        // A copy, taken under the map's lock, so a handler thread removing a finished task
        // cannot break the loop.
        for (TaskInfo task : new ArrayList<TaskInfo>(tasks.values()))
        {
            if (task == null)
                continue;

            if (task.type == 2 || task.type == 0)
                task.cancelled = true;
        }
    }

    /**
     * Synchronized so that cancelling older tasks, registering the new one and posting it happen
     * as one step with respect to other submits. A new request of type t cancels every pending
     * task of type t only, so a startMix does not cancel a queued stopMix.
     */
    private synchronized void submit(int type, String url, String params, String extraInfo)
    {
        cancelTasksOfType(type);

        // The nanoTime string is both the map key and the name that RequestTask uses to find its
        // TaskInfo again.
        String taskName = String.valueOf(System.nanoTime());
        tasks.put(taskName, new TaskInfo(type, taskName, false));

        // Any type outside 0 to 3 is registered and reported but never posted, so its entry stays
        // in the map.
        if (type == 2 || type == 3)
            cdnHandler.post(new RequestTask(taskName, url, params));
        else if (type == 0 || type == 1)
            mixHandler.post(new RequestTask(taskName, url, params));
        
        reportRequest(taskName, type, url, params, extraInfo);
    }

    /**
     * Reports the request on the caller's thread, under event 11 for mix types and event 12 for
     * CDN types, inside the 10004 report group.
     */
    private void reportRequest(String taskName, int type, String url, String params, String extraInfo)
    {
        int eventId = 11;
        String reportMsg = "Request: ";
        switch (type)
        {
        case 0:
            reportMsg += "startMix";
            eventId = 11;
            break;
        case 1:
            reportMsg += "stopMix";
            eventId = 11;
            break;
        case 2:
            reportMsg += "startCDN";
            eventId = 12;
            break;
        case 3:
            reportMsg += "stopCDN";
            eventId = 12;
            break;
        }
        
        String realParams = params;
        // For startCDN only, the query part of dest_stream_url is stripped before reporting; for
        // example "a/b?k=v" becomes "a/b". Params that do not parse as JSON are reported as given.
        if (type == 2)
        {
            try
            {
                JSONObject json = new JSONObject(params);
                if (!json.isNull("dest_stream_url"))
                {
                    String dstUrl = json.getString("dest_stream_url");
                    int index = dstUrl.indexOf("?");
                    if (index != -1)
                    {
                        json.put("dest_stream_url", dstUrl.substring(0, index));
                    }
                    realParams = json.toString();
                }
            }
            catch (Exception e)
            {
            }
        }
        
        synchronized (dateFormat)
        {
            reportMsg += " Report Time = " + dateFormat.format(new Date());
        }
        reportMsg += " TaskName = " + taskName;
        reportMsg += " Params = " + realParams;
        
        TXCDRApi.reportAVRoomEvent((int)sdkAppId, userId, roomId, 10004, eventId, reportMsg, extraInfo == null ? "" : extraInfo);
    }

    /**
     * Cancels by type only; the task being added by submit is not in the map yet, so it is never
     * cancelled by its own call.
     */
    private void cancelTasksOfType(int type)
    {
        // A copy of the keys, as in cancelAll; a task removed since then is skipped.
        Iterator<String> iter = new ArrayList<String>(tasks.keySet()).iterator();
        while (iter.hasNext()) 
        {
            String key = iter.next();
            TaskInfo task = tasks.get(key);
            if (task != null && task.type == type)
                task.cancelled = true;
        }
    }

    /**
     * 200 ms for retry counts below 50 and 1000 ms from 50 on.
     */
    public int getRetryDelay(int retryCount)
    {
        if (retryCount < 50)
            return 200;
        return 1000;
    }
    
    /**
     * Sums the delays for indices 0 to retryCount-1; for example getTotalDelay(3) is 600 and
     * getTotalDelay(52) is 50×200+2×1000 = 12000.
     */
    public int getTotalDelay(int retryCount)
    {
        int delay = 0;
        for (int i = 0; i < retryCount; i++)
        {
            delay += getRetryDelay(i);
        }
        
        return delay;
    }
    
    /**
     * One request with its own retry loop; retryCount lives on the object and counts the attempts
     * made so far.
     */
    private class RequestTask implements Runnable
    {
        private String url;
        private String params;
        private String taskName;
        private int    retryCount;

        public RequestTask(String taskName, String url, String params)
        {
            this.taskName = taskName;
            this.url = url;
            this.params = params;
            retryCount = 0;
        }

        /**
         * resCode ends as 0 (an HTTP 200 body was received), -1 (network or processing failure, or
         * the task vanished) or -2 (cancelled); errMsg carries the body or an error text for
         * handleResponse.
         */
        public void run()
        {
            boolean isComplete = false;
            long startTime = System.currentTimeMillis();
            String errMsg = "request cgi error.";
            int resCode = -1;
            
            // Runs at most 71 attempts (retryCount 0 to 70). The first attempt has no delay;
            // retries 1–49 wait 200 ms and 50–70 wait 1000 ms, so 30800 ms of waiting in all.
            while (!isComplete && retryCount <= 70)
            {
                // The task is looked up on every pass so a cancel from another thread is seen
                // between attempts.
                TaskInfo task = tasks.get(taskName);
                if (task == null)
                {
                    TXCLog.d("LiveTranscoding:HTTPMgr", "run: task queue, can't find task.");
                    resCode = -1;
                    errMsg = "客户端任务队列异常";
                    break;
                }

                if (task.cancelled)
                {
                    TXCLog.d("LiveTranscoding:HTTPMgr", "run: task cancelled by myself,  task type = " + task.type + " name = " + task.name);
                    resCode = -2;
                    errMsg = "客户端请求任务被取消(Sleep前)";
                    break;
                }

                // An interrupt only cuts the wait short; the attempt then goes ahead.
                if (retryCount > 0)
                {
                    try
                    {
                        int delay = getRetryDelay(retryCount);
                        TXCLog.d("LiveTranscoding:HTTPMgr", "run: task will retry again，delay = " + delay);
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                retryCount = retryCount + 1;

                // Checked again after the delay so a cancel that arrives while sleeping stops the
                // request before it is sent.
                if (task.cancelled)
                {
                    TXCLog.d("LiveTranscoding:HTTPMgr", "run: task cancelled by myself,  task type = " + task.type + " name = " + task.name);
                    resCode = -2;
                    errMsg = "客户端请求任务被取消(Sleep后)";
                    break;
                }
                else
                {

                    HttpURLConnection connection = null;
                    BufferedReader reader = null;

                    try
                    {
                        URL url = new URL(this.url);
                        connection = (HttpURLConnection) url.openConnection();

                        // Each attempt may block up to 10 s to connect and 10 s per read, on top
                        // of the retry delays.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setRequestMethod("POST");
                        connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.connect();

                        OutputStream os = connection.getOutputStream();
                        os.write(params.getBytes());
                        os.flush();
                        os.close();

                        // 收到回包
                        String response = "";
                        // Any status other than 200 skips the body and is retried below as a
                        // network failure.
                        int httpCode = connection.getResponseCode();
                        if (httpCode == HttpURLConnection.HTTP_OK)
                        {
                            // 收到回应
                            InputStream is = connection.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null)
                            {
                                // Lines are joined without separators, which keeps a JSON body
                                // intact.
                                sb.append(line);
                            }
                            response = sb.toString();
                            
                            JSONObject respJson;
                            try
                            {
                                respJson = new JSONObject(response);
                            }
                            catch (JSONException e)
                            {
                                // A body that is not JSON is final: handleResponse reports it as
                                // a server error (-3324 for mix, -3323 for CDN).
                                resCode = 0;
                                errMsg = response;
                                isComplete = true;
                                continue;
                            }
                            // A missing "code" throws JSONException, which lands in the generic
                            // catch below and is retried as a processing error; "ErrorCode"
                            // defaults to 0 when absent.
                            int result = respJson.getInt("code");
                            int errCode = respJson.optInt("ErrorCode");

                            // These two ErrorCode values, in either sign, are retried for every
                            // type; if the retries run out, the last body goes to handleResponse
                            // as a failure.
                            if (Math.abs(errCode) == 60008 || Math.abs(errCode) == 60014)
                            {
                                TXCLog.d("LiveTranscoding:HTTPMgr", String.format("run: task type %d mix server return code = %d, service timeout, try again." , task.type, errCode));
                                resCode = 0;
                                errMsg = response;
                                continue;
                            }

                            // For start mix only, codes 505, 3 and 10017 (either sign) are
                            // retried.
                            if (task.type == 0
                                    && (Math.abs(result) == 505 || Math.abs(result) == 3 || Math.abs(result) == 10017))
                            {
                                TXCLog.d("LiveTranscoding:HTTPMgr", String.format("run: task type %d mix server return code = %d, can't find stream, try again." , task.type, result));
                                resCode = 0;
                                errMsg = response;
                                continue;
                            }
                            
                            // For start CDN only, code 1 (either sign) is retried.
                            if (task.type == 2 && Math.abs(result) == 1)
                            {
                                TXCLog.d("LiveTranscoding:HTTPMgr", "run: cdn server return code = 1, can't find stream, try again." + task.type);
                                resCode = 0;
                                errMsg = response;
                                continue;
                            }
                            
                            // Every other parsed body ends the loop; handleResponse decides from
                            // its contents whether it counts as success.
                            resCode = 0; 
                            errMsg = response;
                            isComplete = true;
                            continue;
                        }
                        else
                        {
                            // Non-200 responses are retried; if attempts run out, handleResponse
                            // sees -1 and reports a network failure.
                            resCode = -1;
                            errMsg = "网络连接失败";
                            continue;
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        resCode = -1;
                        errMsg = "网络连接发生异常";
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        resCode = -1;
                        errMsg = "逻辑流程发生异常";
                    }
                    finally
                    {
                        // Runs even when the try block leaves through continue, so each attempt
                        // closes its reader and connection.
                        if (reader != null)
                        {
                            try
                            {
                                reader.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                }
            }

            // Marks the finished task cancelled and takes it out of the map, so the map holds only
            // tasks still running or queued.
            TaskInfo task = tasks.get(taskName);
            if (task != null)
                task.cancelled = true;
            tasks.remove(taskName);

            // A task missing from the map is neither reported nor called back and falls to the
            // error log below.
            if (task != null && (resCode == -1 || resCode == 0))
            {
                TXCLog.i("LiveTranscoding:HTTPMgr", "run: task complete. resCode = " + resCode);
                // retryCount-1 is the number of retries after the first attempt; for example 3
                // attempts report 2 retries and a total delay of 400 ms.
                reportResult(taskName, resCode, errMsg, task.type, retryCount - 1, startTime, System.currentTimeMillis());
                handleResponse(resCode, errMsg, task.type);
            }
            else if (resCode == -2)
            {
                TXCLog.i("LiveTranscoding:HTTPMgr", "run: task cancel.");
                long costTime = System.currentTimeMillis() - startTime;
                String reportMsg = "Cancel: ";
                reportMsg += "TaskName = " + taskName;
                reportMsg += " is cancelled. ";
                synchronized (dateFormat)
                {
                    reportMsg += "Report Time = " + dateFormat.format(new Date());
                }
                reportMsg += " retry count = " +(retryCount - 1);
                reportMsg += " cost time = " + costTime;
                // Cancellations are reported under event 11 for both mix and CDN tasks, and no
                // listener callback is made.
                TXCDRApi.reportAVRoomEvent((int)sdkAppId, userId, roomId, 10004, 11, reportMsg, "");
            }
            else
            {
                TXCLog.e("LiveTranscoding:HTTPMgr", "run: Error! may be something wrong.");
            }
        }
    }
    
    /**
     * The last report argument is getTotalDelay(retryCount), the summed waiting time for that many
     * retries.
     */
    private void reportResult(String taskName, int resCode, String resMsg, int type, int retryCount, long startTime, long endTime)
    {
        int eventId = 11;
        String reportMsg = "Result: ";
        switch (type)
        {
        case 0:
            reportMsg += "startMix";
            eventId = 11;
            break;
        case 1:
            reportMsg += "stopMix";
            eventId = 11;
            break;
        case 2:
            reportMsg += "startCDN";
            eventId = 12;
            break;
        case 3:
            reportMsg += "stopCDN";
            eventId = 12;
            break;
        }
        
        long costTime = endTime - startTime;

        synchronized (dateFormat)
        {
            reportMsg += " Report Time = " + dateFormat.format(new Date());
        }
        reportMsg += " TaskName = " + taskName;
        reportMsg += " code = " + resCode;
        reportMsg += " msg = " + resMsg;
        reportMsg += " cost time = " + costTime + "ms";
        reportMsg += " retry count = " + retryCount;
        
        TXCDRApi.reportAVRoomEvent((int)sdkAppId, userId, roomId, 10004, eventId, reportMsg, getTotalDelay(retryCount) + "");
        
    }

    /**
     * Maps an outcome to exactly one callback chosen by type; the returned code is 0, the negated
     * server code, -80001 for a body that is not JSON, or -80000 for a network failure.
     */
    private int handleResponse(int resCode, String responseBody, int type)
    {
        TXCLog.i("LiveTranscoding:HTTPMgr", "callbackDelegate->onResponse: " + resCode + "|" + responseBody);

        if (resCode == 0)
        {
            int respCode = -1;
            String respMsg = "Parse Json Response failed";
            int respErrorCode = -1;
            String respErrInfo = "Parse Json Response failed";
            try
            {
                JSONObject respJson = new JSONObject(responseBody);
                respCode = respJson.optInt("code");
                respMsg = respJson.optString("message");
                respErrorCode = respJson.optInt("ErrorCode");
                respErrInfo = respJson.optString("ErrorInfo");

                // optInt returns 0 for missing keys, so a body lacking both "code" and "ErrorCode"
                // counts as success.
                if (respCode == 0 && respErrorCode == 0)
                {
                    // 成功
                    if (listener != null)
                    {
                        switch (type)
                        {
                            case 0:
                                listener.onTranscodingUpdated(0, "成功");
                                break;
                            case 1:
                                listener.onCancelTranscoding(0, "成功");
                                break;
                            case 2:
                                listener.onStreamPublished(0, "成功");
                                break;
                            case 3:
                                listener.onStreamUnpublished(0, "成功");
                                break;
                        }
                    }

                    TXCLog.i("LiveTranscoding:HTTPMgr", "callbackDelegate: success!");
                    return 0;
                }
                else
                {
                    // The message falls back to ErrorInfo when message is empty.
                    String msg = TextUtils.isEmpty(respMsg) ? respErrInfo : respMsg;
                    // "code" wins over ErrorCode when it is non-zero. For example, code 505 on a
                    // stop mix gives -505 and a callback code of -300505; code 0 with ErrorCode
                    // 60008 on a start CDN gives -60008 and -260008.
                    int code = respCode == 0 ? -respErrorCode : -respCode;
                    // 错误
                    if (listener != null)
                    {
                        switch (type)
                        {
                            case 0:
                                listener.onTranscodingUpdated(code - 300000, msg);
                                break;
                            case 1:
                                listener.onCancelTranscoding(code - 300000, msg);
                                break;
                            case 2:
                                listener.onStreamPublished(code - 200000, msg);
                                break;
                            case 3:
                                listener.onStreamUnpublished(code - 200000, msg);
                                break;
                        }
                    }

                    TXCLog.e("LiveTranscoding:HTTPMgr", "error: code = " + code + " msg = " + msg);
                    return code;
                }
            }
            catch (JSONException e)
            {
                // 错误
                if (listener != null)
                {
                    switch (type)
                    {
                        case 0:
                            listener.onTranscodingUpdated(-3324, "服务器错误： " + responseBody);
                            break;
                        case 1:
                            listener.onCancelTranscoding(-3324, "服务器错误： " + responseBody);
                            break;
                        case 2:
                            listener.onStreamPublished(-3323, "服务器错误： " + responseBody);
                            break;
                        case 3:
                            listener.onStreamUnpublished(-3323, "服务器错误： " + responseBody);
                            break;
                    }
                }

                TXCLog.e("LiveTranscoding:HTTPMgr", "error: server error. return json = " + responseBody);
                return -80001;
            }
        }
        else
        {
            // 错误
            if (listener != null)
            {
                switch (type)
                {
                    case 0:
                        listener.onTranscodingUpdated(-3322, "网络请求失败");
                        break;
                    case 1:
                        listener.onCancelTranscoding(-3322, "网络请求失败");
                        break;
                    case 2:
                        listener.onStreamPublished(-3321, "网络请求失败");
                        break;
                    case 3:
                        listener.onStreamUnpublished(-3321, "网络请求失败");
                        break;
                }
            }

            TXCLog.e("LiveTranscoding:HTTPMgr", "error: http error. return json = " + responseBody);
            return -80000;
        }
    }

}
