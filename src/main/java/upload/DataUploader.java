/*
 * Sends a DataStore's pending user records and track messages to the capture server over HTTP,
 * relative to one EnvironmentState. upload picks the record that matches the state's environment
 * and user. It sends that record's user data through uploadUserData and its messages through
 * uploadSessions, then does the same for every other record and deletes each of those afterwards.
 * Each step returns a pair of (no request got a status other than 200 or 400, some data got a 400
 * and was dropped), and the first failing pair ends the run with everything left for a later
 * retry. A 400 on the current user or session is remembered in lastUserId or lastSessionId so
 * later runs skip it, requestSent decides the final log line, and Factory hands out one cached
 * instance.
 */
package upload;

import com.google.protobuf.Timestamp;

import io.heap.core.common.proto.EnvironmentStateProtos;
import io.heap.core.common.proto.IdentifyProtos;
import io.heap.core.common.proto.TrackProtos;
import io.heap.core.common.proto.UserPropertiesProtos;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import contextinfo.ContextInfoProvider;

import storage.DataStore;
import storage.Uploader;

import device.context.MessageConverter;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import logging.Logger;

import model.PendingData;

import network.HttpSender;

public final class DataUploader
implements Uploader {
    public static final Companion Companion = new Companion(null);
    // Current user whose properties were rejected by the server; it is not uploaded again.
    public String lastUserId;
    // Current session whose messages were rejected by the server; it is not uploaded again.
    public String lastSessionId;
    /**
     * Set after every HTTP send and cleared at the start of upload, so upload can tell a run that
     * sent something from one that found nothing.
     */
    public boolean requestSent;
    /**
     * Supplies the application, device and library descriptions attached to user-property and
     * identify messages.
     */
    public final ContextInfoProvider infoBuilder;
    /**
     * Every endpoint path starts with '/', so URI.resolve drops any path in this base and keeps
     * only its scheme and authority.
     */
    public final URI baseUri;

    public DataUploader(ContextInfoProvider infoBuilder, URI baseUri) {
        this.infoBuilder = infoBuilder;
        this.baseUri = baseUri;
    }

    @Override
    public boolean upload(DataStore dataStore, EnvironmentStateProtos.EnvironmentState environmentState) {
        // Reset here so the closing log line reflects only requests made during this run.
        this.requestSent = false;
        // The same iterable is walked twice: first to find the current record, then to collect the
        // rest.
        Iterable<PendingData> iterable = dataStore.getPendingData();
        PendingData newUploadPendingData = null;
        // Only the first record matching both the state's environment and its user is taken as
        // current.
        for (PendingData pendingData : iterable) {
            if (Objects.equals(pendingData.getEnvironmentId(), environmentState.getEnvId()) && Objects.equals(pendingData.getUserId(), environmentState.getUserId())) {
                newUploadPendingData = pendingData;
                break;
            }
        }
        // Ends up true if any step reports discarded data, which selects the "invalid data" log
        // line.
        boolean discardedData;
        // The current user is uploaded first.
        if (newUploadPendingData != null && !Objects.equals(newUploadPendingData.getUserId(), this.lastUserId)) {
            // When lastUserId matches, this branch is skipped and the record is also left out of
            // the loop below, so a rejected current user is neither uploaded nor deleted.
            Pair<Boolean, Boolean> pair = this.uploadUserData(dataStore, environmentState, newUploadPendingData);
            discardedData = pair.getSecond().booleanValue();
            if (!pair.getFirst().booleanValue()) {
                Logger.warn("A server issue was encountered while uploading. Heap will try again later.");
                return false;
            }
            // Sessions are still sent when user data came back discarded; only the first element
            // of the pair stops the run.
            Pair<Boolean, Boolean> pair2 = this.uploadSessions(dataStore, environmentState, newUploadPendingData);
            if (pair2.getSecond().booleanValue()) {
                discardedData = true;
            }
            if (!pair2.getFirst().booleanValue()) {
                Logger.warn("A server issue was encountered while uploading. Heap will try again later.");
                return false;
            }
        } else {
            discardedData = false;
        }
        // Collects every record that is not the current one; when no current record was found,
        // each record with a non-null user id lands here.
        ArrayList<PendingData> collection = new ArrayList<>();
        for (PendingData it : iterable) {
            if (!(Objects.equals(it.getUserId(), newUploadPendingData != null ? newUploadPendingData.getUserId() : null) && Objects.equals(it.getEnvironmentId(), newUploadPendingData.getEnvironmentId()))) {
                collection.add(it);
            }
        }
        // A failure returns before deleteUser, so that record stays whole in the store for the
        // next run.
        for (PendingData pendingData : collection) {
            Pair<Boolean, Boolean> pair = this.uploadUserData(dataStore, environmentState, pendingData);
            if (pair.getSecond().booleanValue()) {
                discardedData = true;
            }
            if (!pair.getFirst().booleanValue()) {
                Logger.warn("A server issue was encountered while uploading. Heap will try again later.");
                return false;
            }
            Pair<Boolean, Boolean> pair2 = this.uploadSessions(dataStore, environmentState, pendingData);
            if (pair2.getSecond().booleanValue()) {
                discardedData = true;
            }
            if (!pair2.getFirst().booleanValue()) {
                Logger.warn("A server issue was encountered while uploading. Heap will try again later.");
                return false;
            }
            // Reached only after both steps succeeded; upload never deletes the current user's
            // record.
            dataStore.deleteUser(pendingData.getEnvironmentId(), pendingData.getUserId());
        }
        // Discarded data takes precedence in the message; when no request was sent at all, only a
        // debug line is written.
        if (discardedData) {
            Logger.info("All pending data has been uploaded. Some invalid data has been discarded.");
        } else if (this.requestSent) {
            Logger.info("All pending data has been uploaded.");
        } else {
            Logger.debug("Uploader completed operation with no data.");
        }
        // True even when data was discarded; false comes back only for a status other than 200 or
        // 400.
        return true;
    }

    /*
     * Returns (requests succeeded, invalid data was discarded).
     */
    public final Pair<Boolean, Boolean> uploadTrackMessages(DataStore dataStore, PendingData pendingData, String sessionId, boolean isCurrentSession) {
        // The try block lets checked exceptions, such as the MalformedURLException toURL can
        // throw, escape unchecked through sneakyThrow.
        try {
            boolean discardedData;
            while (true) {
                // Fetches at most 100 messages, each paired with its store id; the loop repeats
                // until this returns empty, so progress relies on deleteSentMessages removing each
                // sent batch before the next fetch.
                List<Pair<Long, TrackProtos.Message>> messages = dataStore.getPendingMessages(pendingData.getEnvironmentId(), pendingData.getUserId(), sessionId, 100);
                // Starts true so that leaving by the 400 break reports discarded data; only the
                // empty-list exit sets it back to false.
                discardedData = true;
                if (messages.isEmpty()) {
                    discardedData = false;
                    break;
                }
                TrackProtos.MessageBatch.Builder builder = TrackProtos.MessageBatch.newBuilder();
                // collectionSizeOrDefault presizes the list to the message count, as messages is a
                // collection.
                Collection<TrackProtos.Message> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(messages, 10));
                for (Pair<Long, TrackProtos.Message> message : messages) {
                    collection.add(message.getSecond());
                }
                TrackProtos.MessageBatch messageBatch = builder.addAllMessages(collection).build();
                URL url = this.baseUri.resolve("/api/capture/v2/track").toURL();
                int status = HttpSender.INSTANCE.send(url, messageBatch, HttpSender.RequestInfo.Companion.from(pendingData));
                this.requestSent = true;
                // On 200 the batch's ids are deleted and the next batch is fetched; any status
                // other than 200 or 400 fails at once without deleting anything.
                if (status != 400) {
                    if (status != 200) {
                        return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
                    }
                    ArrayList<Long> sentIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(messages, 10));
                    for (Pair<Long, TrackProtos.Message> message : messages) {
                        sentIds.add(message.getFirst().longValue());
                    }
                    dataStore.deleteSentMessages(sentIds);
                    continue;
                }
                // On 400 the current session is only recorded in lastSessionId and stays in the
                // store, while any other session falls through to the deletion below, unsent
                // messages included.
                if (isCurrentSession) {
                    this.lastSessionId = sessionId;
                    return TuplesKt.to(Boolean.TRUE, Boolean.TRUE);
                }
                break;
            }
            // Non-current sessions are deleted once drained or rejected, whereas the current
            // session is never deleted here.
            if (!isCurrentSession) {
                dataStore.deleteSession(pendingData.getEnvironmentId(), pendingData.getUserId(), sessionId);
            }
            return TuplesKt.to(Boolean.TRUE, discardedData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /*
     * Uploads the current session first, then the others.
     * Returns (requests succeeded, invalid data was discarded).
     */
    public final Pair<Boolean, Boolean> uploadSessions(DataStore dataStore, EnvironmentStateProtos.EnvironmentState environmentState, PendingData pendingData) {
        // Only the first pending session id equal to the active session's id counts as current.
        String currentSessionId = null;
        for (String sessionId : pendingData.getSessionIds()) {
            TrackProtos.SessionInfo sessionInfo = environmentState.getActiveSession();
            if (Objects.equals(sessionId, sessionInfo != null ? sessionInfo.getId() : null)) {
                currentSessionId = sessionId;
                break;
            }
        }
        boolean discardedData;
        // A current session already rejected in an earlier run is skipped here and is also
        // excluded from the loop below, so it is not sent again.
        if (currentSessionId != null && !Objects.equals(currentSessionId, this.lastSessionId)) {
            Pair<Boolean, Boolean> pair = this.uploadTrackMessages(dataStore, pendingData, currentSessionId, true);
            discardedData = pair.getSecond().booleanValue();
            if (!pair.getFirst().booleanValue()) {
                return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
            }
        } else {
            discardedData = false;
        }
        // Every session except the active one, whether or not the active one was uploaded above.
        ArrayList<String> otherSessionIds = new ArrayList<>();
        for (String sessionId : pendingData.getSessionIds()) {
            TrackProtos.SessionInfo sessionInfo = environmentState.getActiveSession();
            if (!Objects.equals(sessionId, sessionInfo != null ? sessionInfo.getId() : null)) {
                otherSessionIds.add(sessionId);
            }
        }
        // Stops at the first failing session; sessions already drained and deleted stay deleted.
        for (String sessionId : otherSessionIds) {
            Pair<Boolean, Boolean> pair = this.uploadTrackMessages(dataStore, pendingData, sessionId, false);
            if (pair.getSecond().booleanValue()) {
                discardedData = true;
            }
            if (!pair.getFirst().booleanValue()) {
                return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
            }
        }
        return TuplesKt.to(Boolean.TRUE, discardedData);
    }

    /*
     * Uploads the initial user, the identity and the pending user properties.
     * Returns (requests succeeded, invalid data was discarded).
     */
    public final Pair<Boolean, Boolean> uploadUserData(DataStore dataStore, EnvironmentStateProtos.EnvironmentState environmentState, PendingData pendingData) {
        try {
            // Current means both user and environment match the state; this decides whether a
            // rejected initial user is deleted or only remembered.
            boolean isCurrentUser = Objects.equals(environmentState.getUserId(), pendingData.getUserId()) && Objects.equals(environmentState.getEnvId(), pendingData.getEnvironmentId());
            boolean discardedData = false;
            // The initial user is registered with an empty property map before any identity or
            // properties are sent.
            if (pendingData.isInitialUserPending()) {
                UserPropertiesProtos.UserProperties userPropertiesMessage = UserPropertiesProtos.UserProperties.newBuilder().setEnvId(pendingData.getEnvironmentId())
                        .setUserId(pendingData.getUserId()).putAllProperties(MapsKt.emptyMap()).setApplication(this.infoBuilder.getApplicationInfo()).setDevice(this.infoBuilder.getDeviceInfo()).setLibrary(this.infoBuilder.getLibraryInfo()).build();
                URL url = this.baseUri.resolve("/api/capture/v2/add_user_properties").toURL();
                int status = HttpSender.INSTANCE.send(url, userPropertiesMessage, HttpSender.RequestInfo.Companion.from(pendingData));
                this.requestSent = true;
                // A 400 here returns at once and skips identity and properties; a non-current user
                // is deleted from the store, while the current one goes into lastUserId so upload
                // skips it afterwards.
                if (status == 400) {
                    if (!isCurrentUser) {
                        dataStore.deleteUser(pendingData.getEnvironmentId(), pendingData.getUserId());
                    } else {
                        this.lastUserId = pendingData.getUserId();
                    }
                    return TuplesKt.to(Boolean.TRUE, Boolean.TRUE);
                }
                if (status != 200) {
                    return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
                }
                // Marked only after a 200, so a failed send is repeated on the next run.
                dataStore.setHasSentInitialUser(pendingData.getEnvironmentId(), pendingData.getUserId());
            }
            if (pendingData.isIdentityPending()) {
                IdentifyProtos.UserIdentification.Builder builder = IdentifyProtos.UserIdentification.newBuilder().setEnvId(pendingData.getEnvironmentId()).setUserId(pendingData.getUserId())
                        .setIdentity(pendingData.getIdentity());
                Timestamp.Builder timestampBuilder = Timestamp.newBuilder();
                // The identify message is stamped with the current time at sending, via
                // MessageConverter.withCurrentTime.
                IdentifyProtos.UserIdentification userIdentityMessage = builder.setTime(MessageConverter.withCurrentTime(timestampBuilder)).setLibrary(this.infoBuilder.getLibraryInfo()).build();
                URL url = this.baseUri.resolve("/api/capture/v2/identify").toURL();
                int status = HttpSender.INSTANCE.send(url, userIdentityMessage, HttpSender.RequestInfo.Companion.from(pendingData));
                this.requestSent = true;
                // Unlike the initial user, a 400 on identity or properties counts as handled: the
                // item is marked sent, the pair is flagged as discarded, and the method carries
                // on.
                if (status != 200 && status != 400) {
                    return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
                }
                if (status == 400) {
                    discardedData = true;
                }
                dataStore.setHasSentIdentity(pendingData.getEnvironmentId(), pendingData.getUserId());
            }
            if (!pendingData.getPendingProperties().isEmpty()) {
                UserPropertiesProtos.UserProperties userPropertiesMessage = UserPropertiesProtos.UserProperties.newBuilder().setEnvId(pendingData.getEnvironmentId())
                        .setUserId(pendingData.getUserId()).putAllProperties(MessageConverter.toPropertyMap(pendingData.getPendingProperties())).setApplication(this.infoBuilder.getApplicationInfo()).setDevice(this.infoBuilder.getDeviceInfo()).setLibrary(this.infoBuilder.getLibraryInfo()).build();
                URL url = this.baseUri.resolve("/api/capture/v2/add_user_properties").toURL();
                int status = HttpSender.INSTANCE.send(url, userPropertiesMessage, HttpSender.RequestInfo.Companion.from(pendingData));
                this.requestSent = true;
                if (status != 200 && status != 400) {
                    return TuplesKt.to(Boolean.FALSE, Boolean.FALSE);
                }
                if (status == 400) {
                    discardedData = true;
                }
                // Every pending property is marked sent by key and value, whether the server
                // answered 200 or 400.
                for (Map.Entry<String, String> entry : pendingData.getPendingProperties().entrySet()) {
                    dataStore.setHasSentUserProperty(pendingData.getEnvironmentId(), pendingData.getUserId(), entry.getKey(), entry.getValue());
                }
            }
            return TuplesKt.to(Boolean.TRUE, discardedData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does nothing and any Throwable, checked or not, is
        // thrown unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Empty holder; the DefaultConstructorMarker overload only delegates to the no-argument
     * constructor.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Caches the first DataUploader it builds, and later build calls return that same instance and
     * ignore their arguments, so its lastUserId, lastSessionId and requestSent are shared by all
     * callers.
     */
    public static final class Factory
    implements Uploader.Factory {
        public DataUploader instance;

        @Override
        public Uploader build(ContextInfoProvider infoBuilder, URI baseUri) {
            if (this.instance == null) {
                this.instance = new DataUploader(infoBuilder, baseUri);
            }
            return this.instance;
        }
    }
}
