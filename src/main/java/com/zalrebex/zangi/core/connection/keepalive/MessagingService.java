/*
 * Sends, receives and tracks chat messages. Message JSON goes through the native wrapper, each
 * message is kept in the message store, and file attachments travel as S3 transfers. Outgoing
 * messages are built and saved, then sendMessage passes them to the wrapper and starts a
 * background resender that keeps polling the status of undelivered messages. Incoming events reach
 * onMessageEvent through MessageEventForwarder, which updates delivery state, stores new messages,
 * raises Intent broadcasts and starts downloads. Uploads and downloads share the transfers list,
 * keyed by TransferUtility id, and the transferListener that finishes a message when its transfer
 * completes; each access to that list is synchronized on it. start must run first, because both
 * resender loops exit once running is false.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.services.AppSettings;
import com.zalrebex.zangi.core.services.ConfigService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatuses;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.TransferRecord;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.MessageEventListener;
import com.zalrebex.zangi.core.wrapper.VideoConvert;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class MessagingService implements ConfigService {

    /**
     * Carried as the state extra of broadcastDownloadProgress; DOWNLOADING goes out on every
     * progress callback and FINISHED when a transfer reaches COMPLETED, for uploads as well as
     * downloads.
     */
    public enum DownloadState {
        DOWNLOADING,
        STOPPED,
        FINISHED
    }

    /**
     * States of the video compression step before an upload, sent by broadcastConvertProgress
     * alongside a 0–100 progress value.
     */
    public enum UploadState {
        COMPRESSING,
        STOPPED,
        FINISHED
    }

    private static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * Wait used by both resender loops at their last step while the app is in the background, in
     * place of the 10000 ms foreground interval.
     */
    private int backgroundWaitMs = 60000;

    private Context context;
    /**
     * Set by start and cleared by stop; the seen and message resender loops test it on every pass
     * and end when it is false.
     */
    private boolean running = false;
    private ChatSession currentChat;
    /**
     * currentJid is the open chat and decides whether incoming messages count as unread, where
     * typing goes and whose status is requested; setCurrentChat copies the previous currentJid
     * into pendingJid before replacing it.
     */
    private String currentJid, pendingJid;
    /**
     * The two resending flags keep at most one resender thread of each kind running and are
     * cleared by the thread when it ends; chatVisible feeds the unread decision and markChatSeen.
     */
    private boolean seenResending = false, messageResending = false, chatVisible = false;
    private AmazonS3Client s3Client;
    /**
     * Shared by every transfer observer; initTransferListener replaces it, and observers
     * registered earlier keep the instance they were given, which still works on the same
     * transfers list.
     */
    private TransferListener transferListener;

    private ObjectMapper jsonMapper = null;
    /**
     * Active uploads and downloads, matched to listener callbacks by observer id; callers lock the
     * list itself because callbacks and upload threads touch it concurrently.
     */
    private ArrayList<TransferRecord> transfers = new ArrayList<TransferRecord>();
    private MessageStore messageStore;
    private AppSettings connectionState;
    private ContactService contactStore;
    private Preferences preferences;
    TransferUtility transferUtility;
    /**
     * True after a "typing" signal was sent, so that a later "stopped typing" is sent only when a
     * start went out first.
     */
    private boolean typingSent = false;

    /**
     * Builds the service from the application context and engine services, registers for wrapper
     * events, and sets up the S3 client, transfer utility and transfer listener.
     */
    public MessagingService() {
        context = ZangiApplication.getContext();
        messageStore = EngineManager.getInstance().getRegistrationService();
        connectionState = EngineManager.getInstance().getMessagingService();
        contactStore = EngineManager.getInstance().getNetworkService();
        preferences = EngineManager.getInstance().getAudioEngine();
        jsonMapper = new ObjectMapper();
        // Lets the parser accept a backslash before any character in incoming JSON instead of
        // failing on it.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        // The mapper is set up before this registration because onMessageEvent parses event
        // payloads with it.
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        s3Client = newS3Client();
        transferUtility = new TransferUtility(s3Client,
                context.getApplicationContext());
        // Gives upload observers a listener from the start; startDownload creates a fresh one
        // before each download.
        initTransferListener();
    }

    public void setPendingJid(String pendingJid) {
        this.pendingJid = pendingJid;
    }

    /**
     * Free bytes on external storage, computed as available blocks times block size;
     * onProgressChanged compares it with a download's total size.
     */
    public long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // Both factors are widened to long before multiplying so the product cannot overflow int,
        // e.g. 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes.
        long bytesAvailable = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        return bytesAvailable;
    }

    // The app's file storage; the wizzy.server setting points it at that server's /s3, path-style.
    static AmazonS3Client newS3Client() {
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.S3_ACCESS_KEY, AppConstants.S3_SECRET_KEY));
        String server = System.getProperty("wizzy.server");
        if (server != null) {
            client.setEndpoint(server + "/s3");
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    /**
     * Runs on its own thread, started by uploadFile. It compresses a video when no compressed copy
     * exists yet, then registers an S3 upload and records it in transfers. The transfer listener
     * finishes the message when the upload completes.
     */
    private class FileUploader implements Runnable {
        private ZangiMessageFile messageFile;
        /**
         * This client only checks for and creates the bucket; the upload itself goes through the
         * outer transferUtility.
         */
        private AmazonS3Client s3Client = newS3Client();
        /**
         * Repeating progress broadcaster that exists only while VideoConvert.convert runs.
         */
        NamedTimer progressTimer;

        private FileUploader(ZangiMessageFile messageFile) {
            this.messageFile = messageFile;
        }

        /**
         * Each run broadcasts VideoConvert.getProgress as a whole percentage of the fraction it
         * returns, e.g. 0.42 becomes 42.
         */
        private TimerTask createProgressTask(final String msgId) {
            return new TimerTask() {

                @Override
                public void run() {
                    broadcastConvertProgress(UploadState.COMPRESSING, (int) (VideoConvert.getProgress() * 100.0), messageFile.getMsgId());
                }
            };
        }

        /**
         * Progress of video compression for one message; the state extra is the UploadState enum
         * value.
         */
        private void broadcastConvertProgress(UploadState state, int progress, String msgId) {

            Intent intent = new Intent("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT");
            intent.putExtra("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT_PROGRESS", progress);
            intent.putExtra("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT_STATE", state);
            intent.putExtra("com.zalrebex.wizzy.MESSAGE_ID", msgId);
            context.sendBroadcast(intent);
        }

        @Override
        public void run() {
            ErrorInfo errorInfo = new ErrorInfo();
            File file;
            // Ordinal 4, the type sendAudioFile prepares, uploads the file at getFilePath; every
            // other type uploads the temporary copy prepared by sendFile or written by
            // compression.
            if (messageFile.getMsgTypeOrdinal() != 4) {
                file = new File(messageFile.getTmpFilePath());
            } else {
                file = new File(messageFile.getFilePath());
            }
            try {
                // Video files are compressed before upload
                if (messageFile.getMsgTypeOrdinal() == 2 && !file.exists()) {
                    // Compression starts only when the converter reports 0 for busy; otherwise the
                    // message is marked failed at once and nothing is uploaded.
                    if (VideoConvert.getIsBusy() == 0) {
                        messageFile.setStatus(ZangiMessage.STATUS_COMPRESS);
                        messageStore.updateMessage(messageFile);
                        progressTimer = new NamedTimer("Conversation Adapter Compress File");
                        // First tick after 100 ms, then every 100 ms until the timer is cancelled
                        // once convert returns.
                        progressTimer.schedule(createProgressTask(messageFile.getMsgId()), 100, 100);
                        broadcastConvertProgress(UploadState.COMPRESSING, 0, messageFile.getMsgId());
                        // Blocks this thread until conversion ends and writes the output to the
                        // temp path, which the upload then reads.
                        int compresult = VideoConvert.convert(messageFile.getFilePath(), messageFile.getTmpFilePath(), messageFile.getMsgId());
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer.purge();
                            progressTimer = null;
                        }
                        // On 0 the size is re-read from the compressed temp file; a positive
                        // result matches neither branch, so the upload goes ahead with the status
                        // unchanged.
                        if (compresult == 0) {
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer.purge();
                                progressTimer = null;
                            }
                            broadcastConvertProgress(UploadState.FINISHED, 100, messageFile.getMsgId());
                            messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);
                            messageFile.setFileSize(file.length());
                            messageStore.updateMessage(messageFile);
                        } else if (compresult < 0) {
                            broadcastConvertProgress(UploadState.STOPPED, 0, messageFile.getMsgId());
                            // A result of -4 also deletes the partial temp output before the
                            // message is marked failed.
                            if (compresult == -4) {
                                file.delete();
                                messageFile.setStatus(ZangiMessage.STATUS_FAILED);
                                messageStore.updateMessage(messageFile);
                                return;
                            }
                            messageFile.setStatus(ZangiMessage.STATUS_FAILED);
                            messageStore.updateMessage(messageFile);
                            return;
                        }
                    } else {
                        messageFile.setStatus(ZangiMessage.STATUS_FAILED);
                        messageStore.updateMessage(messageFile);
                        return;
                    }
                }
                if (!s3Client.doesBucketExist(messageFile.getPictureBucket())) {
                    s3Client.createBucket(messageFile.getPictureBucket());
                }

                // The object key is sender + "/" + msgId, the same string onStateChanged later
                // stores as the remote path before the message is sent.
                TransferObserver observer = transferUtility.upload(messageFile.getPictureBucket(),
                        messageFile.getFrom() + "/" + messageFile.getMsgId(), file);
                TransferRecord record = new TransferRecord();
                record.setId(observer.getId());
                record.setMsgId(messageFile.getMsgId());
                record.setDownload(false);
                record.setMessageFile(messageFile);
                // The record must be in the list before the listener is attached, because every
                // callback finds its message by matching the observer id against transfers.
                synchronized (transfers) {
                    transfers.add(record);
                }
                observer.getId();
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "file name upload=========" + messageFile.getFilePath());
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "observer id  upload=========" + observer.getId());
                observer.setTransferListener(transferListener);
            } catch (Exception e) {

                Logger.error(TAG, "!!!!!Fail to download file upload");
                errorInfo.setMessage(e.getMessage());
                handleDownloadFailure(messageFile);
                Logger.exception(TAG, e.getMessage(), e);
            }
        }
    }

    private class ErrorInfo {
        String message = null;
        Uri fileUri = null;

        public void setMessage(String message) {
            this.message = message;
        }

    }

    /**
     * Reports progress for both directions, since the transfer listener calls it for every
     * matching record whether it is an upload or a download.
     */
    private void broadcastDownloadProgress(int progress, DownloadState state, String msgId, int msgType) {
        Intent intent = new Intent("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE ");
        intent.putExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_PROGRESS", progress);
        intent.putExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_STATE", state);
        intent.putExtra("com.zalrebex.wizzy.MESSAGE_ID", msgId);
        intent.putExtra("com.zalrebex.wizzy.MESSAGE_TYPE", msgType);
        context.sendBroadcast(intent);
    }

    /**
     * Handles the peer's seen notice. It acts only when the SHOW_SEEN setting is on (default true)
     * and the message is in the store, marking it seen under its sender and telling the UI which
     * chat and message changed.
     */
    private void broadcastSeen(InstantMessage inst) {

        if (messageStore.getBooleanSetting("SHOW_SEEN", true)) {
            ZangiMessage message = messageStore.getMessage(inst.getMsgId());
            if (message != null) {
                messageStore.markSeen(message.getFrom(), message.getMsgId());
                Intent intent = new Intent("com.zalrebex.wizzy.INST_SEEN");
                intent.putExtra("jid", message.getChat());
                intent.putExtra("msgId", message.getMsgId());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores an incoming message under the sender's chat and addresses it to the local user; a
     * missing or non-positive time, e.g. null or 0, is replaced with the current time.
     */
    private void storeMessage(ZangiMessage message, boolean unread) {
        message.setChat(message.getFrom());
        message.setTo(getLocalUsername());
        message.setUnread(unread);
        if (message.getTime() == null || message.getTime() <= 0L) {
            message.setTime(System.currentTimeMillis());
        }
        messageStore.addMessage(message);
    }

    /**
     * Handles the server's result for a seen notice we sent, flagging it seen-delivered so the
     * seen resender for that message stops; a jid without '@' gets the chat domain appended first.
     */
    private void saveSeenStatus(InstantMessage inst) {
        if (messageStore.getBooleanSetting("SHOW_SEEN", true)) {
            ZangiMessage message = messageStore.getMessage(inst.getMsgId());
            if (message == null) {
                return;
            }

            String jid = inst.getFrom();
            String msgId = inst.getMsgId();
            if (jid != null && msgId != null) {
                if (!jid.contains("@")) {
                    jid += "@msg.chat.example";
                }
                messageStore.markSeenDelivered(jid, msgId);
            }
        }

    }

    /**
     * Signals that a stored message changed status or content, keyed by chat and message id.
     */
    private void broadcastMessagesUpdate(ZangiMessage msg) {
        Intent intent = new Intent("com.zalrebex.wizzy.XMPP_MESSAGES_UPDATE");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Signals that a new outgoing message was created or queued.
     */
    private void broadcastMessageSend(ZangiMessage msg) {
        Intent intent = new Intent("com.zalrebex.wizzy.XMPP_MESSAGES_SEND");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Shared failure path for downloads, uploads, compression and sending; the stored status
     * becomes STATUS_FAILED and the UI is notified.
     */
    private void handleDownloadFailure(ZangiMessageFile messageFile) {
        Logger.error(TAG, "File loading fail " + messageFile.getMsgId());
        messageFile.setStatus(ZangiMessage.STATUS_FAILED);
        messageStore.updateMessage(messageFile);
        broadcastMessagesUpdate((ZangiMessage) messageFile);
    }

    /**
     * Downloads an incoming attachment into the files directory under a name built from msgId. A
     * TransferRecord marked as a download is registered, and onStateChanged finishes the message
     * when the transfer completes.
     */
    private void startDownload(ZangiMessageFile messageFile) {

        String key = messageFile.getFileRemotePath();
        Logger.debug(TAG, "!!!!! start download key=" + key);
        String msgId = messageFile.getMsgId();

        String normalName = "";
        // The extension follows the type ordinal: 2 gets .mp4, 4 gets .m4a and any other type
        // .jpg, e.g. msgId "msgId42" of type 2 becomes msgId42.mp4.
        if (messageFile.getMsgTypeOrdinal() == 2) {
            normalName = msgId + ".mp4";
        } else if (messageFile.getMsgTypeOrdinal() == 4) {
            normalName = msgId + ".m4a";
        } else {
            normalName = msgId + ".jpg";
        }

        final File targetFile = new File(StoragePaths.FILES_DIR + normalName);
        // Refuses a name whose canonical path falls outside the files directory, e.g. a msgId
        // containing "../", and fails the message without creating anything.
        if (!isInsideDirectory(StoragePaths.FILES_DIR, targetFile)) {
            handleDownloadFailure(messageFile);
            Logger.error(TAG, "!!!!!Fail to download file down" + key);
            return;
        }
        try {
            MediaUtils.createDirectories();
            // When the file already exists, opening a FileOutputStream on it and closing it
            // truncates it to zero length, so the download starts from an empty file.
            if (!targetFile.createNewFile()) {
                try {
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            initTransferListener();

            // The observer id is the key that links later listener callbacks to the record created
            // below.
            TransferObserver observer = transferUtility.download(messageFile.getPictureBucket(), key, targetFile);

            TransferRecord record = new TransferRecord();
            record.setId(observer.getId());
            record.setMsgId(messageFile.getMsgId());
            record.setFile(targetFile);
            record.setMessageFile(messageFile);
            record.setDownload(true);
            record.setRemotePath(key);
            synchronized (transfers) {
                transfers.add(record);
            }
            observer.setTransferListener(transferListener);
        } catch (Exception e) {
            handleDownloadFailure(messageFile);
            Logger.error(TAG, e.getMessage());
            Logger.error(TAG, "!!!!!Fail to download file down" + key);
            targetFile.delete();
        }
    }

    /**
     * Builds the single listener shared by transfers. Errors fail and drop the record, progress is
     * broadcast per message, and completion finishes either a download (store, thumbnail, remote
     * delete) or an upload (send the message).
     */
    private void initTransferListener() {
        transferListener = new TransferListener() {

            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
                int index = 0;
                synchronized (transfers) {
                for (index = 0; index < transfers.size(); index++) {
                    if (id == transfers.get(index).getId()) {
                        handleDownloadFailure(transfers.get(index).getMessageFile());
                        transferUtility.cancel(id);
                        transferUtility.deleteTransferRecord(id);
                        transfers.remove(transfers.get(index));
                    }
                }
                }
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "error id === " + id);
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "onError");

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                // Before reporting progress, a download is cancelled when free space is at most
                // its total size, e.g. a 50 MB file with 40 MB free; uploads skip this because
                // isDownloadTransfer is false for them.
                long size = getFreeSpace();
                if (size <= bytesTotal && isDownloadTransfer(id)) {
                    broadcastMemoryFull();
                    transferUtility.deleteTransferRecord(id);
                    transferUtility.cancel(id);
                } else {
                    // Whole percentage with a zero guard, e.g. 3,000 of 4,000 bytes gives 75, and
                    // a zero total gives 0 instead of dividing by zero.
                    int pr = bytesTotal == 0 ? 0 : (int) (100L * bytesCurrent / bytesTotal);
                    synchronized (transfers) {
                    for (int index = 0; index < transfers.size(); index++) {
                        if (id == transfers.get(index).getId()) {
                            // For type ordinal 1, any progress of 60 or more is reported as 100,
                            // e.g. 65 shows as 100; other types report the computed value.
                            if (transfers.get(index).getMessageFile().getMsgTypeOrdinal() == 1) {
                                if (pr >= 60) {
                                    broadcastDownloadProgress(100, DownloadState.DOWNLOADING, transfers.get(index).getMsgId(), transfers.get(index).getMessageFile().getMsgTypeOrdinal());
                                } else {
                                    broadcastDownloadProgress(pr, DownloadState.DOWNLOADING, transfers.get(index).getMsgId(), transfers.get(index).getMessageFile().getMsgTypeOrdinal());
                                }
                            } else {
                                if (pr == 100) {
                                    broadcastDownloadProgress(pr, DownloadState.DOWNLOADING, transfers.get(index).getMsgId(), transfers.get(index).getMessageFile().getMsgTypeOrdinal());
                                } else {
                                    broadcastDownloadProgress(pr, DownloadState.DOWNLOADING, transfers.get(index).getMsgId(), transfers.get(index).getMessageFile().getMsgTypeOrdinal());
                                }

                            }
                        }
                    }
                    }
                    Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "onProgressChanged ========== " + pr + " and  id  =========  " + id);
                    Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "onProgressChanged   =========  " + pr);
                }
            }

            @Override
            public void onStateChanged(int id, TransferState transferState) {

                synchronized (transfers) {
                if (transferState == TransferState.COMPLETED) {

                    for (int index = 0; index < transfers.size(); index++) {
                        if (id == transfers.get(index).getId()) {
                            final TransferRecord record = transfers.get(index);
                            // Completed download: the local path is stored, a thumbnail is made
                            // when needed, status becomes user-delivered, video duration is read,
                            // the store and UI are updated, the media scanner is told, the remote
                            // copy is deleted after a delay and the record is dropped.
                            if (record.isDownload()) {
                                record.getMessageFile().setFilePath(record.getFile().getPath());
                                // Voice messages get no thumbnail; images are decoded scaled to
                                // 400 and saved into the thumbnails directory only if the path
                                // resolves inside it; other types build their own thumbnails.
                                if (record.getMessageFile().getMsgType() != MessageType.VOICE) {
                                    if (record.getMessageFile().getMsgType() == MessageType.IMAGE) {
                                        try {
                                            Bitmap bitmap = MediaUtils.decodeScaledBitmap(record.getMessageFile().getFilePath(), 400);
                                            String thumPathImsge = StoragePaths.THUMBNAILS_DIR + record.getMessageFile().getFileName();
                                            if (isInsideDirectory(StoragePaths.THUMBNAILS_DIR, new File(thumPathImsge))) {
                                                MediaUtils.saveBitmap(thumPathImsge, bitmap);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        record.getMessageFile().createThumbnails(context);
                                    }
                                }
                                record.getMessageFile().setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                                record.getMessageFile().setMsgInfo("");
                                if (record.getMessageFile().getMsgType() == MessageType.VIDEO) {
                                    // Duration in milliseconds from MediaPlayer; if create returns
                                    // null the duration stays 0, and non-video types are always
                                    // set to 0.
                                    MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(record.getMessageFile().getFilePath()));
                                    int duration = 0;
                                    if (mediaPlayer != null) {
                                        duration = mediaPlayer.getDuration();
                                        mediaPlayer.release();
                                    }
                                    record.getMessageFile().setFileDuration(duration);
                                    Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "FILE DURATION  =========  " + duration);
                                } else {
                                    record.getMessageFile().setFileDuration(0);
                                }
                                messageStore.updateMessage(record.getMessageFile());
                                broadcastMessagesUpdate((ZangiMessage) record.getMessageFile());

                                final String remotePath = record.getRemotePath();
                                // Asks the media scanner to index the new file so other apps can
                                // see it.
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri fileUri = Uri.fromFile(record.getFile());
                                mediaScanIntent.setData(fileUri);
                                context.sendBroadcast(mediaScanIntent);

                                // Removes the downloaded file from remote storage after a short delay
                                new Thread("AmazonDeleteThread") {
                                    @Override
                                    public void run() {
                                        try {
                                            // wait needs this thread's monitor; it serves as a
                                            // 3-second pause before deleting.
                                            synchronized (this) {
                                                wait(3000);
                                            }
                                            Logger.debug(TAG, "!!!!!S3Delete" + remotePath);
                                            EngineManager engineImpl = EngineManager.getInstance();
                                            // The delete happens only while the engine is started
                                            // and the connection is enabled; otherwise the remote
                                            // object is left in place.
                                            if (engineImpl.isStarted() && connectionState.isEnabled()) {
                                                s3Client.deleteObject("whitel/wizzy/wizzyfiletransfer", remotePath);
                                            }
                                        } catch (Exception e) {
                                            Logger.exception(TAG, "Can't delete file from amazon " + remotePath, e);
                                        }
                                    }
                                }.start();

                                broadcastDownloadProgress(100, DownloadState.FINISHED, record.getMsgId(), record.getMessageFile().getMsgTypeOrdinal());
                                transfers.remove(record);

                            } else {
                                long start = System.currentTimeMillis();
                                Logger.debug("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + start);
                                record.getMessageFile().setFileRemotePath(record.getMessageFile().getFrom() + "/" + record.getMessageFile().getMsgId());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessage((ZangiMessage) record.getMessageFile());
                                        broadcastDownloadProgress(100, DownloadState.FINISHED, record.getMsgId(), record.getMessageFile().getMsgTypeOrdinal());
                                        synchronized (transfers) {
                                            transfers.remove(record);
                                        }
                                    }
                                }).start();
                                messageStore.updateMessage(record.getMessageFile());
                                broadcastMessagesUpdate((ZangiMessage) record.getMessageFile());
                                Logger.debug("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + (System.currentTimeMillis() - start));
                            }
                        }
                    }
                }
                }
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "onStateChanged Download complite  id  =========  " + id);
                Logger.debug("ZANGI_MESSAGE_SERVICE_TRANSVER", "StateChanged   transferState =========  " + transferState);
            }
        };

    }

    /**
     * Local user id from preferences, or null when none is stored; used as the sender of outgoing
     * messages and the owner when looking up undelivered ones.
     */
    private String getLocalUsername() {
        return preferences.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * True only when the canonical path of file lies under baseDir, with symbolic links and ".."
     * resolved before the comparison.
     */
    private static boolean isInsideDirectory(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops sibling directories from matching, e.g. base
            // "/data/files" becomes "/data/files/", so "/data/files2/x" is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    private void broadcastMemoryFull() {
        Intent intent = new Intent("com.zalrebex.wizzy.FULL_MEMORY");
        context.sendBroadcast(intent);
    }

    /**
     * Looks up the record by observer id; unknown ids return false and are treated as uploads.
     */
    private boolean isDownloadTransfer(int id) {
        synchronized (transfers) {
            for (int i = 0; i < transfers.size(); i++) {
                if (transfers.get(i).getId() == id) {
                    return transfers.get(i).isDownload();
                }
            }
        }
        return false;
    }

    /**
     * Registered with the wrapper in the constructor; it holds an explicit reference to the
     * service and passes every event to onMessageEvent.
     */
    static class MessageEventForwarder implements MessageEventListener {

        private final MessagingService outer;

        private MessageEventForwarder(MessagingService outer) {
            this.outer = outer;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            outer.onMessageEvent(event);
        }
    }

    /**
     * Returns the wrapper's result, or -1 when the recipient is empty or the connection is
     * disabled. The resender still starts in that case, and its status checks lead onMessageEvent
     * to resend a message the server reports as unknown.
     */
    @Override
    public int sendMessage(ZangiMessage msg) {
        int result = -1;
        String to = msg.getTo();
        if (to == null || to.length() == 0) {
            Logger.error(TAG, "Jid not specified!!!!!" + msg.toJson());
        } else {
            Logger.debug(TAG, "!!!!!Sending message " + msg.toJson());
            if (connectionState.isEnabled()) {
                // The wire format is the message JSON encoded as UTF-8 bytes.
                result = ZangiWrapper.sendMessage(msg.toJson().getBytes(Charset.forName("UTF-8")));
            }
            startMessageResender();
        }
        return result;
    }

    /**
     * Saves an outgoing message flagged unread; a message without a recipient is silently skipped,
     * and a NullPointerException from the store is only logged.
     */
    @Override
    public void saveOutgoingMessage(ZangiMessage msg) {
        String to = msg.getTo();
        if (to == null || to.length() == 0)
            return;

        try {
            msg.setUnread(true);
            messageStore.addMessage(msg);
        } catch (NullPointerException e) {
            Logger.exception(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void setCurrentChat(ChatSession chatSession) {
        currentChat = chatSession;
        // Must run before the jid is overwritten, so pendingJid receives the chat that was open
        // until now.
        setPendingJid(getCurrentJid());
        if (chatSession == null) {
            setCurrentJid((String) null);
        } else {
            setCurrentJid(chatSession.getJid());
        }
    }

    /**
     * Builds, saves and announces a type-0 text message but does not call sendMessage itself. The
     * id comes from the millisecond clock, e.g. time 1234567890123 gives "msgId1234567890123", so
     * two messages created in the same millisecond get equal ids.
     */
    @Override
    public ZangiMessage createTextMessage(String to, String body, boolean isGroup) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(to);
        msg.setChat(to);
        msg.setFrom(getLocalUsername());
        msg.setMsg(body);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        saveOutgoingMessage(msg);
        broadcastMessageSend(msg);

        return msg;
    }

    /**
     * Builds a type-3 message whose info string carries the payload. It is saved at once;
     * saveLocationMessage runs in the background only when the connection is enabled, and the send
     * broadcast goes out afterwards on the main thread.
     */
    @Override
    public ZangiMessage createMessageWithInfo(String to, final String msgInfo, boolean isGroup, String msg) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getLocalUsername());
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(msg);
        message.setMsgInfo(msgInfo);
        message.setMsgTypeByInt(3);
        long time = System.currentTimeMillis();
        message.setTime(time);
        message.setMsgId("msgId" + String.valueOf(time));

        saveOutgoingMessage(message);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (connectionState.isEnabled()) {
                    messageStore.saveLocationMessage(message);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                broadcastMessageSend(message);
            }
        }.execute();

        return message;
    }

    /**
     * Returns null when no chat is open or the open chat has no jid.
     */
    @Override
    public ZangiMessage createMessageForCurrentChat(String msgInfo, boolean isGroup, String msg) {
        if (currentChat == null || currentChat.getJid() == null) {
            return null;
        } else {
            return createMessageWithInfo(currentChat.getJid(), msgInfo, isGroup, msg);
        }

    }

    /**
     * Asks the server for the open chat's user status. It does nothing for an empty jid, a system
     * chat or a disabled connection, and the jid is checked again in the background because the
     * open chat may change before the task runs.
     */
    @Override
    public void requestCurrentUserStatus() {
        if (getCurrentJid() == null || getCurrentJid().length() == 0) {
            return;
        }
        if (getCurrentChat().isSystemChat()) {
            return;
        }
        if (!connectionState.isEnabled()) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (getCurrentJid() != null && getCurrentJid().length() != 0) {
                    try {
                        ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid())));
                    } catch (Exception e) {
                        Logger.exception(TAG, e.getMessage(), e);
                    }
                }
                return null;
            }
        }.execute();

    }

    /**
     * Entry point for wrapper events: instant messages (seen, online status, typing), seen
     * results, and message events parsed as ZangiMessage and handled by type.
     */
    public void onMessageEvent(MessageEvent event) {
        // Roster, presence and end events, as well as events with no type, are ignored.
        if (event == null || event.getEventType() == null || event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) || event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) || event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        RtmpEventType type = event.getEventType();
        Logger.debug(TAG, "!!!!!Message type = " + type);
        Logger.debug(TAG, "!!!!!MessageEvent from server " + event.getMessage());
        if (type.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                InstantMessage inst = jsonMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                });

                if (event.getInstMessageType().equals(com.zalrebex.zangi.core.MessageType.ZLMessage_SEEN)) {
                    broadcastSeen(inst);
                } else if (event.getInstMessageType().equals(com.zalrebex.zangi.core.MessageType.ZLUser_ONLINESTATUS)) {
                    Intent intent = new Intent("com.zalrebex.wizzy.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.zalrebex.wizzy.INST_MESSAGE_OBJECT", inst);
                    context.sendBroadcast(intent);
                } else if (!StringUtils.isEmpty(getCurrentJid()) && inst != null && !StringUtils.isEmpty(inst.getFrom()) && (getCurrentJid().startsWith(inst.getFrom()) || (!StringUtils.isEmpty(inst.getAlias()) && getCurrentJid().startsWith(inst.getAlias())))) {
                    Intent intent = new Intent("com.zalrebex.wizzy.INST_MESSAGES_RECEIVED");
                    if (event.getInstMessageType().equals(com.zalrebex.zangi.core.MessageType.ZLMessage_COMPOSING)) {
                        intent.putExtra("com.zalrebex.wizzy.typing", 1);
                    } else if (event.getInstMessageType().equals(com.zalrebex.zangi.core.MessageType.ZLMessage_PAUSED)) {
                        intent.putExtra("com.zalrebex.wizzy.typing", 0);
                    }
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                Logger.exception(TAG, e.getMessage(), e);
            }
        } else if (type.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                if (event.getInstMessageType().equals(com.zalrebex.zangi.core.MessageType.ZLMessage_SEEN)) {
                    InstantMessage inst = jsonMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    saveSeenStatus(inst);
                }
            } catch (Exception e) {
                Logger.exception(TAG, e.getMessage(), e);
            }
        } else {

            ZangiMessage messageFromServer = null;
            try {
                messageFromServer = jsonMapper.readValue(event.getMessage(), new TypeReference<ZangiMessage>() {
                });
            } catch (Exception e) {
                Logger.exception(TAG, e.getMessage(), e);
                // When the payload is not valid JSON for ZangiMessage, it is rebuilt from the raw
                // string instead.
                messageFromServer = new ZangiMessage(event.getMessage());
            }

            // The local copy found by msgId is null for messages this device has not stored.
            ZangiMessage messageFromStore = messageStore.getMessage(messageFromServer.getMsgId());
            switch (type) {
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                    if (messageFromStore == null) {
                        return;
                    }
                    int msgStatus = messageFromServer.getMsgStatus();
                    Logger.debug(TAG, "!!!!!Status from server " + msgStatus);
                    // Status 1 marks the stored message server-delivered. Status 0 makes this
                    // device send it again, except for a file message whose stored status is
                    // negative. Other values change nothing.
                    if (msgStatus == 1) {
                        messageFromStore.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                        messageFromStore.setDelivered(true);
                        if (messageFromStore.isFileMessage()) {
                            messageFromStore.setMsgInfo("");
                        }
                        messageStore.updateMessage(messageFromStore);
                        broadcastMessagesUpdate(messageFromStore);
                    } else {
                        if (msgStatus == 0 && messageFromStore.isFileMessage() && messageFromStore.getMsgStatus() < 0) {
                            return;
                        }
                        // The server does not know the message yet, so it is sent again
                        if (msgStatus == 0) {
                            if (messageFromStore.isFileMessage()) {
                                // A file message is resent with its remote path rebuilt as sender
                                // + "/" + msgId, so the receiver can find the uploaded object.
                                messageFromStore.setFileRemotePath(messageFromStore.getFrom() + "/" + messageFromStore.getMsgId());
                            }

                            ZangiWrapper.sendMessage(messageFromStore.toJson().getBytes(Charset.forName("UTF-8")));
                            Logger.debug(TAG, "!!!!!Send again " + messageFromStore.toJson());
                        }
                    }
                    break;

                // Marks a stored message user-delivered and read. messageProcessEnd is then called
                // for outgoing messages and for ids missing from the store, but skipped when the
                // stored message is incoming.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                    if (messageFromStore != null) {
                        messageFromStore.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        messageFromStore.setUnread(false);
                        messageFromStore.setDelivered(true);
                        if (messageFromStore.isFileMessage()) {
                            messageFromStore.setMsgInfo("");
                        }
                        messageStore.updateMessage(messageFromStore);
                        broadcastMessagesUpdate(messageFromStore);
                    }
                    if (messageStore.getMessage(messageFromServer.getMsgId()) != null) {
                        if (messageStore.getMessage(messageFromServer.getMsgId()).isIncoming()) {
                            break;
                        }
                    }
                    ZangiWrapper.messageProcessEnd(messageFromServer.getMsgId());
                    break;

                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                    if (messageFromStore != null) {
                        // The NOT_ZANGI_USER broadcast goes out only when the server response has
                        // both isBlock and isZangi false, and only if the message is stored
                        // locally.
                        if (!messageFromServer.isBlock() && !messageFromServer.isZangi()) {
                            Intent intent = new Intent("com.zalrebex.wizzy.NOT_ZANGI_USER");
                            intent.putExtra("com.zalrebex.wizzy.SERIALIZABLE_OBJECT", messageFromServer);
                            context.sendBroadcast(intent);
                        }
                        messageFromStore.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                        messageFromStore.setDelivered(true);
                        if (messageFromStore.isFileMessage()) {
                            messageFromStore.setMsgInfo("");
                        }
                        messageStore.updateMessage(messageFromStore);
                        broadcastMessagesUpdate(messageFromStore);
                    }
                    break;

                // An incoming stored message ends handling here; otherwise the wrapper process is
                // ended, even for unknown ids, and a stored message is marked delivered.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:

                    if (messageFromStore != null) {
                        if (messageFromStore.isIncoming()) {
                            break;
                        }
                    }
                    ZangiWrapper.messageProcessEnd(messageFromServer.getMsgId());

                    if (messageFromStore != null) {
                        messageFromStore.setUnread(false);
                        messageFromStore.setDelivered(true);
                        messageFromStore.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        messageStore.updateMessage(messageFromStore);
                        broadcastMessagesUpdate(messageFromStore);
                    }
                    break;

                // A new message is acknowledged before anything else, even a FAKE one or a
                // duplicate; a FAKE message is only acknowledged, with the receipt typed FAKE, and
                // never stored.
                case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                    ZangiMessage dr = new ZangiMessage();
                    dr.setMsgId(messageFromServer.getMsgId());
                    if (messageFromServer.getMsgType().equals(MessageType.FAKE)) {
                        dr.setMsgType("FAKE");
                    }
                    dr.setFrom(messageFromServer.getFrom());
                    sendDeliveryReceipt(dr);

                    if (!messageFromServer.getMsgType().equals(MessageType.FAKE)) {

                        String fromUsername = PhoneNumberUtils.extractUsername(messageFromServer.getFrom());
                        // When the alias differs from the sender and is known through a contact,
                        // an earlier message, a chat session or the active call's number, the
                        // alias becomes the sender so the message lands in that chat.
                        if (!"".equals(messageFromServer.getAliasJid()) && !messageFromServer.getFrom().equals(messageFromServer.getAliasJid())) {
                            String alias = PhoneNumberUtils.extractUsername(messageFromServer.getAliasJid());
                            if (contactStore.getContactByNumber(alias) != null || messageStore.getMessages(messageFromServer.getAliasJid(), 1, 0).size() > 0 || messageStore.getChatSession(alias) != null || (CallSession.hasActiveSession() && alias.equals(CallSession.getActiveSession().getPhoneNumber()))) {
                                messageFromServer.setFrom(messageFromServer.getAliasJid());
                            }
                        }

                        messageFromServer.setIncoming(true);

                        // Unread unless the screen is on, the app is in the foreground, the chat
                        // is not visible and no call is active. When that test leaves it false,
                        // the message counts as read only when it comes from currentJid, e.g. a
                        // message from the open chat on a lit screen in the foreground.
                        boolean unread = !(ZangiApplication.isDeviceScreenOn() && !EngineManager.getInstance().isBackgroundMode() && !chatVisible && !CallSession.hasActiveSession());
                        if (!unread) {
                            unread = !messageFromServer.getFrom().equals(getCurrentJid());
                        }

                        // True when a message with this id is already stored, i.e. a duplicate
                        // delivery; duplicates are not stored, broadcast or notified again.
                        boolean serverReceived = messageStore.getMessage(messageFromServer.getMsgId()) != null;

                        if (serverReceived == false) {
                            if (messageFromServer.isFileMessage()) {
                                messageFromServer.setStatus(ZangiMessage.STATUS_NOT_SENT);
                                // For file messages the extra becomes sender username + "/" +
                                // msgId, and the status starts as not sent until the download
                                // completes.
                                messageFromServer.setExtra(fromUsername + "/" + messageFromServer.getMsgId());
                            }

                            Logger.debug(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + "isNotification=" + unread);
                            messageFromServer.setUnread(unread);
                            storeMessage(messageFromServer, unread);

                            MsgNotification msgNotification = new MsgNotification();
                            ZangiContact contactForJid = null;
                            String displayName = null;

                            // Senders with this fixed prefix get a fixed display name instead of
                            // their username.
                            if (messageFromServer.getFrom().startsWith("wizzy")) {
                                displayName = "Messenger";
                            } else {
                                displayName = PhoneNumberUtils.extractUsername(messageFromServer.getFrom());
                            }

                            if (contactStore != null) {
                                contactForJid = contactStore.getContactByNumber(displayName);
                            }

                            msgNotification.setJid(messageFromServer.getFrom());

                            // A display name that does not parse as a number is shown as is; a
                            // numeric one is replaced by the matching contact's name when there is
                            // one.
                            if (StringUtils.parseLong(displayName, -1L) == -1L) {
                                msgNotification.setName(displayName);
                            } else {
                                msgNotification.setName(contactForJid == null ? displayName : contactForJid.getName());
                            }

                            msgNotification.setNumber(displayName);
                            msgNotification.setText(messageFromServer.getMsg());

                            // Notification text depends on the type ordinal: types 1 to 5 get
                            // fixed strings, and any other type shows the message body.
                            if (messageFromServer.getMsgTypeOrdinal() == 3) {
                                msgNotification.setText(context.getString(R.string.send_location_message));
                            } else if (messageFromServer.getMsgTypeOrdinal() == 1) {
                                msgNotification.setText(context.getString(R.string.send_image_message));
                            } else if (messageFromServer.getMsgTypeOrdinal() == 2) {
                                msgNotification.setText(context.getString(R.string.send_video_message));
                            } else if (messageFromServer.getMsgTypeOrdinal() == 4) {
                                msgNotification.setText(context.getString(R.string.send_audio_message));
                            } else if (messageFromServer.getMsgTypeOrdinal() == 5) {
                                msgNotification.setText(context.getString(R.string.send_sticker));
                            } else {
                                msgNotification.setText(messageFromServer.getMsg());
                            }

                            // Location messages are saved in the background first, so receivers of
                            // the broadcast find the saved data.
                            if (messageFromServer.getMsgTypeOrdinal() == 3) {
                                final ZangiMessage finalMessage = messageFromServer;
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        messageStore.saveLocationMessage(finalMessage);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        Intent intent = new Intent("com.zalrebex.wizzy.XMPP_MESSAGES_RECEIVED");
                                        intent.putExtra("message", finalMessage);
                                        intent.putExtra("jid", finalMessage.getFrom());
                                        intent.putExtra("username", PhoneNumberUtils.extractUsername(finalMessage.getFrom()));
                                        intent.putExtra("time", finalMessage.getTime());
                                        context.sendBroadcast(intent);
                                    }

                                }.execute();
                            } else if (messageFromServer.isFileMessage()) {
                                // The incoming file is copied into a ZangiMessageFile so it can be
                                // downloaded. Its preview thumbnail is built from the Base64 data
                                // the sender put in msgInfo, except for voice messages.
                                ZangiMessageFile messageFile = new ZangiMessageFile();
                                messageFile.setFrom(messageFromServer.getFrom());
                                messageFile.setTo(messageFromServer.getTo());
                                messageFile.setMsgId(messageFromServer.getMsgId());
                                messageFile.setChat(messageFromServer.getChat());
                                messageFile.setIncoming(messageFromServer.isIncoming());
                                messageFile.setTime(messageFromServer.getTime());
                                messageFile.setMsg(messageFromServer.getMsg());
                                messageFile.setMsgTypeByInt(messageFromServer.getMsgTypeOrdinal());
                                messageFile.setMsgInfo(messageFromServer.getMsgInfo());
                                messageFile.setFileSize(messageFromServer.getFileSize());
                                messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);
                                messageFile.setUnread(messageFromServer.isUnread());
                                messageFile.setExtra(messageFromServer.getExtra());

                                if (messageFile.getMsgType() != MessageType.VOICE) {
                                    messageFile.createThumbnailFromBase64(messageFromServer.getMsgInfo());
                                }
                                messageStore.updateMessage(messageFile);

                                Intent intent = new Intent("com.zalrebex.wizzy.XMPP_MESSAGES_RECEIVED");
                                intent.putExtra("message", messageFile);
                                intent.putExtra("jid", messageFile.getFrom());
                                intent.putExtra("username", PhoneNumberUtils.extractUsername(messageFile.getFrom()));
                                intent.putExtra("time", messageFile.getTime());
                                context.sendBroadcast(intent);

                                Logger.debug(TAG, "!!!!!Network type" + EngineManager.getInstance().getSignalingService().getNetworkType());
                                // Videos are not downloaded automatically without network or when too large
                                if (messageFile.getMsgType().equals(MessageType.VIDEO) && (EngineManager.getInstance().getSignalingService().getNetworkType() == 0 || messageFile.getFileSize() > 20000000L))
                                {
                                    handleDownloadFailure(messageFile);
                                    Logger.error(TAG, "!!!!!Fail to download file");
                                } else {
                                    downloadFile(messageFile);
                                }
                            } else {
                                Intent intent = new Intent("com.zalrebex.wizzy.XMPP_MESSAGES_RECEIVED");
                                intent.putExtra("message", messageFromServer);
                                intent.putExtra("jid", messageFromServer.getFrom());
                                intent.putExtra("username", PhoneNumberUtils.extractUsername(messageFromServer.getFrom()));
                                intent.putExtra("time", messageFromServer.getTime());
                                context.sendBroadcast(intent);
                            }

                            // The unread notification and badge update fire only for a new, unread
                            // message.
                            if (unread && !serverReceived) {
                                Intent intent = new Intent("com.zalrebex.wizzy.XMPP_NOTIFICATION_UNREAD_MSG");
                                intent.putExtra(AppConstants.KEY_MSG_NOTIFICATION, msgNotification);
                                intent.putExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE_SERIALIZABLE", messageFromServer.getMsgId());
                                context.sendBroadcast(intent);
                                context.sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sends a seen notice for one message and starts the seen resender for it. The result is true
     * only when the wrapper returns a positive value, and false if the notice cannot be
     * serialized.
     */
    public boolean sendSeen(String jid, String msgId) {
        MessageSeen msgSeen = new MessageSeen();
        msgSeen.setFrom(jid);
        msgSeen.setMsgId(msgId);
        String message;
        try {
            message = jsonMapper.writeValueAsString(msgSeen);
        } catch (Exception e) {
            Logger.exception(TAG, e.getMessage(), e);
            return false;
        }
        int result = ZangiWrapper.sendMessageSeen(message);
        startSeenResender(jid, msgId);
        return result > 0;
    }

    /**
     * Keeps resending the seen notice for msgId while that message stays unseen and not
     * seen-delivered. While a resender runs, later calls return without starting another, so only
     * the first call's msgId is followed.
     */
    public void startSeenResender(final String jid, final String msgId) {
        if (!messageStore.getUnseenMessages(jid).isEmpty() && !seenResending) {
            seenResending = true;
            // Wait intervals between resend attempts; the last one repeats
            final List<Integer> seenResendingTime = new ArrayList<Integer>();

            seenResendingTime.add(1000);
            seenResendingTime.add(3000);
            seenResendingTime.add(5000);
            seenResendingTime.add(10000);
            new Thread("Seen Resender Thread") {
                @Override
                public void run() {
                    setPriority(Thread.MIN_PRIORITY);
                    int step = 0;
                    Logger.debug(TAG, "!!!!!Seen resending " + seenResending);
                    while (seenResending && running) {
                        try {
                            synchronized (this) {
                                // At the last step a backgrounded app waits backgroundWaitMs,
                                // 60000 ms by default, instead of 10000 ms.
                                if (ZangiApplication.isAppInBackground() && step == 3) {
                                    this.wait(backgroundWaitMs);
                                } else {
                                    this.wait(seenResendingTime.get(step));
                                }
                            }
                            // step stops at 3, so the waits run 1000, 3000, 5000, then 10000 ms
                            // repeatedly (background: 60000).
                            if (seenResending && step < 3) {

                                step++;
                            }

                            List<ZangiMessage> messages = messageStore.getUnseenMessages(jid);
                            ZangiMessage lastMsg = null;
                            for (ZangiMessage message : messages) {
                                if (message.getMsgId().equals(msgId)) {
                                    lastMsg = message;
                                }
                            }
                            // Resending ends once the message drops out of the unseen list or is
                            // flagged seen-delivered by saveSeenStatus.
                            if (lastMsg == null) {
                                seenResending = false;
                            } else {
                                if (lastMsg.isSeenDelivered()) {
                                    seenResending = false;
                                    continue;
                                }
                                MessageSeen mSeen = new MessageSeen();
                                mSeen.setFrom(jid);
                                mSeen.setMsgId(lastMsg.getMsgId());
                                String message = "";

                                try {
                                    message = jsonMapper.writeValueAsString(mSeen);
                                } catch (Exception e) {
                                    Logger.exception(TAG, e.getMessage(), e);
                                    // If the notice cannot be serialized, the loop ends and the
                                    // flag is cleared below.
                                    break;
                                }

                                Logger.debug(TAG, "!!!!!Seen resending time" + String.valueOf(seenResendingTime.get(step)));
                                ZangiWrapper.sendMessageSeen(message);
                            }
                        } catch (Exception e) {
                            Logger.exception(TAG, e.getMessage(), e);
                        }
                    }
                    // Clearing the flag lets a later call start a new resender thread.
                    seenResending = false;
                }
            }.start();
        }
    }

    /**
     * Asks the server about the status of each undelivered message on the same growing schedule as
     * the seen resender. The status replies, handled in onMessageEvent, cause a resend when the
     * server does not know a message; the loop ends when nothing is undelivered.
     */
    public void startMessageResender() {
        final String user = getLocalUsername();
        final List<ZangiMessage> messages = messageStore.getUndeliveredMessages(user);
        Logger.debug(TAG, "!!!!!Is resending check count " + messages.size());
        if (!messages.isEmpty() && !messageResending) {
            messageResending = true;
            // Wait intervals between status checks; the last one repeats
            final List<Integer> resendingTime = new ArrayList<Integer>();

            resendingTime.add(1000);
            resendingTime.add(3000);
            resendingTime.add(5000);
            resendingTime.add(10000);
            new Thread("Message Resender Thread") {
                @Override
                public void run() {
                    setPriority(Thread.MIN_PRIORITY);
                    int step = 0;
                    Logger.debug(TAG, "!!!!!Is resending " + messageResending);
                    while (messageResending && running) {
                        try {
                            Logger.debug(TAG, "!!!!!resending time" + String.valueOf(resendingTime.get(step)));
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && step == 3) {
                                    this.wait(backgroundWaitMs);
                                } else {
                                    this.wait(resendingTime.get(step));
                                }
                            }
                            if (messageResending && step < 3) {
                                step++;
                            }
                            List<ZangiMessage> messages = messageStore.getUndeliveredMessages(user);
                            for (ZangiMessage m : messages) {
                                Logger.debug(TAG, "!!!!!Check status for message " + m.toJson());
                                ZangiWrapper.checkMessageStatus(m.getMsgId());
                            }
                            // Re-read every pass, so the loop stops as soon as delivery events
                            // have marked every message delivered.
                            messageResending = !messages.isEmpty();
                            if (!messageResending) {
                                Logger.debug(TAG, "!!!!!resending no undelivered items");
                            }
                        } catch (Exception e) {
                            Logger.exception(TAG, e.getMessage(), e);
                        }
                    }
                    messageResending = false;
                }
            }.start();
        }
    }

    /**
     * Type-5 message whose content is in the info string rather than the body; it is saved and
     * announced but not sent here.
     */
    @Override
    public ZangiMessage createStickerMessage(String to, String info, boolean isGroup) {

        ZangiMessage msg = new ZangiMessage();
        msg.setTo(to);
        msg.setChat(to);
        msg.setFrom(getLocalUsername());
        msg.setMsgInfo(info);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsgTypeByInt(5);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        saveOutgoingMessage(msg);
        broadcastMessageSend(msg);

        return msg;
    }

    /**
     * Sends typing state for the open chat in the background. A start is always attempted, while a
     * stop goes out only after a start was sent, e.g. true, false, false sends two signals;
     * nothing is sent when no chat is open or SHOW_TYPING is off.
     */
    @Override
    public void sendTyping(final boolean typing) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (typing || typingSent) {
                    Logger.debug(TAG, "Send typing to " + getCurrentJid() + typing);
                    if (getCurrentJid() != null && messageStore.getBooleanSetting("SHOW_TYPING", true)) {
                        // Updated before sending, so a repeated stop is suppressed even if this
                        // send fails.
                        typingSent = typing;
                        String jid = null;
                        try {
                            jid = jsonMapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid()));
                        } catch (Exception e) {
                            Logger.exception(TAG, e.getMessage(), e);
                        }

                        ZangiWrapper.sendTyping(jid, typing);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Acknowledges an incoming message using its confirm JSON; failures are only logged.
     */
    public void sendDeliveryReceipt(ZangiMessage message) {
        try {
            Logger.debug(TAG, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());
        } catch (Exception e) {
            Logger.exception(TAG, e.getMessage(), e);
        }
    }

    /**
     * Marks the message not sent before starting, so start marks it failed if a restart interrupts
     * the download.
     */
    @Override
    public void downloadFile(ZangiMessageFile messageFile) {
        Logger.debug(TAG, "Start downloading " + messageFile.getMsgId());
        messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);
        messageStore.updateMessage(messageFile);
        startDownload(messageFile);
    }

    /**
     * Marks the message not sent and runs FileUploader on a low-priority thread, so compression
     * and bucket checks stay off the caller's thread.
     */
    @Override
    public void uploadFile(ZangiMessageFile messageFile) {
        Logger.debug(TAG, "Start uploading " + messageFile.getMsgId());
        messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);
        messageStore.updateMessage(messageFile);
        FileUploader uploader = new FileUploader(messageFile);
        Thread thread = new Thread(uploader, "FileUploadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Requests status for several users in one call; a null or empty list sends nothing.
     */
    @Override
    public void requestUsersStatus(final ArrayList<String> usersJid) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (usersJid != null && !usersJid.isEmpty()) {
                    try {
                        ZangiWrapper.requestUsersStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatuses(usersJid)));
                    } catch (Exception e) {
                        Logger.exception(TAG, e.getMessage(), e);
                    }
                }
                return null;
            }

        }.execute();
    }

    @Override
    public void setChatVisible(boolean chatVisible) {
        this.chatVisible = chatVisible;
    }

    /**
     * Cancels every transfer, upload or download, whose record has this msgId.
     */
    @Override
    public void cancelTransfersFor(String msgId) {
        synchronized (transfers) {
            for (int i = 0; i < transfers.size(); i++) {
                if (transfers.get(i).getMsgId().equals(msgId)) {
                    transferUtility.cancel(transfers.get(i).getId());
                }
            }
        }
    }

    /**
     * Prepares and uploads a type-4 file. Size comes from the temp path, the original path is kept
     * in extra, and the remote path is sender + "/" + msgId. A message not yet stored is saved
     * with the current time, otherwise it is updated; the broadcasts then go out and the upload
     * starts.
     */
    @Override
    public void sendAudioFile(ZangiMessageFile messageFile) {
        messageFile.setFrom(getLocalUsername());
        try {
            String filePath = messageFile.getFilePath();

            if (messageFile.getMsgTypeOrdinal() == 4) {
                MediaUtils.createDirectories();
                MediaUtils.prepareFile(messageFile.getMsgId() + messageFile.getFileName(), true);
            }
            File file = new File(messageFile.getTmpFilePath());
            messageFile.setFileSize(file.length());
            messageFile.setExtra(filePath);

            messageFile.setFileRemotePath(messageFile.getFrom() + "/" + messageFile.getMsgId());
            messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);

            if (messageStore.getMessage(messageFile.getMsgId()) == null) {
                messageFile.setTime(System.currentTimeMillis());
                saveOutgoingMessage((ZangiMessage) messageFile);
            } else {
                messageStore.updateMessage(messageFile);
            }

            broadcastMessageSend((ZangiMessage) messageFile);
            broadcastMessagesUpdate(messageFile);
            uploadFile(messageFile);

        } catch (Exception e) {
            handleDownloadFailure(messageFile);
            Logger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }

    }

    /**
     * Prepares and uploads a media file. Images (type 1) are rescaled to 1024 into the temp copy.
     * A JPEG thumbnail at quality 30 is put in msgInfo as Base64 so the receiver can show a
     * preview before downloading. Saving, broadcasting and uploading then follow as for audio.
     */
    @Override
    public void sendFile(ZangiMessageFile messageFile) {

        messageFile.setFrom(getLocalUsername());
        try {
            String filePath = messageFile.getFilePath();

            if (messageFile.getMsgTypeOrdinal() == 1) {
                MediaUtils.createDirectories();
                Bitmap bitmap = MediaUtils.decodeScaledBitmap(filePath, 1024);
                MediaUtils.saveBitmap(bitmap, messageFile.getMsgId() + messageFile.getFileName(), true);
            }
            File file = new File(messageFile.getTmpFilePath());
            messageFile.setFileSize(file.length());
            messageFile.setExtra(filePath);

            messageFile.setFileRemotePath(messageFile.getFrom() + "/" + messageFile.getMsgId());

            Bitmap bitmap = messageFile.getThumbnail(context);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
            // The thumbnail bitmap is recycled right after compression, so it must not be used
            // again.
            bitmap.recycle();
            messageFile.setMsgInfo(Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));

            messageFile.setMsg(messageFile.getFileDescription());
            messageFile.setStatus(ZangiMessage.STATUS_NOT_SENT);

            if (messageStore.getMessage(messageFile.getMsgId()) == null) {
                messageFile.setTime(System.currentTimeMillis());
                saveOutgoingMessage((ZangiMessage) messageFile);
            } else {
                messageStore.updateMessage(messageFile);
            }

            broadcastMessageSend((ZangiMessage) messageFile);
            broadcastMessagesUpdate(messageFile);
            uploadFile(messageFile);

        } catch (Exception e) {
            handleDownloadFailure(messageFile);
            Logger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Only clears running; resender threads notice it after their current wait, and transfers
     * already under way are not cancelled.
     */
    @Override
    public synchronized boolean stop() {
        if (running) {
            Logger.debug(TAG, "MessagingService stopping");
            running = false;
        }
        return true;
    }

    @Override
    public boolean start() {
        // Set before startMessageResender, since the resender loop exits immediately while running
        // is false.
        running = true;
        context.sendBroadcast(new Intent("com.zalrebex.wizzy.Login"));
        startMessageResender();
        Logger.debug(TAG, "Messaging Service started");

        List<ZangiMessage> messages = messageStore.getAllMessages();

        // File transfers interrupted by a previous stop are marked as failed
        for (ZangiMessage message : messages) {
            // E.g. a file message left in STATUS_NOT_SENT or STATUS_COMPRESS is set to failed and
            // broadcast so the UI stops showing it as in progress.
            if (message.isFileMessage()
                    && (message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT || message.getMsgStatus() == ZangiMessage.STATUS_COMPRESS)) {
                Logger.error(TAG, "!!!!!Fail to download file start");
                handleDownloadFailure((ZangiMessageFile) message);
            }
        }
        return true;
    }

    @Override
    public String getCurrentJid() {
        return currentJid;
    }

    @Override
    public void setCurrentJid(String jid) {
        Logger.debug(TAG, "!!!!!Set Current JID=" + jid);
        currentJid = jid;
    }

    @Override
    public ChatSession getCurrentChat() {
        return currentChat;
    }

    /**
     * Taken from the chat session, so it can differ from currentJid when setCurrentJid has been
     * called on its own.
     */
    public String getCurrentChatJid() {
        return currentChat == null ? null : currentChat.getJid();
    }

    /**
     * Publishes whether others may see this user online. The message-store setting is used first,
     * falling back to preferences and then true; a serialization failure sends null.
     */
    @Override
    public void sendOwnOnlineStatus() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String onlineStatus = null;
                try {
                    onlineStatus = jsonMapper.writeValueAsString(new OnlineStatus(messageStore.getBooleanSetting("SHOW_ONLINE_STATUS", preferences.getBoolean("SHOW_ONLINE_STATUS", true))));
                } catch (Exception e) {
                    Logger.exception(TAG, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(onlineStatus);
                return null;
            }
        }.execute();
    }

    /**
     * Sends seen notices for a chat's unseen messages in the background. It returns early when
     * seen is disabled, when checkVisible is set and the chat is visible, or when the jid is null;
     * a jid without '@' gets the chat domain appended.
     */
    @Override
    public void markChatSeen(final String jidSeen, final boolean checkVisible, final boolean onlyLast) {
        if (!messageStore.getBooleanSetting("SHOW_SEEN", true) || (checkVisible && chatVisible) || jidSeen == null) {
            return;
        }

        String jid = jidSeen;

        if (!jid.contains("@")) {
            jid += "@msg.chat.example";
        }

        final String finalJid = jid;
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... p) {

                String jid = p[0];

                List<ZangiMessage> messages = messageStore.getUnseenMessages(jid);
                // onlyLast sends a notice just for the newest unseen message; otherwise each
                // message gets one, though only the first call can start a seen resender.
                if (onlyLast) {

                    if (messages.size() > 0) {
                        ZangiMessage msg = messages.get(messages.size() - 1);
                        sendSeen(msg.getFrom(), msg.getMsgId());

                    }
                } else {
                    for (ZangiMessage msg : messages) {
                        sendSeen(msg.getFrom(), msg.getMsgId());
                    }
                }

                return null;
            }
        }.execute(new String[]{finalJid});

    }

}
