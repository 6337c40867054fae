/*
 * Keeps one mutable State for the SDK and changes it only through mutator functions passed to
 * applyMutation. applyMutation runs the mutator on the live state and takes a copy. When that
 * copy's environment is non-empty and differs from the cached entry, it is written to the
 * environmentStates map and to the StateStoreService. Each mutator returns a StateChanges that
 * records which side effects occurred, such as a new session, a new user, a version change, or
 * recording started or stopped. The shared StateUpdater rebuilds the environment and the two
 * pageview records through protobuf builders in mutateEnvironment. Session timing follows one
 * rule: a session is replaced once its expiration date is earlier than the event time, and
 * extending it sets the expiration to five minutes past that time.
 */
package app.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import device.context.IdProvider;
import device.context.MessageConverter;

import features.FeatureFlags;

import io.heap.core.Options;
import io.heap.core.common.proto.CommonProtos.ApplicationInfo;
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState;
import io.heap.core.common.proto.TrackProtos.PageviewInfo;
import io.heap.core.common.proto.TrackProtos.SessionInfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import logging.Logger;

import model.State;
import model.StateChanges;
import model.StateTransition;

import org.jetbrains.annotations.NotNull;

import contextinfo.ContextInfoProvider;

import storage.StateStoreService;

/**
 * Processes model changes (state) and their side effects.
 */
public final class SessionManager {

    /**
     * The live state that every mutator edits in place; callers only ever receive copies, from
     * getState and inside each StateTransition.
     */
    private final State state;
    /**
     * Cache of the last persisted EnvironmentState for each environment id; applyMutation writes
     * to it and getEnvironmentState reads it before falling back to stateStore.
     */
    public final Map<String, EnvironmentState> environmentStates;
    /**
     * Persistence for environment states; applyMutation saves to it and getEnvironmentState loads
     * from it on a cache miss.
     */
    public final StateStoreService stateStore;
    /**
     * Supplies the ApplicationInfo that StartSessionMutator records as the last observed version;
     * inner mutators reach it through getInfoBuilder.
     */
    public final ContextInfoProvider infoBuilder;
    /**
     * StateUpdater has no fields, so this one static instance serves every manager and every
     * mutator.
     */
    public static final StateUpdater updater = new StateUpdater();

    public SessionManager(@NonNull StateStoreService stateStoreService,
                          @NonNull ContextInfoProvider infoBuilder) {
        stateStore = stateStoreService;
        this.infoBuilder = infoBuilder;
        // Starts equal to State.Companion.getEmpty(), which is exactly what the mutators'
        // empty-state guards test, so until an environment is set most operations log and return
        // empty changes.
        state = State.Companion.getEmpty().copy();
        // A LinkedHashMap keeps environment ids in the order they were first cached.
        environmentStates = new LinkedHashMap<>();
    }

    /**
     * Returned state is a copy.
     */
    @NonNull
    public State getState() {
        return state.copy();
    }

    /**
     * Ends the current session.
     *
     * @return the state after the session has ended
     */
    @NonNull
    public StateTransition endSession() {
        // The same EndSessionMutator instance is reused on every call because it holds no per-call
        // data.
        return applyMutation(EndSessionMutator.INSTANCE);
    }

    /**
     * Switching to or reloading an environment; returns the resulting copy and changes, which are
     * empty when the id is empty or the id and options already match.
     */
    @NonNull
    public StateTransition setEnvironment(
            @NonNull final String environmentId,
            @NonNull final Options sanitizedOptions,
            @NonNull final Date timestamp
    ) {
        return applyMutation(new SetEnvironmentMutator(environmentId,
                sanitizedOptions, this, timestamp));
    }

    /**
     * Starts a new anonymous user and session only if the current environment has a non-empty
     * identity; otherwise the state is returned unchanged.
     */
    @NonNull
    public StateTransition resetIdentity(@NonNull final Date timestamp) {
        return applyMutation(new ResetIdentityMutator(timestamp, this));
    }

    /**
     * Sets an identity for the current environment.
     *
     * @param identity an identity string
     * @return the state after the change
     */
    @NonNull
    public StateTransition setIdentity(
            @NonNull final String identity,
            @NonNull final Date timestamp
    ) {
        // Depending on the current identity this either attaches the identity to the current user
        // or starts a fresh user and session under it.
        return applyMutation(new SetIdentityMutator(identity, timestamp, this));
    }

    /**
     * Starts a new session with an optional extension or starts a new extension (of the same
     * session).
     *
     * @return the final state
     */
    @NonNull
    public StateTransition startNewSession(
            final boolean extend,
            @NonNull final Date timestamp
    ) {
        // Unlike the named mutators this is an anonymous Function1, built per call because it
        // captures extend and timestamp.
        return applyMutation(new Function1<State, StateChanges>() {
            @NotNull
            @Override
            public StateChanges invoke(@NotNull State state) {
                StateChanges changes = new StateChanges();
                // Before any environment is set there is no session to start or extend, so the
                // changes come back empty.
                if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                    Logger.warn("No current environment loaded. New session will not be created.");
                    return changes;
                }
                // Goes through updateSession: with the expiration at 1,300,000 ms and a timestamp
                // of 1,300,001 ms a new session starts; at 1,300,000 ms it only extends, and then
                // only if extend is true.
                refreshSession(SessionManager.this, state, changes, timestamp, extend);
                return changes;
            }
        });
    }

    /**
     * Adds properties to the event properties.
     *
     * @param sanitizedProperties validated properties
     * @return the state after the change
     */
    @NonNull
    public StateTransition addEventProperties(
            @NonNull final Map<String, String> sanitizedProperties
    ) {
        // Incoming keys are merged into the environment's property map by AddPropertiesUpdate; no
        // flag is set in the returned changes.
        return applyMutation(new AddPropertiesMutator(sanitizedProperties));
    }

    /**
     * Deletes property from the event properties.
     *
     * @param name name of the property to be deleted
     * @return the state after the change
     */
    @NonNull
    public StateTransition removeEventProperty(@NonNull final String name) {
        // The removal is applied through RemovePropertyUpdate; the returned changes carry no
        // flags.
        return applyMutation(new RemovePropertyMutator(name));
    }

    /**
     * Removes all event properties.
     *
     * @return the state after the change
     */
    @NonNull
    public StateTransition clearEventProperties() {
        // Clearing reuses a single stateless ClearPropertiesMutator; the returned changes carry no
        // flags.
        return applyMutation(ClearPropertiesMutator.INSTANCE);
    }

    /**
     * Applies custom changes to the state.
     *
     * @param stateMutator function which makes mutations and indicate mutations of interest
     * @return the state after mutations
     */
    @NonNull
    public StateTransition applyMutation(
            @NonNull Function1<? super State, StateChanges> stateMutator
    ) {
        // The mutator runs first, on the live state, so the copy taken next already reflects its
        // edits.
        final StateChanges changes = stateMutator.invoke(state);
        // Everything after this point works on the copy, and that copy is what leaves this method,
        // so callers cannot reach the live state.
        State copy = state.copy();
        final CharSequence obj = copy.getEnvironment().getEnvId();
        Intrinsics.checkNotNullExpressionValue(obj, "current.environment.envId");
        // Caching and persisting are skipped when the environment id is empty and when the cached
        // entry already equals the current environment, so an unchanged environment is not saved
        // again.
        if ((obj.length() > 0) && !Intrinsics.areEqual(
                environmentStates.get(copy.getEnvironment().getEnvId()),
                copy.getEnvironment())) {
            Map<String, EnvironmentState> map = environmentStates;
            String envId = copy.getEnvironment().getEnvId();
            Intrinsics.checkNotNullExpressionValue(envId, "current.environment.envId");
            // The cache is updated before the store so that getEnvironmentState sees the new value
            // even while the save is in progress.
            map.put(envId, copy.getEnvironment());
            stateStore.save(copy.getEnvironment());
        }
        // Pairs the post-mutation snapshot with the flags the mutator set.
        return new StateTransition(copy, changes);
    }

    @Nullable
    public EnvironmentState getEnvironmentState(@NonNull String environmentId) {
        // Memory takes precedence; the store is consulted only when this id was never cached, and
        // the result is null if neither holds it.
        EnvironmentState fromMem = environmentStates.get(environmentId);
        return fromMem == null ? stateStore.load(environmentId) : fromMem;
    }


    /**
     * A new session starts when the session expiration date is earlier than timestamp; otherwise the current one is
     * extended only when extend is true. Equal values count as still running, since the test is
     * strict.
     */
    public void updateSession(
            @NonNull final State state,
            @NonNull final StateChanges changes,
            @NonNull final Date timestamp,
            boolean extend
    ) {
        // A fake session has an expiration date of 0, so any positive timestamp reaching this
        // check starts a real session.
        if (state.getEnvironment().getSessionExpirationDate() < timestamp.getTime()) {
            // the session is over
            updater.startSession(state, changes, timestamp, infoBuilder);
        } else if (extend) {
            updater.extendSession(state, timestamp);
        }
    }

    /**
     * Stateless mutator that wipes the whole state and reports that recording stopped.
     */
    private static final class EndSessionMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private static final EndSessionMutator INSTANCE = new EndSessionMutator();

        EndSessionMutator() {
            // The 1 passed to Lambda is its arity, matching Function1; the other Function1
            // mutators pass 1 and the Function3 updates pass 3.
            super(1);
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            // After clear the environment id may no longer be one that applyMutation caches, so
            // the ended state is not necessarily written back to the store.
            state.clear();
            StateChanges changes = new StateChanges();
            changes.setStoppedRecording(true);
            return changes;
        }
    }

    /**
     * Loads the requested environment into a cleared state. It restores the previous user when the
     * id is the same, creates a user if none exists, and then starts either a real or a
     * placeholder session.
     */
    private static final class SetEnvironmentMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private final String environmentId;
        private final Options options;
        private final SessionManager manager;
        private final Date timestamp;

        SetEnvironmentMutator(String environmentId, Options options, SessionManager manager,
                              Date timestamp) {
            super(1);
            this.environmentId = environmentId;
            this.options = options;
            this.manager = manager;
            this.timestamp = timestamp;
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            // An empty id cannot be cached or persisted, so nothing is loaded and recording is not
            // marked as started.
            if (environmentId.length() == 0) {
                Logger.debug("Empty environment ID. Recording will not proceed.");
                return changes;
            }
            // Calling again with the same id and equal options is a no-op, so the current session
            // and user survive repeated initialization.
            if (Intrinsics.areEqual(environmentId, state.getEnvironment().getEnvId())
                    && Intrinsics.areEqual(options, state.getOptions())) {
                return changes;
            }
            // These values are read before clear(), which would discard them; identity is kept
            // only when hasIdentity() is true.
            String existingEnvId = state.getEnvironment().getEnvId();
            String existingUserId = state.getEnvironment().getUserId();
            String existingIdentity = state.getEnvironment().hasIdentity() ?
                    state.getEnvironment().getIdentity() : null;
            PageviewInfo lastPageviewInfo = state.getLastPageviewInfo();
            // clear discards the old environment and pageviews; options are set right after so the
            // new state carries the caller's options.
            state.clear();
            state.setOptions(options);

            EnvironmentState.Builder envBuilder;
            // Looks in the manager's memory cache first, then in the store, so a previously seen
            // environment keeps its saved user, session and properties.
            EnvironmentState envState = loadEnvironmentState(manager, environmentId);
            // Falls back to a fresh environment holding only the id when nothing was stored.
            if (envState == null || (envBuilder = (EnvironmentState.Builder)
                    envState.toBuilder()) == null) {
                envBuilder = EnvironmentState.newBuilder().setEnvId(environmentId);
            }

            // Carry over the previous values when the environment ID is unchanged.
            if (Intrinsics.areEqual(environmentId, existingEnvId)) {
                // For a different environment id these values are not carried over, and only
                // whatever the loaded state holds remains.
                envBuilder.setUserId(existingUserId);
                if (existingIdentity != null) {
                    envBuilder.setIdentity(existingIdentity);
                }
            }

            Object obj = envBuilder.build();
            Intrinsics.checkNotNullExpressionValue(obj, "environmentBuilder.build()");
            state.setEnvironment((EnvironmentState) obj);
            // startPageview runs only when hasUserId() is false on the rebuilt environment.
            if (!state.getEnvironment().hasUserId()) {
                updater.startPageview(state, changes, null);
            }
            // A placeholder session is used when immediate start is off and either the feature
            // flag is disabled or the previous last pageview had no time; if immediate start is
            // on, or the flag is enabled and a pageview time existed, a real session starts now.
            if (!options.getStartSessionImmediately() && (!FeatureFlags.INSTANCE.isEnabled() || !lastPageviewInfo.hasTime())) {
                updater.applyFakeSession(state);
            } else {
                updater.startSession(state, changes, timestamp, getInfoBuilder(manager));
            }
            // Set on both session paths once the environment is loaded, telling the caller
            // recording has begun.
            changes.setStartedRecording(true);
            return changes;
        }
    }

    /**
     * Replaces an identified user with a fresh anonymous one, keeping only the environment id and
     * the last observed app version.
     */
    private static final class ResetIdentityMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private final Date timestamp;
        private final SessionManager manager;

        ResetIdentityMutator(Date timestamp, SessionManager sessionManager) {
            super(1);
            this.timestamp = timestamp;
            manager = sessionManager;
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            // With no environment loaded there is no identity to reset.
            if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                Logger.debug("No current environment loaded. SDK will not reset identity.");
                return changes;
            }
            if (state.getEnvironment().hasIdentity()) {
                String str2 = state.getEnvironment().getIdentity();
                Intrinsics.checkNotNullExpressionValue(str2, "state.environment.identity");

                // An identity that is absent or empty leaves the state untouched and the changes
                // empty.
                if (!(str2.length() == 0)) {
                    // Both values are read before reset, which would otherwise lose them.
                    final String environmentId = state.getEnvironment().getEnvId();
                    final ApplicationInfo applicationInfo = state.getEnvironment().getLastObservedVersion();
                    state.reset();
                    EnvironmentState.Builder environmentBuilder = EnvironmentState.newBuilder();
                    environmentBuilder.setEnvId(environmentId);
                    // Keeping the last observed version lets startSession report versionChanged
                    // only when the app version really differs.
                    environmentBuilder.setLastObservedVersion(applicationInfo);
                    Object obj =
                            environmentBuilder.build();
                    Intrinsics.checkNotNullExpressionValue(obj, "environmentBuilder.build()");
                    state.setEnvironment((EnvironmentState) obj);
                    // startPageview with a null identity creates the new user id and clears
                    // identity and properties; startSession then opens a session for that user.
                    updater.startPageview(state, changes, null);
                    updater.startSession(state, changes, timestamp, getInfoBuilder(manager));
                }
            }
            return changes;
        }
    }

    /**
     * Attaches an identity. When a different non-empty identity is already present, it first
     * switches to a fresh user and session; otherwise it identifies the current user and refreshes
     * the session.
     */
    private static final class SetIdentityMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private final String identity;
        private final Date timestamp;
        private final SessionManager manager;

        SetIdentityMutator(String identity, Date timestamp, SessionManager manager) {
            super(1);
            this.identity = identity;
            this.timestamp = timestamp;
            this.manager = manager;
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            // An empty identity is rejected before the empty-state check, so it is logged even
            // when no environment is loaded.
            if (identity.length() == 0) {
                Logger.debug("Invalid identity string. SDK will not set identity.");
                return changes;
            }
            if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                Logger.debug("No current environment loaded. SDK will not set identity.");
                return changes;
            }
            // The comparison uses getIdentity() regardless of hasIdentity(), so passing the current
            // identity again changes nothing.
            if (Intrinsics.areEqual(state.getEnvironment().getIdentity(), identity)) {
                return changes;
            }

            if (state.getEnvironment().hasIdentity()) {
                String str2 =  state.getEnvironment().getIdentity();
                Intrinsics.checkNotNullExpressionValue(str2, "state.environment.identity");

                // Switching between two non-empty identities starts over with a new user id rather
                // than overwriting the identity on the existing user.
                if (str2.length() > 0) {
                    // Saved before reset, which would otherwise discard them.
                    final String str = state.getEnvironment().getEnvId();
                    final ApplicationInfo applicationInfo = state.getEnvironment().getLastObservedVersion();
                    state.reset();
                    EnvironmentState.Builder environmentBuilder = EnvironmentState.newBuilder();
                    environmentBuilder.setEnvId(str);
                    environmentBuilder.setLastObservedVersion(applicationInfo);
                    Object obj =
                            environmentBuilder.build();
                    Intrinsics.checkNotNullExpressionValue(obj, "environmentBuilder.build()");
                    state.setEnvironment((EnvironmentState) obj);

                    // The new user id is created before setIdentity runs inside startPageview, so
                    // its hasUserId requirement is met.
                    updater.startPageview(state, changes, identity);
                    updater.startSession(state, changes, timestamp, getInfoBuilder(manager));
                    return changes;
                }
            }
            // Reached when there was no identity or it was empty: the current user keeps its id
            // and properties and only gains the identity.
            updater.setIdentity(state, changes, identity);
            // The 8 marks extend as omitted, so the session is extended even though false is
            // passed; an expired session is replaced instead.
            updateSession$default(manager, state, changes, timestamp, false, 8, null);
            return changes;
        }
    }

    /**
     * Stateless mutator that empties the environment's property map.
     */
    private static final class ClearPropertiesMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private static final ClearPropertiesMutator INSTANCE = new ClearPropertiesMutator();

        ClearPropertiesMutator() {
            super(1);
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                Logger.debug("No current environment loaded. SDK will not clear event properties.");
                return changes;
            }
            // The update only touches the environment builder; the two pageview records are
            // rebuilt unchanged.
            updater.mutateEnvironment(state, ClearPropertiesUpdate.INSTANCE);
            return changes;
        }

        /**
         * Function3 shaped to fit mutateEnvironment; it ignores both pageview builders.
         */
        private static final class ClearPropertiesUpdate extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            private static final ClearPropertiesUpdate INSTANCE = new ClearPropertiesUpdate();

            ClearPropertiesUpdate() {
                super(3);
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(
                    @NotNull EnvironmentState.Builder environmentBuilder,
                    @NotNull PageviewInfo.Builder $noName_1,
                    @NotNull PageviewInfo.Builder $noName_2
            ) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                environmentBuilder.clearProperties();
            }
        }
    }

    /**
     * Removes one named property, captured at construction.
     */
    private static final class RemovePropertyMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private final String name;

        RemovePropertyMutator(String str) {
            super(1);
            name = str;
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                Logger.debug("No current environment loaded. SDK will not remove event property: " + name + '.');
                return changes;
            }
            // A new update object is made per call because it carries the property name.
            updater.mutateEnvironment(state, new RemovePropertyUpdate(name));
            return changes;
        }

        private static final class RemovePropertyUpdate extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            private final String name;

            RemovePropertyUpdate(String name) {
                super(3);
                this.name = name;
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(
                    @NotNull EnvironmentState.Builder environmentBuilder,
                    @NotNull PageviewInfo.Builder $noName_1,
                    @NotNull PageviewInfo.Builder $noName_2
            ) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                // Only the environment's properties are affected; the pageview builders are passed
                // through untouched.
                environmentBuilder.removeProperties(name);
            }
        }
    }

    /**
     * Adds the given properties to the environment, holding the caller's map as given.
     */
    private static final class AddPropertiesMutator extends Lambda<StateChanges> implements
            Function1<State, StateChanges> {

        private final Map<String, String> properties;

        AddPropertiesMutator(Map<String, String> map) {
            super(1);
            properties = map;
        }

        @NotNull
        @Override
        public final StateChanges invoke(@NotNull State state) {
            Intrinsics.checkNotNullParameter(state, "state");
            StateChanges changes = new StateChanges();
            if (Intrinsics.areEqual(state, State.Companion.getEmpty())) {
                Logger.debug("No current environment loaded. SDK will not add event properties.");
                return changes;
            }
            // A new update object is made per call because it carries the map.
            updater.mutateEnvironment(state, new AddPropertiesUpdate(properties));
            return changes;
        }

        private static final class AddPropertiesUpdate extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            private final Map<String, String> properties;

            AddPropertiesUpdate(Map<String, String> map) {
                super(3);
                properties = map;
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(
                    @NotNull EnvironmentState.Builder environmentBuilder,
                    @NotNull PageviewInfo.Builder $noName_1,
                    @NotNull PageviewInfo.Builder $noName_2
            ) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                // Entries merge into the existing map, so a key that is already present takes the
                // new value and other keys remain.
                environmentBuilder.putAllProperties(properties);
            }
        }
    }

    /**
     * Stateless helpers that the mutators combine: every one of them rewrites the state through
     * mutateEnvironment and some also set flags on the caller's StateChanges.
     */
    public static final class StateUpdater {

        /**
         * Installs a placeholder session whose expiration is 0, so the next updateSession with a
         * positive timestamp replaces it with a real one.
         */
        public final void applyFakeSession(@NonNull State state) {
            mutateEnvironment(state, FakeSessionMutator.INSTANCE);
        }

        /**
         * Opens a new session and pageview at timestamp, records the current app version, and then
         * sets the expiration five minutes ahead.
         */
        public final void startSession(@NonNull final State state,
                                       @NonNull final StateChanges changes,
                                       @NonNull final Date timestamp,
                                       @NonNull final ContextInfoProvider infoBuilder) {
            // Read before the mutation so it can be compared afterward. It is null when hasLastObservedVersion() is
            // false, so any non-null getLastObservedVersion() after the mutation counts as a change.
            ApplicationInfo previousAppInfo = state.getEnvironment().hasLastObservedVersion() ?
                    state.getEnvironment().getLastObservedVersion() : null;
            mutateEnvironment(state, new StartSessionMutator(
                    infoBuilder, timestamp));
            // For example, if the stored version equals what infoBuilder reports now, no version
            // change is flagged; if it differs, previousVersion receives the old value, or null on
            // first run.
            if (!Intrinsics.areEqual(state.getEnvironment().getLastObservedVersion(),
                    previousAppInfo)) {
                changes.setVersionChanged(true);
                changes.setPreviousVersion(previousAppInfo);
            }
            // sessionCreated is set on every call, whether or not the version changed.
            changes.setSessionCreated(true);
            // StartSessionMutator has just set an active session, so the hasActiveSession check in
            // extendSession passes and the expiration becomes timestamp plus 300000 ms.
            extendSession(state, timestamp);
        }

        /**
         * Creates a new user (new id, no identity, no properties) and optionally identifies it in
         * the same step.
         */
        public final void startPageview(@NonNull State state, @NonNull final StateChanges changes,
                                        @Nullable final String identity) {
            mutateEnvironment(state, ResetSessionMutator.INSTANCE);
            changes.setUserCreated(true);
            // A null identity leaves the new user anonymous and identitySet unset.
            if (identity != null) {
                setIdentity(state, changes, identity);
            }
        }

        /**
         * Needs hasActiveSession() to be true; otherwise it only warns and the environment stays as it is.
         */
        public final void extendSession(@NonNull State state, @NonNull final Date timestamp) {
            // Without an active session there is nothing to extend, and the expiration date keeps
            // its old value.
            if (!state.getEnvironment().hasActiveSession()) {
                Logger.warn(
                        "No active session found in environment. Session will not be extended.",
                        null, null);
            } else {
                mutateEnvironment(state, new ExtendSessionMutator(
                        timestamp));
            }
        }

        /**
         * Central rewrite step: it turns the environment and both pageview records into builders,
         * lets the function edit any of them, and stores all three rebuilt messages back into
         * state.
         */
        public final void mutateEnvironment(
                @NonNull State state,
                @NonNull Function3<? super EnvironmentState.Builder, ? super PageviewInfo.Builder,
                        ? super PageviewInfo.Builder, Unit> stateMutator
        ) {
            EnvironmentState.Builder environmentBuilder = (EnvironmentState.Builder)
                    state.getEnvironment().toBuilder();
            PageviewInfo.Builder lastPageviewInfoBuilder = (PageviewInfo.Builder)
                    state.getLastPageviewInfo().toBuilder();
            PageviewInfo.Builder unattributedPageviewInfoBuilder = (PageviewInfo.Builder)
                    state.getUnattributedPageviewInfo().toBuilder();
            Intrinsics.checkNotNullExpressionValue(environmentBuilder,
                    "environmentBuilder");
            Intrinsics.checkNotNullExpressionValue(lastPageviewInfoBuilder,
                    "lastPageviewInfoBuilder");
            Intrinsics.checkNotNullExpressionValue(unattributedPageviewInfoBuilder,
                    "unattributedPageviewInfoBuilder");
            // The function may change any of the three builders, and all three are written back
            // afterwards whether changed or not.
            stateMutator.invoke(environmentBuilder, lastPageviewInfoBuilder,
                    unattributedPageviewInfoBuilder);

            // Written back in order: environment, last pageview, unattributed pageview. A later
            // read inside the same mutator then sees the new values.
            Object envObj = environmentBuilder.build();
            Intrinsics.checkNotNullExpressionValue(envObj, "environmentBuilder.build()");
            state.setEnvironment((EnvironmentState) envObj);

            Object pageviewObj = lastPageviewInfoBuilder.build();
            Intrinsics.checkNotNullExpressionValue(pageviewObj,
                    "lastPageviewInfoBuilder.build()");
            state.setLastPageviewInfo((PageviewInfo) pageviewObj);

            Object unattributedPageviewObj = unattributedPageviewInfoBuilder.build();
            Intrinsics.checkNotNullExpressionValue(unattributedPageviewObj,
                    "unattributedPageviewInfoBuilder.build()");
            state.setUnattributedPageviewInfo((PageviewInfo) unattributedPageviewObj);
        }

        /**
         * Requires hasUserId() to be true; otherwise it only warns and neither the environment nor
         * changes are touched.
         */
        public final void setIdentity(@NonNull State state, @NonNull StateChanges changes,
                                      @NonNull String identity) {
            // A user id must exist first; startPageview supplies one, which is why the mutators
            // call it before any setIdentity on a fresh environment.
            if (!state.getEnvironment().hasUserId()) {
                Logger.warn(
                        "No active user ID found. Identity will not be set.",
                        null, null);
            } else {
                mutateEnvironment(state, new SetIdentityUpdate(identity));
                // identitySet is only flagged when the identity was actually written.
                changes.setIdentitySet(true);
            }
        }

        /**
         * Every fake session shares the same fixed id and a start time at epoch zero, and its expiration date is
         * 0.
         */
        private static final class FakeSessionMutator extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            /**
             * Stateless, so a single shared instance is used by applyFakeSession.
             */
            private static final FakeSessionMutator INSTANCE = new FakeSessionMutator();

            FakeSessionMutator() {
                super(3);
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(@NotNull EnvironmentState.Builder environmentBuilder,
                                    @NotNull PageviewInfo.Builder $noName_1,
                                    @NotNull PageviewInfo.Builder $noName_2) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");

                final SessionInfo.Builder sessionBuilder = SessionInfo.newBuilder();
                sessionBuilder.setId("Not a real session");

                final com.google.protobuf.Timestamp.Builder timeStampBuilder =
                        com.google.protobuf.Timestamp.newBuilder();
                Intrinsics.checkNotNullExpressionValue(timeStampBuilder,
                        "newBuilder()");
                sessionBuilder.setTime(MessageConverter.toTimestamp(timeStampBuilder,
                        new Date(0L)));

                environmentBuilder.setActiveSession(
                        sessionBuilder.build());
                // Expiration 0 is earlier than any positive timestamp, so the strict test in
                // updateSession always treats this placeholder as expired.
                environmentBuilder.setSessionExpirationDate(0L);
            }
        }

        /**
         * Builds a new session and a new last pageview at the given time, and copies that pageview
         * into the unattributed record.
         */
        private static final class StartSessionMutator extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            private final ContextInfoProvider infoBuilder;
            private final Date timestamp;

            StartSessionMutator(ContextInfoProvider contextInfoProvider,
                                Date date) {
                super(3);
                infoBuilder = contextInfoProvider;
                timestamp = date;
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(@NotNull EnvironmentState.Builder environmentBuilder,
                                    @NotNull PageviewInfo.Builder lastPageviewInfoBuilder,
                                    @NotNull PageviewInfo.Builder unattributedPageviewInfoBuilder) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter(lastPageviewInfoBuilder, "lastPageviewInfoBuilder");
                Intrinsics.checkNotNullParameter(unattributedPageviewInfoBuilder,
                        "unattributedPageviewInfoBuilder");

                final SessionInfo.Builder sessionBuilder = SessionInfo.newBuilder();
                // Each session gets a fresh id from IdProvider, separate from the pageview id
                // generated below.
                sessionBuilder.setId(IdProvider.INSTANCE.newId());

                final com.google.protobuf.Timestamp.Builder timeStampBuilder =
                        com.google.protobuf.Timestamp.newBuilder();
                Intrinsics.checkNotNullExpressionValue(timeStampBuilder, "newBuilder()");
                sessionBuilder.setTime(MessageConverter.toTimestamp(timeStampBuilder, timestamp));

                environmentBuilder.setActiveSession(sessionBuilder.build());
                // This value is what startSession compares against the version it read before the
                // mutation.
                environmentBuilder.setLastObservedVersion(infoBuilder.getApplicationInfo());

                // A fresh pageview id is generated on every session start, so the new session
                // never shares a pageview with the previous one.
                lastPageviewInfoBuilder.setId(IdProvider.INSTANCE.newId());

                final com.google.protobuf.Timestamp.Builder lastPageviewTimeStampBuilder =
                        com.google.protobuf.Timestamp.newBuilder();
                Intrinsics.checkNotNullExpressionValue(lastPageviewTimeStampBuilder, "newBuilder()");
                lastPageviewInfoBuilder.setTime(MessageConverter.toTimestamp(lastPageviewTimeStampBuilder,
                        timestamp));

                // Built after setId and setTime, so the unattributed pageview receives the new pageview id
                // and time.
                unattributedPageviewInfoBuilder.mergeFrom(
                        lastPageviewInfoBuilder.build());
            }
        }

        /**
         * setUserId gets a new id, then clearIdentity() and clearProperties() run; the last is the same call that ClearPropertiesUpdate
         * makes.
         */
        private static final class ResetSessionMutator extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            /**
             * Stateless, so startPageview reuses this one instance.
             */
            private static final ResetSessionMutator INSTANCE = new ResetSessionMutator();

            ResetSessionMutator() {
                super(3);
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(@NotNull EnvironmentState.Builder environmentBuilder,
                                    @NotNull PageviewInfo.Builder $noName_1,
                                    @NotNull PageviewInfo.Builder $noName_2) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                String str = IdProvider.INSTANCE.newId();
                // A new user id on every call means the new user cannot be linked to the previous
                // one through the id.
                environmentBuilder.setUserId(str);
                environmentBuilder.clearIdentity();
                environmentBuilder.clearProperties();
            }
        }

        /**
         * 300000 ms is five minutes, so a timestamp of 1,000,000 ms sets an expiration date of 1,300,000 ms.
         */
        private static final class ExtendSessionMutator extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            /**
             * Time the extension is measured from; the expiration becomes this time plus 300000
             * ms.
             */
            private final Date timestamp;

            ExtendSessionMutator(Date date) {
                super(3);
                timestamp = date;
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(@NotNull EnvironmentState.Builder environmentBuilder,
                                    @NotNull PageviewInfo.Builder $noName_1,
                                    @NotNull PageviewInfo.Builder $noName_2) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                // five minutes after the given time
                environmentBuilder.setSessionExpirationDate(timestamp.getTime() + 300000L);
            }
        }

        /**
         * Writes only the identity field; user id, session and properties stay as they were.
         */
        private static final class SetIdentityUpdate extends Lambda<Unit> implements
                Function3<EnvironmentState.Builder, PageviewInfo.Builder, PageviewInfo.Builder, Unit> {

            private final String identity;

            SetIdentityUpdate(String str) {
                super(3);
                identity = str;
            }

            @Override
            public Unit invoke(EnvironmentState.Builder obj, PageviewInfo.Builder obj2, PageviewInfo.Builder obj3) {
                apply(obj, obj2, obj3);
                return Unit.INSTANCE;
            }

            public final void apply(@NotNull EnvironmentState.Builder environmentBuilder,
                                    @NotNull PageviewInfo.Builder $noName_1,
                                    @NotNull PageviewInfo.Builder $noName_2) {
                Intrinsics.checkNotNullParameter(environmentBuilder, "environmentBuilder");
                Intrinsics.checkNotNullParameter($noName_1, "<anonymous parameter 1>");
                Intrinsics.checkNotNullParameter($noName_2, "<anonymous parameter 2>");
                environmentBuilder.setIdentity(identity);
            }
        }
    }

    /**
     * Static bridge so that the inner mutators and the anonymous startNewSession function can
     * reach updateSession on a given manager.
     */
    public static void refreshSession(SessionManager manager, State state,
                                      StateChanges changes, Date timestamp, boolean extend) {
        manager.updateSession(state, changes, timestamp, extend);
    }

    /**
     * Lets the static mutator classes read the manager's infoBuilder when they start a session.
     */
    public static ContextInfoProvider getInfoBuilder(SessionManager manager) {
        return manager.infoBuilder;
    }

    /**
     * Used by SetEnvironmentMutator; it returns the cached state, else the stored one, else null.
     */
    public static EnvironmentState loadEnvironmentState(
            SessionManager manager,
            String environment
    ) {
        return manager.getEnvironmentState(environment);
    }

    /**
     * Only bit 8 of defaults is inspected, and marker is ignored; SetIdentityMutator passes 8, so
     * extend becomes true.
     */
    public static void updateSession$default(SessionManager manager, State state,
                                             StateChanges changes, Date timestamp,
                                             boolean extend, int defaults, Object marker) {
        // bit 8 marks the extend argument as omitted; it then defaults to true
        manager.updateSession(state, changes, timestamp, (defaults & 8) != 0 ? true : extend);
    }
}
